// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.Offset): where a purchase
// updates request starts reading.
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    public Offset(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
