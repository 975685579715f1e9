/*
 * Fetches artist data asynchronously through an AQuery instance tied to the given Activity and
 * reports each outcome to an OnArtistRequestListener. getArtist chains two requests: getArtistId
 * searches by name and collects mbid identifiers. The last identifier is then used to fetch
 * relation data, which parceArtist turns into an Artist. getArtistImgUrl reads image URIs from a
 * JSON response, and getEvents turns a calendar XML response into Event objects through
 * parseEvents. Every request URL is built by String.format on a template passed through
 * getOutsideUrl.
 */
package fm.soundtracker.artist;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistUtil {
	
	/**
	 * Sent as the apikey parameter in both the search and the events request.
	 */
	private static final String SONGKICK_API_KEY="YOUR_SONGKICK_API_KEY";
	private static final String DISCOGS_ARTIST_URL=fm.soundtracker.webservices.connectivity.SoundTrackerConnection.getOutsideUrl("http://api.discogs.com/artist/%s");
	private static final String SEARCH_REQUEST=fm.soundtracker.webservices.connectivity.SoundTrackerConnection.getOutsideUrl("http://api.songkick.com/api/3.0/search/artists.xml?query=%s&apikey=%s");
	private static final String EVENTS_REQUEST=fm.soundtracker.webservices.connectivity.SoundTrackerConnection.getOutsideUrl("http://api.songkick.com/api/3.0/artists/mbid:%s/calendar.xml?apikey=%s");
	/**
	 * Dates are read in the first pattern and written in the second; for example, 2014-03-07
	 * becomes 07-03-2014.
	 */
	private static final SimpleDateFormat sDateFromat1=new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat sDateFromat2=new SimpleDateFormat("dd-MM-yyyy");
	
	private static final String ARTIST_DATA_REQUEST=fm.soundtracker.webservices.connectivity.SoundTrackerConnection.getOutsideUrl("http://musicbrainz.org/ws/2/artist/%s?inc=url-rels");
	
	private AQuery mAq;
	
	/**
	 * Each instance keeps one AQuery, created here and reused by every request.
	 */
	public ArtistUtil(Activity activity){
		initAq(activity);
	}
	
	/**
	 * The name is URL-encoded, with spaces as %20. An empty identifier list still goes to
	 * onSuccess as an empty array.
	 */
	public void getArtistId(String name, final OnArtistRequestListener<String[]> requestListener){
		try{
			// Encodes the trimmed name as UTF-8 and turns the '+' that stands for a space into
			// %20. For example, "Foo Bar" becomes "Foo+Bar" and then "Foo%20Bar". The fallback
			// replaces only spaces.
			name=URLEncoder.encode(name.trim(), "UTF-8").replace("+", "%20");
		}catch(UnsupportedEncodingException e){
			name=name.trim().replace(" ", "%20");
		}
		// A null response means the request failed and goes to onError; an exception while reading
		// the response also goes to onError.
		AjaxCallback cb=new AjaxCallback<XmlDom>() {
			public void callback(String url, XmlDom object, AjaxStatus status){
				Log.d("Artist id request",url);
				try{	
				if(object!=null){
					Log.d("Artist id request","Complete");
					// Copies the mbid attribute of each identifier in document order, so the
					// result array keeps the response order.
					List<XmlDom> ids=object.child("results").child("artist").children("identifier");
					String[] result=new String[ids.size()];
					int i=0;
					for(XmlDom id:ids){
						result[i]=id.attr("mbid");	
						i++;
					}
					requestListener.onSuccess(result);
				} else {
					Log.d("Artist id request","Error");
					requestListener.onError();
					
				}
				}catch(Exception e){
					requestListener.onError();
				}
			}
		};
		
		mAq.ajax(String.format(SEARCH_REQUEST, name,SONGKICK_API_KEY), XmlDom.class, cb);
	}
	
	public void getArtist(final String name, final OnArtistRequestListener<Artist> requestListener){
		// getArtistId escapes the name, so it is only trimmed here.
		final String nameTrim=name.trim();
		getArtistId(nameTrim,new OnArtistRequestListener<String[]>() {
			
			@Override
			public void onSuccess(final String[] id) {
				// With no ids there is nothing to fetch, so the caller gets onNotFound instead of
				// an error.
				if(id.length==0){
					requestListener.onNotFound();
					return;
				}
				// The last identifier is used both for the request and for setId, so the Artist's
				// id matches the record fetched. Ids [a, b] fetch b.
				AjaxCallback cb=new AjaxCallback<XmlDom>() {
					public void callback(String url, XmlDom object, AjaxStatus status){
						Log.d("Artist data request",url);
						if(object!=null){
							Log.d("Artist data request","Complete:"+id.toString());
							Artist artist=parceArtist(object);
							artist.setId(id[id.length-1]);
							requestListener.onSuccess(artist);
							
						} else {
							Log.d("Artist data request","Error: "+status.getError());
							requestListener.onError();
						}
					}
				};
				
				// An empty id array was already reported through onNotFound above.
				mAq.ajax(String.format(ARTIST_DATA_REQUEST, id[id.length-1]), XmlDom.class, cb);
				
			}
			
			@Override
			public void onNotFound() {
				requestListener.onNotFound();
			}
			
			@Override
			public void onError() {
				requestListener.onError();
			}
		});
	}

	/**
	 * Creates the AQuery only once; a second call keeps the existing instance.
	 */
	private void initAq(Activity activity) {
		if(mAq==null){
			mAq=new AQuery(activity);
		}

	}
	
	public void getArtistImgUrl(String name, final OnArtistRequestListener<String[]> requestListener){
		
		// Only spaces are escaped here, unlike getArtistId, so other characters go into the URL as
		// they are.
		name=name.trim().replace(" ", "%20");
		AjaxCallback cb=new AjaxCallback<JSONObject>() {
			@Override
			 public void callback(final String url , final JSONObject object , final AjaxStatus status) {
				// Reads resp.artist.images[i].uri into an array in order. A missing key throws
				// JSONException, which yields an empty array through onSuccess. A null response
				// throws on object.toString(), which is not a JSONException, so it goes to
				// onError.
				try {
					
			            Log.d("Artist data request","Url: "+url);
						Log.d("Artist data request","Response: "+object.toString());
						JSONArray images=object.getJSONObject("resp").getJSONObject("artist").getJSONArray("images");
						String[] uris=new String[images.length()];
						for(int i=0;i<images.length();i++){
							uris[i]=images.getJSONObject(i).getString("uri");
						}
						requestListener.onSuccess(uris);
					
			        } catch (JSONException e) {
			        	e.printStackTrace();
			        	Log.d("Artist data request","Error: "+status.getError());
			        	requestListener.onSuccess(new String[]{});
					} catch (Exception e) {
						requestListener.onError();
					}
			       
			    }
		 };
		 
		mAq.ajax(String.format(DISCOGS_ARTIST_URL, name), JSONObject.class, cb);
		
	}
	
	/**
	 * Sets the name only when the artist's type is Person or Group; any other type leaves the name
	 * null. A social network link containing "facebook" or "twitter" is stored under that word;
	 * every other relation is stored under its own type. For example, type "social network" with a
	 * twitter link goes in under "twitter".
	 */
	private Artist parceArtist(XmlDom from){
		Artist to=new Artist();
		XmlDom artist=from.child("artist");
		if(artist.attr("type").equals("Person")){
			
			Log.d("Artist data request","Done");  
			String name=artist.tag("name").text();
			to.setName(name);
		}
		
		if(artist.attr("type").equals("Group")){
			
			Log.d("Artist data request","Done"); 
			String name=artist.tag("name").text();
			to.setName(name);
		}
		
		// Relations are read only when a relation-list element is present; otherwise the Artist
		// has none.
		if(artist.child("relation-list")!=null){
			List<XmlDom> relations=artist.child("relation-list").children("relation");
			
			Log.d("Artist relations",""+relations.size()); 
			
			for(XmlDom i:relations){
				String tag=i.attr("type");
				String link=i.tag("target").text();
				if(tag.equals(Artist.SOCIAL_NETWORK) && link.contains("facebook")){
					to.putRelation("facebook",link);
				}else if(tag.equals(Artist.SOCIAL_NETWORK) && link.contains("twitter")){
					to.putRelation("twitter",link);
				} else {
					to.putRelation(tag,link);
				}
			}
		}
		
		return to;
		
		
	}
	
	/**
	 * The id is put into the URL as given, without encoding.
	 */
	public void getEvents(String id, final OnArtistRequestListener<ArrayList<Event>> requestListener){
		AjaxCallback cb=new AjaxCallback<XmlDom>() {
			public void callback(String url, XmlDom object, AjaxStatus status){
				Log.d("Artist event request",url);
				try{	
				if(object!=null){
					Log.d("Artist events request","Complete");
					requestListener.onSuccess(parseEvents(object));
				} else {
					Log.d("Artist events request","Error");
					requestListener.onError();
					
				}
				}catch(Exception e){
					e.printStackTrace();
					requestListener.onError();
										
				}
			}
		};
		
		mAq.ajax(String.format(EVENTS_REQUEST, id,SONGKICK_API_KEY), XmlDom.class, cb);
		
	}
	
	
	/**
	 * Builds one Event per event element with its uri, a trimmed display name, a reformatted date
	 * and the city. Example: "X at Venue (date)" is first cut at "(" to "X at Venue ", then cut
	 * after " at " to "Venue " with its trailing space. Cutting the parenthesis first keeps an "
	 * at " inside it from being matched.
	 */
	private  ArrayList<Event> parseEvents(XmlDom from) {
		List<XmlDom> events=from.child("results").children("event");
		ArrayList<Event> eventsArray=new ArrayList<Event>();
		for(XmlDom i:events){
			Event e=new Event();
			e.setUri(i.attr("uri"));
			String name=i.attr("displayName");
			if(name!=null && name.contains("(")) name=name.substring(0,name.indexOf("("));
			// keep only the venue part after " at "
			if(name!=null && name.contains(" at ")) name=name.substring(name.indexOf(" at ")+4);
			e.setName(name);
			
			String date=i.child("start").attr("date");
			try {
				// If the date does not parse, the original text is kept as the event date.
				date=sDateFromat2.format(sDateFromat1.parse(date));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			e.setDate(date);
			e.setCity(i.child("location").attr("city"));
			eventsArray.add(e);
		}
		Log.d("Events count",""+eventsArray.size());
		return eventsArray;
	}
	
}
