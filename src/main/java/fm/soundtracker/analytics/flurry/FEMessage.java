/*
 * Analytics names for messaging: sending a message, reading one and posting a user comment.
 */
package fm.soundtracker.analytics.flurry;

public class FEMessage {
	public final static String TYPE_NAME = "Message";
	
	public final static String SEND_MESSAGE = "Send Message";
	public final static String USER_COMMENT = "User Comment";
	public final static String READ_MESSAGE = "Read Message";
}
