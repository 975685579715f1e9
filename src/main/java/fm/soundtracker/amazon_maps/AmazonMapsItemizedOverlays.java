/*
 * Holds station markers for an Amazon map and opens a popup when one is tapped. addOverlay appends
 * an item and calls populate, and the base class then reads the items back through size and
 * createItem. onTap logs the tap, centers the map on the marker and shows a dialog with the
 * station name, owner and creation age. Tapping that dialog's frame builds a Friend from the
 * station owner fields, stores the station in UIFacade and opens the player.
 */
package fm.soundtracker.amazon_maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapController;
import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;

import java.util.ArrayList;

public class AmazonMapsItemizedOverlays extends ItemizedOverlay<AmazonOverlayItem> {

	/**
	 * Its order defines the indexes passed to createItem and onTap.
	 */
	private ArrayList<AmazonOverlayItem> mOverlays = new ArrayList<AmazonOverlayItem>();
	private Activity activity;
	private MapController mapController;

	/**
	 * Leaves activity and mapController unset; onTap uses both, so tappable markers need the
	 * three-argument constructor.
	 */
	public AmazonMapsItemizedOverlays(Drawable marker) {
		// boundCenterBottom anchors the bottom center of the marker image on the point, so the pin
		// tip sits on the station location.
		super(boundCenterBottom(marker));
	}

	public AmazonMapsItemizedOverlays(Drawable marker, Activity activity, MapController mapController) {
		super(boundCenterBottom(marker));
		this.activity = activity;
		this.mapController = mapController;
	}

	public void addOverlay(AmazonOverlayItem overlay) {
		mOverlays.add(overlay);
		// populate has to follow each add so the base class re-reads size and createItem;
		// otherwise the new marker is not drawn.
		populate();
	}

	@Override
	protected AmazonOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		GAUtil.sendMapMarkerPop(activity);
		AdWordsUtil.sendMapMarkerPop(activity);
		final AmazonOverlayItem overlayItem = mOverlays.get(index);
		final Station station = overlayItem.getStation();

		mapController.animateTo(overlayItem.getPoint());

		final Dialog dialog = new Dialog(activity);
		// requestFeature must run before setContentView, which comes later in this method.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent background with no dimming keeps the map visible around the popup.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.nearby_station_popup, null);
		final AQuery aq = new AQuery(v);

		aq.id(R.id.space).visible();
		aq.id(R.id.station_title).text(station.getName());
		aq.id(R.id.subtitle).text(station.getOwnerName());

		// Time of created, not playback.

		aq.id(R.id.time_title).text(FmStringUtil.getElapsedTimeInHours(station.getCreatedTs(), activity.getResources()));
		aq.id(R.id.async_image).image(station.getOwnerImage(), true, true);
		aq.id(R.id.frame).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPlayer(station);
			}
		});

		dialog.setContentView(v);
		dialog.show();

		// Returning true marks the tap as handled by this overlay.
		return true;
	}

	private void showPlayer(Station object) {
		Station nearbyStation = object;
		// Copies the owner fields into a Friend and attaches it as the station owner before the
		// station is stored in UIFacade for playback and comments.
		Friend friend = new Friend();
		friend.setName(nearbyStation.getOwnerName());
		friend.setAddress(nearbyStation.getOwnerLocation());
		friend.setId(nearbyStation.getOwnerId());
		friend.setOwnerImageURL(nearbyStation.getOwnerImage());
		nearbyStation.setOwner(friend);

		UIFacade.setStation(nearbyStation);
		UIFacade.setStationForComments(nearbyStation);
		FUtil.playNearblyMusic();
		// The friend slot is set to the current user from UIFacade, not to the station owner.
		UIFacade.setFriend(getUser());
		Navigator.showPlayer(activity, false);
	}

	public Friend getUser() {
		return UIFacade.getUser();
	}
}
