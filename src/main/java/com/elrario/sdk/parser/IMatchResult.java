package com.elrario.sdk.parser;

/**
 * A recognised piece of content.
 */
public interface IMatchResult {

    /** @return What kind of content was recognised. */
    EMatchType getType();
}
