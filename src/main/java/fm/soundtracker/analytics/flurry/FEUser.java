/*
 * Analytics property name User-Type with its two values, for new and existing users.
 */
package fm.soundtracker.analytics.flurry;

public class FEUser {
    
    public final static String TYPE_NAME = "User";
    public final static String USER_TYPE = "User-Type";
    public final static String VALUE_NEW = "New";
    public final static String VALUE_EXIST = " Existing User";
}
