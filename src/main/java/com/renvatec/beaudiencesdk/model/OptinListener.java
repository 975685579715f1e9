package com.renvatec.beaudiencesdk.model;

/**
 * Given with {@link com.renvatec.beaudiencesdk.BeAudience#onCreate}.
 */
public interface OptinListener {
}
