/*
 * Analytics names for premium purchases: a ten-station pack and subscriptions of one, three, six
 * or twelve months, plus the lowercase names userid and price.
 */
package fm.soundtracker.analytics.flurry;

public class FEPremium {
	public final static String TYPE_NAME = "Premium Services";
	
	public final static String TEN_STATIONS = "Stations 10";
	public final static String SUBSCRIPTION_ONEYEAR = "Premium One Year";
	public final static String SUBSCRIPTION_SIXMONTH = "Premium Six Month";
	public final static String SUBSCRIPTION_THREEMONTH = "Premium Three Month";
	public final static String SUBSCRIPTION_ONEMONTH = "Premium One Month";
	
	public final static String USERID = "userid";
	public final static String PRICE = "price";
}
