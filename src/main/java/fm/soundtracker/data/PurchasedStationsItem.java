package fm.soundtracker.data;

import java.io.Serializable;

/**
 * Station credits: how many stations the user may still create and how many he has made.
 */
public class PurchasedStationsItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int remainingStations;
	private int totalStationsCount;

	public int getRemainingStations() {
		return remainingStations;
	}

	public void setRemainingStations(int remainingStations) {
		this.remainingStations = remainingStations;
	}

	public int getTotalStationsCount() {
		return totalStationsCount;
	}

	public void setTotalStationsCount(int totalStationsCount) {
		this.totalStationsCount = totalStationsCount;
	}
}
