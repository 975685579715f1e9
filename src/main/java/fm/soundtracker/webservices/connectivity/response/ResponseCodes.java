/*
 * Holds two shared string names, status and error, as static fields.
 */
package fm.soundtracker.webservices.connectivity.response;

public class ResponseCodes {

    public static String STATUS = "status";
    public static String ERROR = "error";
}
