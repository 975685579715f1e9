/*
 * Percent-encodes a string as UTF-8 for use in URLs, via java.net.URLEncoder.
 */
package fm.soundtracker.webservices.connectivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomURLEncoder {

	public static String encode(String id) throws UnsupportedEncodingException {
		return URLEncoder.encode(id, "UTF-8");
	}

}
