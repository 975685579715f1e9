package com.elrario.sdk.parser;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elrario.sdk.log.Logger;

/** <b>MatchProvider.java</b>
 * <p>
 *  Parses a JSON response into typed match results, accessible from the related getter methods.
 * 
 */
public class MatchProvider implements Serializable {//NOSONAR

	/**
	 * Keep this value fixed so that previously serialized providers still deserialize.
	 */
	private static final long serialVersionUID = -6744497791364899425L;
	
	/**
	 * Read only by decode as running differences. Keys, log tags and messages all come from here,
	 * so editing an entry changes JSON lookups as well as text.
	 */
	private static final byte[] encodedData = { 23, -93, 84, -21, 49, -23, 0, 9, 2, -13, 4, -3, -80, 85, -17, -1, 1, -9, -71, 78, -17, 15, -1, -12, 3, -9, -47, -28, 35, 12, -17, 11, -84, 78, -17, 15,
	   -1, -12, 3, -9, -59, -16, 48, 17, 12, 0, -11, 6, -57, 28, 3, -11, -13, 28, 5, -18, 3, -9, -73, 82, -7, -81, 78, -17, 15, -1, -16, -71, 75, -14, 17, -19, 3,
	   -74, 80, -15, 12, -5, -3, -3, 3, -16, -45, -28, -14, 80, -15, 12, 0, -11, 6, -57, 5, -11, -2, 18, 17, -19, 3, -26, 32, -5, 5,
	   -15, -7, -1, 11, -84, 57, 21, -15, 12, 0, -11, 6, -34, 35, -11, -13, -42, 32, -13, 3, -5, 1, 3, -9, -73, 80, -15, 12,
	   0, -11, 6, -60, -28, 18, 17, -19, 3, -24, 17, 12, 0, -11, 6, -38, 15, 15, -1, -16, 11 };
	/**
	 * Only masked bits of this value are used, as decode arguments for the top-level key lookup.
	 * Changing it changes which key is read.
	 */
	private static int decodeKey = 232;

    /**
     * Holds a generated type if matched (i.e Movie, Music)
     */
    private IMatchResult matchResult;

    /**
     * Holds the last result type
     */
    private EMatchType lastResultType = EMatchType.NO_MATCH;

    /**
     * Holds the last raw JSON Answer
     */
    private String rawJson;

    /**
     * Parsing happens here, and failures are logged rather than thrown. Bad JSON still yields an
     * instance whose result is null and whose type is NO_MATCH.
     */
    public MatchProvider(String json) {
        parse(json);
    }

    /**
     * @return {@link MusicMatch} object if matched with Music. Null otherwise.
     */
    public MusicMatch getMusicMatch() {
        // Each typed getter returns null unless the held result is an instance of that class.
        return (matchResult != null && matchResult instanceof MusicMatch) ? (MusicMatch) matchResult : null;
    }

    /**
     * @return {@link MovieMatch} object if matched with Movies. Null otherwise.
     */
    public MovieMatch getMovieMatch() {
        return (matchResult != null && matchResult instanceof MovieMatch) ? (MovieMatch) matchResult : null;
    }

    /**
     * @return {@link TvSeriesMatch} object if matched with Series. Null otherwise.
     */
    public TvSeriesMatch getTvSeriesMatch() {
        return (matchResult != null && matchResult instanceof TvSeriesMatch) ? (TvSeriesMatch) matchResult : null;
    }

    /**
     * @return {@link DVRMatch} object if matched with DVR. Null otherwise.
     */
    public DVRMatch getDvrMatch() {
        return (matchResult != null && matchResult instanceof DVRMatch) ? (DVRMatch) matchResult : null;
    }

    /**
     * @return {@link TvLiveMatch} object if matched with tvLIVE. Null otherwise.
     */
    public TvLiveMatch getTvLiveMatch() {
        return (matchResult != null && matchResult instanceof TvLiveMatch) ? (TvLiveMatch) matchResult : null;
    }

    /**
     * @return {@link AdMatch} object if matched with an ad. Null otherwise.
     */
    public AdMatch getAdMatch() {
        return (matchResult != null && matchResult instanceof AdMatch) ? (AdMatch) matchResult : null;
    }

    /**
     * @return The RAW JSON string of the last parsed string.
     */
    public String getRawJson() {
        return rawJson;
    }

    /**
     * Modifies existed result
     * 
     * @param result The {@link IMatchResult result} for changes
     */
    public void modifyResult(IMatchResult result) {
    	// result.toString() runs before the assignment, so a null result throws a
    	// NullPointerException and leaves the field unchanged. lastResultType is not updated here.
    	Logger.debug(decode(encodedData[21], encodedData[100]+1, encodedData[6]), decode(encodedData[21], encodedData[100]+1, -encodedData[41])+result.toString());
        this.matchResult = result;
    }

    /**
     * Returns the last match type
     * 
     * @return {@link EMatchType#NO_MATCH} if nothing recognized, EMatchType type otherwise.
     */
    public EMatchType getLastResultType() {
        // Reports NO_MATCH whenever no result is held, including when a type was recorded but its
        // parser returned null.
        return (matchResult != null) ? lastResultType : EMatchType.NO_MATCH;
    }

    /**
     * @return The text-representation of the object.
     */
    @Override
    public String toString() {
		return decode(encodedData[47], encodedData[100]+1, encodedData[100]+1|8)
				+ lastResultType
				+ decode(encodedData[0], encodedData[6], encodedData[6]|0x34)
				+ matchResult
				+ decode(encodedData[100]-1, encodedData[4], encodedData[2]-1);
    }

    /**
     * Main method for parsing JSON object. If the result holds an array, every typed item is parsed and the last one is kept.
     * 
     * @param json The JSON string to be parsed.
     */
    private void parse(final String json) {//NOSONAR
        // Stored before the null check, so a null input leaves getRawJson returning null.
        this.rawJson = json;
    	Logger.debug(decode(encodedData[21], encodedData[100]+1, encodedData[6]), decode(encodedData[6], encodedData[6]|0x28, encodedData[2]-1)+json);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                // The array branch is taken only when the key is present, non-null and an array;
                // otherwise the single-object branch runs.
                if (!object.isNull(decode(encodedData[100]-1, -encodedData[73], encodedData[6])) && (object.get(decode(encodedData[100]-1, -encodedData[73], encodedData[6])) instanceof JSONArray)) {
                    JSONArray jsonArray = object.getJSONArray(decode(encodedData[100]-1, -encodedData[73], encodedData[6]));
                    // Items lacking the type key are skipped. Each parsed item overwrites
                    // matchResult, so the last typed item wins. A non-object item throws into the
                    // catch, keeping earlier results.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        if (!jObject.isNull(decode(encodedData[100]-1, -encodedData[40], (-encodedData[40])&0xed))) {
                            parseObject(jObject);
                        }
                    }
                } else {
                    // The top-level type key wins over the key checked below. Only AD, TVLIVE and
                    // DVR are handled; other values leave the result unchanged.
                    if (!object.isNull(decode(encodedData[49], decodeKey & 0x15e, encodedData[13]+1))) {
                        EMatchType matchType = EMatchType.NO_MATCH.parseString(object.getString(decode(encodedData[49], decodeKey & 0x15e, encodedData[13]+1)));

                        switch (matchType) {
                            case AD:
                                new AdMatchParser();
                                matchResult = AdMatchParser.parseAdMatch(object);
                                lastResultType = EMatchType.AD;
                                break;
                            case TVLIVE:
                                new TvLiveMatchParser();
                                matchResult = TvLiveMatchParser.parseTvLiveMatch(object);
                                lastResultType = EMatchType.TVLIVE;
                                break;
                            case DVR:
                                new DVRMatchParser();
                                matchResult = DVRMatchParser.parseDvrMatch(object);
                                lastResultType = EMatchType.DVR;
                                break;
                            default:
                                break;
                        }
                    } else if (!object.isNull(decode(encodedData[100]-1, -encodedData[40], (-encodedData[40])&0xed))) {
                        parseObject(object);
                    }
                }
                // Logs the final result, or a fixed text when none is held.
                Logger.debug(decode(encodedData[21], encodedData[100]+1, encodedData[6]), decode(encodedData[7], encodedData[109], 108)+((matchResult != null) ? matchResult.toString() : decode(encodedData[49], 66, 44))
						+ decode(encodedData[100]-1, encodedData[4], encodedData[2]-1));
            } catch (Exception e) {
                // Any exception from malformed JSON or from a parser is logged with its stack
                // trace and swallowed. Fields set before the failure keep their values.
                String tag = decode(encodedData[21], encodedData[100]+1, encodedData[6]);
                String message = decode(-encodedData[60], 25, 132);
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
            	Logger.logError(tag, message+writer.toString());
            }
        }
    }

    /**
     * JSON Object parser responsible for parsing every object put into the array.
     * 
     * @param jObject The JSON object for parse
     * @throws JSONException If a required value is missing.
     */
    private void parseObject(JSONObject jObject) throws JSONException {
        // Only MUSIC, MOVIES and TVSERIES are handled here; other types read under this key are
        // ignored. The JSONException reaches parse's catch.
        EMatchType matchType = EMatchType.NO_MATCH.parseString(jObject.getString(decode(encodedData[100]-1, -encodedData[40], (-encodedData[40])&0xed)));

        switch (matchType) {
            case MUSIC:
                new MusicMatchParser();
                matchResult = MusicMatchParser.parseMusicMatch(jObject);
                lastResultType = EMatchType.MUSIC;
                break;
            case MOVIES:
                new MovieMatchParser();
                matchResult = MovieMatchParser.parseMovieMatch(jObject);
                lastResultType = EMatchType.MOVIES;
                break;
            case TVSERIES:
                new TvSeriesMatchParser();
                matchResult = TvSeriesMatchParser.parseTvSeriesMatch(jObject);
                lastResultType = EMatchType.TVSERIES;
                break;
            default:
                break;
        }
    }
    
	/**
	 * Builds a string from the encoded table.
	 */
	private static String decode(int i, int j, int k){
		// Builds a label of 32 - i bytes, so i must be at most 31.
		int n=0;
		byte[] xs = encodedData;
		int l = 32-i;
		byte[] r = new byte[l];
		int p = l-1;
		// The first byte is 44 + j. Each later byte adds the next table entry plus 2.
		int b = 44+j;
		// q is pre-incremented, so entries 136 - k through 134 - k + l are read. They must lie
		// inside the table.
		int q = 135-k;
		while(true) {
			r[n] = (byte)b;
			if (n==p) break;
			n++;
			b = b + xs[++q] + 2;
		}
		return new String(r, 0).intern();
	}
}
