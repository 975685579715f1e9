// Stand-in for Google Play services wearable (com.google.android.gms.wearable.MessageEvent): a
// message from a paired wearable.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
