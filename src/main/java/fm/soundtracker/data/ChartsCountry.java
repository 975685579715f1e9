/*
 * A serializable value object for one country in the charts: its name, code, flag image URL, and
 * like and listener counts. It has a no-argument constructor and setters, so it can be filled
 * field by field as well as through the all-fields constructor.
 */
package fm.soundtracker.data;

import java.io.Serializable;

public class ChartsCountry implements Serializable {
	
	/**
	 * A fixed ID keeps earlier serialized instances readable after the class is recompiled,
	 * provided the fields stay compatible.
	 */
	private static final long serialVersionUID = -5300100427344957168L;
	
	private String name;
	private String code;
	private String flagImageUrl;
	private int likes;
	private int listeners;

	public ChartsCountry() {
		super();
	}

	public ChartsCountry(String name, String code, String flagImageUrl,
			int likes, int listeners) {
		this.name = name;
		this.code = code;
		this.flagImageUrl = flagImageUrl;
		this.likes = likes;
		this.listeners = listeners;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFlagImageUrl() {
		return flagImageUrl;
	}

	public void setFlagImageUrl(String flagImageUrl) {
		this.flagImageUrl = flagImageUrl;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getListeners() {
		return listeners;
	}

	public void setListeners(int listeners) {
		this.listeners = listeners;
	}

}
