package com.elrario.sdk.session;

import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.MatchItem;

import java.util.Locale;

/**
 * Builds the result of a match on repeatable content from the server's settings for it.
 */
public final class ResultNotifier {

    /**
     * @param config The server's settings; its description is the result template, a format
     *     taking in turn the result code, match offset, timestamp, position and session type.
     * @return The result to hand on instead of the server's raw answer.
     */
    public String buildResult(MatchItem config, int resultCode, int matchOffset, long timestamp, int position,
            SessionType sessionType) {
        return String.format(Locale.US, config.description, resultCode, matchOffset, timestamp, position,
                sessionType.name());
    }
}
