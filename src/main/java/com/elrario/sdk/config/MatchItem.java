package com.elrario.sdk.config;

/**
 * A recognition server the sessions connect to, and how its results are handled.
 */
public final class MatchItem {
    /** Name shown in the log. */
    public String name = "";
    /** Host name of the server. */
    public String imageUrl = "";
    /** Port of the server. */
    public int priority = 0;
    /** Service path; selects the handshake. */
    public String mediaUrl = "";
    /** Whether matches are passed on to the app. */
    public boolean enabled = true;
    /** Whether the server reports the same content again while it lasts. */
    public boolean repeatable = false;
    /** Result template for repeatable content, see {@link com.elrario.sdk.session.ResultNotifier}. */
    public String description = null;
}
