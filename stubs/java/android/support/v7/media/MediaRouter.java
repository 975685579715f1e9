// Stand-in for the mediarouter-v7 support library (android.support.v7.media.MediaRouter), which no
// registry serves: only the route type the app reads.
package android.support.v7.media;

public final class MediaRouter {

    /** A device media can be sent to. */
    public static class RouteInfo {
        private final String mName;

        RouteInfo(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
