/*
 * Analytics names for the Profile category: viewing a profile and its following and follower
 * lists, editing it and uploading an image.
 */
package fm.soundtracker.analytics.flurry;

public class FEProfile {
	public final static String TYPE_NAME = "Profile";
	
	public final static String PROFILE_VIEW = "Profile View";
	public final static String FOLLOWING = "Following";
	public final static String FOLLOWERS = "Followers";
	public final static String EDIT_PROFILE = "Edit Profile";
	public final static String UPLOAD_IMAGE = "Upload Image";
}
