package com.renvatec.beaudiencesdk.model;

/**
 * Given with {@link com.renvatec.beaudiencesdk.BeAudience#showOptOutDialog}.
 */
public interface OptoutListener {
}
