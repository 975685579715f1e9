/*
 * Holds the string codes for kinds of error, each a short lowercase token starting with e_, as
 * static fields so callers share one spelling of each code.
 */
package fm.soundtracker.webservices.connectivity.response;

public class ErrorCodes {

    public static String ERROR_SERVER = "e_server";
    public static String ERROR_MISSING = "e_missing";
    public static String ERROR_VERSION = "e_version";
    public static String ERROR_SSL = "e_ssl";
    public static String ERROR_API_KEY = "e_apikey";
    public static String ERROR_API_KEY_LOCKED = "e_apikey_locked";
    public static String ERROR_UPGRADE_FORCE = "e_upgrade_force";
    public static String ERROR_MAINTENANCE = "e_maintenance";
    public static String ERROR_SESSION = "e_session";
    public static String ERROR_NOT_AUTHORIZED = "e_country_not_authorized";
    public static String ERROR_STATION = "e_station_none";
    public static String ERROR_NUMBER_FORMAT = "e_number_format";
    public static String ERROR_STATION_ACCESS = "e_station_access";
    public static String ERROR_LICENSE = "e_license";
    public static String ERROR_SKIP = "e_skip_limit_exceeded";
    /**
     * ERROR_OTHER has no token of its own and copies ERROR_SERVER, so both read e_server; it must
     * stay declared after ERROR_SERVER so the initializer sees the assigned value.
     */
    public static String ERROR_OTHER = ERROR_SERVER;
}
