/*
 * Searches Foursquare for venues near a location, optionally filtered by a text query, and turns
 * the JSON reply into Place objects. The public getPlaces overloads format a search URL from
 * latitude, longitude, limit and query. The private one fetches that URL through getRequest with a
 * blocking HTTP GET, then parses response.venues. A null location returns an empty list without
 * any network call.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import fm.soundtracker.data.Place;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareUtils {

    private static final String CHECK_IN_REQUEST = "https://api.foursquare.com/v2/checkins/add"
            +"?oauth_token=";

    /**
     * The %s placeholders take latitude, longitude and limit in that order; the doubles go through
     * Double.toString, so 40.7 and -74.0 give ll=40.7,-74.0 whatever the device locale.
     */
    private static final String FIND_REQUEST = SoundTrackerConnection.getOutsideUrl("https://api.foursquare.com/v2/venues/search")
            + "?client_id=YOUR_FOURSQUARE_CLIENT_ID"
            + "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET"
            + "&v=20140607&locale=en&ll=%s,%s&limit=%s";

    /**
     * Same search with a fourth placeholder for the query text.
     */
    private static final String FIND_REQUEST_2 = SoundTrackerConnection.getOutsideUrl("https://api.foursquare.com/v2/venues/search")
            + "?client_id=YOUR_FOURSQUARE_CLIENT_ID"
            + "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET"
            + "&v=20140607&locale=en&ll=%s,%s&limit=%s&query=%s";

    public static void checkIn(Context context, Place place){

    }


    public static ArrayList<Place> getPlaces(Location baseLocation, int countOfPlaces){
        ArrayList<Place> result;
        if (baseLocation != null) {
            String request = String.format(FIND_REQUEST, baseLocation.getLatitude(), baseLocation.getLongitude(), countOfPlaces);
            Log.d("getPlaces", "getPlaces " + request);
            result = getPlaces(countOfPlaces, request);
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    public static ArrayList<Place> getPlaces(LatLng baseLocation, int countOfPlaces){
        ArrayList<Place> result;
        if (baseLocation != null) {
            String request = String.format(FIND_REQUEST, baseLocation.latitude, baseLocation.longitude, countOfPlaces);
            Log.d("getPlaces", "getPlaces " + request);
            result = getPlaces(countOfPlaces, request);
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * The limit is fixed at 10. The query is URL-encoded before it is inserted.
     */
    public static ArrayList<Place> getPlaces(Location baseLocation, String query){
        ArrayList<Place> result;
        if (baseLocation != null) {
            String request = String.format(FIND_REQUEST_2,
                    baseLocation.getLatitude(),
                    baseLocation.getLongitude(),
                    10,
                    Uri.encode(query));
            Log.d("getPlaces", "getPlaces " + request);
            result = getPlaces(10, request);
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Each venue contributes its name, id, coordinates and optional address. The place is added to
     * the list before its categories are read, but the same object is updated afterwards, so its
     * category URL still shows in the list. An IOException or JSONException, for example from a
     * venue missing name or location, ends parsing and returns the venues collected so far,
     * possibly none.
     */
    private static ArrayList<Place> getPlaces(int countOfPlaces, String request){
        // countOfPlaces only sizes the list here; a negative value throws at this point, outside
        // the try.
        ArrayList<Place> resultList = new ArrayList<>(countOfPlaces);

        try{
            String tmp = getRequest(request);
            JSONObject response = new JSONObject(tmp);
            JSONArray places = response.getJSONObject("response").getJSONArray("venues");
            for (int i = 0; i < places.length(); i++){
                Place place = new Place();
                JSONObject item = places.getJSONObject(i);
                place.setName(item.getString("name"));
                place.setId(item.getString("id"));
                JSONObject location = item.getJSONObject("location");
                Location loc = new Location("Foursquare");
                loc.setLatitude(location.getDouble("lat"));
                loc.setLongitude(location.getDouble("lng"));
                place.setLocation(loc);
                if(location.has("address")){
                    place.setAdress(location.getString("address"));
                }
                resultList.add(place);
                JSONArray categories = item.getJSONArray("categories");
                // When several categories carry an icon, the last one wins, because each one
                // overwrites the category URL.
                for (int index = 0; index < categories.length(); index++){
                    JSONObject currentObject = categories.getJSONObject(index);
                    if (currentObject.has("icon")){
                        JSONObject icon = categories.getJSONObject(index).getJSONObject("icon");
                        String prefixUrl = icon.getString("prefix");
                        String suffix = icon.getString("suffix");

                        // The icon URL joins the prefix, the size 100 and the suffix, so prefix p/
                        // and suffix .png give p/100.png.
                        String resultIconUrl = prefixUrl + "100" + suffix;
                        place.setCategoryUrl(resultIconUrl);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Blocks on a GET and returns the whole body as a string. Spaces become %20 first because
     * HttpGet rejects a URI that contains raw spaces.
     */
    private static String getRequest(String tuneUrl) throws IOException {
        String response;
        tuneUrl = tuneUrl.replace(" ", "%20");
        // using DefaultHttpClient and HttpGet to get a response from the foursquare server
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(tuneUrl);
            HttpResponse httpResponse = httpclient.execute(httpget);
            HttpEntity entity = httpResponse.getEntity();

            // converting Input entity to String
            response = SoundTrackerConnection.convertStreamToString(entity.getContent());
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // success or failure. The body has already been read into a string, so nothing is lost
            // when the stream closes afterwards.
            httpclient.getConnectionManager().shutdown();
        }
        Log.d("FoursquareUtil", response);
        return response;
    }
}
