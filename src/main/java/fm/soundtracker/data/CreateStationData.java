/*
 * Gathers the input for creating a station: a list of artists with no repeated ids, a place, a
 * name and three sharing flags. The flags get defaults at construction from AppSettings and from
 * UIFacade's static Foursquare token and place. The setters then override them.
 */
package fm.soundtracker.data;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.ui.UIFacade;

import java.util.ArrayList;

/**
 * Create station data model
 *
 */
public class CreateStationData {
	private ArrayList<Artist> createStationArtists;
	private Place mPlace;
	private String mName;
	private AppSettings mSettings;
	private boolean shareViaFacebook;
	private boolean shareViaTwitter;
	private boolean shareViaFourSquare;
	
	public CreateStationData() {
		this.createStationArtists = new ArrayList<Artist>();
		// Requires SoundTrackerApplication's static context to be available whenever this object
		// is built.
		this.mSettings  = new AppSettings(SoundTrackerApplication.getStAppContext());
		this.shareViaFacebook  = mSettings.isFacebookPublishEnabled();
		this.shareViaTwitter = mSettings.isTwitterLoggedIn();
		// Foursquare sharing starts on only when UIFacade holds both a token and a place.
		this.shareViaFourSquare = (UIFacade.foursquareAccessToken != null && UIFacade.getPlace() != null);
	}

	public Place getPlace() {
		return mPlace;
	}
	
	public void setPlace(Place mPlace) {
		this.mPlace = mPlace;
	}
	
	public void clearCreateStationArtists() {
		// Installs a new list instead of clearing the old one, so a list obtained earlier from
		// getCreateStationArtists keeps its contents.
		createStationArtists = new ArrayList<Artist>();
	}

	public void addCreateStationArtist(Artist artist) {
		// Linear scan. An artist whose getId equals one already present is dropped silently.
		for (Artist a : createStationArtists) {
			if (a.getId().equals(artist.getId())) return;
		}
		createStationArtists.add(artist);
	}

	/**
	 * Returns the internal list; edits to it change this object.
	 */
	public ArrayList<Artist> getCreateStationArtists() {
		return createStationArtists;
	}

	/**
	 * The index is a position in getCreateStationArtists; an out-of-range index throws from
	 * ArrayList.remove.
	 */
	public void removeCreateStationArtist(int index) throws IndexOutOfBoundsException {
		createStationArtists.remove(index);
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public boolean isShareViaFacebook() {
		return shareViaFacebook;
	}

	public void setShareViaFacebook(boolean shareViaFacebook) {
		this.shareViaFacebook = shareViaFacebook;
	}

	public boolean isShareViaTwitter() {
		return shareViaTwitter;
	}

	public void setShareViaTwitter(boolean shareViaTwitter) {
		this.shareViaTwitter = shareViaTwitter;
	}

	public boolean isShareViaFourSquare() {
		return shareViaFourSquare;
	}

	public void setShareViaFourSquare(boolean shareViaFourSquare) {
		this.shareViaFourSquare = shareViaFourSquare;
	}
	
}
