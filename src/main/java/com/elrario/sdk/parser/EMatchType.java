package com.elrario.sdk.parser;

/**
 * Kinds of content a match can be, with the type code the server sends for each.
 */
public enum EMatchType {
    NO_MATCH(""),
    MUSIC("1"),
    MOVIES("2"),
    TVSERIES("3"),
    TVLIVE("livetv"),
    DVR("dvr"),
    AD("ad");

    private final String mCode;

    private EMatchType(String code) {
        mCode = code;
    }

    /**
     * @param code Type code read from a result.
     * @return The type with that code, or {@link #NO_MATCH} for an unknown code.
     */
    public EMatchType parseString(String code) {
        for (EMatchType type : values()) {
            if (type.mCode.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return NO_MATCH;
    }
}
