// Stand-in for old Google Play services cast (com.google.android.gms.cast.ApplicationMetadata):
// the receiver application a cast session runs.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
