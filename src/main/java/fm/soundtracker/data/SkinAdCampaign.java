package fm.soundtracker.data;

import java.util.HashMap;

/**
 * A skin ad campaign: a description and its attributes by key (SKP_BG_L, SKP_BG_P, SKP_COVERART).
 */
public class SkinAdCampaign {

	private String description;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public void setDescription(String description) {
		this.description = description;
	}

	public void putAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}
}
