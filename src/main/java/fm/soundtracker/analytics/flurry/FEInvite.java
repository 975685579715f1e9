/*
 * Analytics names for the Invite category, one per source an invitation can come from: the address
 * book, mail providers, social networks and suggested friends.
 */
package fm.soundtracker.analytics.flurry;

public class FEInvite {
	public final static String TYPE_NAME = "Invite";
	
	public final static String AOL_CONTACTS = "AOL Contacts";
	public final static String ADDRESS_BOOK = "Address Book";
	public final static String FACEBOOK_FRIENDS = "Facebook Friends";
	public final static String GMAIL_CONTACTS = "Gmail Contacts";
	public final static String HOTMAIL_CONTACTS = "Hotmail Contacts";
	public final static String YAHOO_CONTCTS = "Yahoo Contacts";
	public final static String TWITTER = "Twitter";
	public final static String SUGGESTED_FRIENDS = "Suggested Friends";
}
