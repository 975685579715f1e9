package com.elrario.sdk.config;

/**
 * Where the device is: its country code and, when known, its coordinates.
 */
public final class DeviceLocation {
    /** Country code, empty while unknown. */
    public String countryCode = "";
    /** How the country was found: 0 from the coordinates, 1 from the server, 2 from the locale, 3 default. */
    public int countrySource = 3;
    /** When the country was found, in milliseconds. */
    public long timestamp = 0;
    public double latitude = 0;
    public double longitude = 0;
}
