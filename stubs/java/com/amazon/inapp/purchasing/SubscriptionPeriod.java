// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.SubscriptionPeriod): when
// a subscription ended, once it is over.
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class SubscriptionPeriod {

    private final Date mEndDate;

    public SubscriptionPeriod(Date endDate) {
        mEndDate = endDate;
    }

    /** @return Null while the subscription is active. */
    public Date getEndDate() {
        return mEndDate;
    }
}
