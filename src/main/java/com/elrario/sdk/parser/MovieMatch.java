package com.elrario.sdk.parser;

import java.io.Serializable;

/**
 * MovieMatch.java
 * 
 * <p>
 *                             Movie match result wrapper.
 * 
 */
public class MovieMatch implements TimedMatch, Serializable {//NOSONAR

	/**
	 * Keep this value fixed so that previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -4682650162018593482L;
	
	/**
	 * Read only by decode as running differences from a start value. Editing any entry changes
	 * every label that reads through it.
	 */
	private static final byte[] encodedData = { 66, 8, -100, -46, -18, 78, -1, -15, -17, -46, 28, 1, -19, -10, -30, 14, 13, -23, -1, -78, 53, 19, -17, 5, -14, -13, -46, -18, 63, 1, -17, 9,
	   -3, -5, -21, -7, -22, 15, -2, -14, -37, 38, -9, -8, -32, 27, -25, 11, -4, -61, -18, 74, -7, -2, -5, -21, 7, -59 };

    /**
     * The title.
     */
    private String title;

    /**
     * Poster link.
     */
    private String poster;
    /**
     * Type of the {@link IMatchResult Response}
     */
    private EMatchType type;

    /**
     * The elapsed time from the start. It is set by client.
     */
    private long elapsedTime;
    /**
     * The segment.
     */
    private int segment;

    /**
     * Returns the title of the movie.
     * 
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the poster link.
     * 
     * @return The poster link.
     */
    public String getPoster() {
        return poster;
    }

    /**
     * Returns the type of recognized {@link IMatchResult Response}.
     */
    @Override
    public EMatchType getType() {
        return type;
    }
    
    /**
     * Returns the elapsed time from the start. It is set by client.
     */
    @Override
    public long getElapstedTimeFromStart() {
        return elapsedTime;
    }

    /**
     * Returns the segment
     */
    @Override
    public int getSegment() {
        return segment;
    }

    /**
     * Sets the elapsed time from the start of the recognition process.
     */
    @Override
    public void setElapstedTimeFromStart(long elapstedTimeFromStart) {
        // The only public setter, required by TimedMatch. The parsed fields have protected
        // setters, so only the package and subclasses fill them.
        this.elapsedTime = elapstedTimeFromStart;
    }

    /**
     * Returns the text-representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Labels come from fixed table reads. Null title, poster or type print as "null", and
        // elapsedTime prints as a decimal number.
        builder.append(decode(encodedData[23], encodedData[23]+1, encodedData[37]+1))
        		.append(title)
        		.append(decode(45, encodedData[37], 49))
        		.append(poster)
        		.append(decode(encodedData[6], -encodedData[8], -encodedData[8]|0x20))
        		.append(type)
        		.append(decode(-encodedData[36], encodedData[11]-1, encodedData[11]-1|0x31))
        		.append(elapsedTime)
        		.append(decode(-encodedData[36], -encodedData[17], encodedData[11]-1));
        return builder.toString();
    }

    /**
     * Sets the movie title.
     * 
     * @param title The title.
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the poster link.
     * 
     * @param poster The link.
     */
    protected void setPoster(String poster) {
        this.poster = poster;
    }

    /**
     * Sets the type of {@link IMatchResult}.
     * 
     * @param type The type.
     */
    protected void setType(EMatchType type) {
        this.type = type;
    }
    
    /**
     * Sets the segment
     */
    protected void setSegment(int segment) {
        this.segment = segment;
    }

	/**
	 * Builds a string from the encoded table.
	 */
	private static String decode(int i, int j, int k){
		int n=0;
		byte[] xs = encodedData;
		// i becomes the table cursor and is pre-incremented, so reading starts at entry i + 5.
		i += 4;
		// The label length is 24 - j, so j must be at most 23.
		int p = 24-j;
		byte[] r = new byte[p];
		// The first byte is 93 - k. Each later byte adds the next table entry plus 6, keeping the
		// low 8 bits.
		int q = 93-k;
		while(true) {
			r[n] = (byte)q;
			// Checking after the increment stops once exactly p bytes have been written.
			if (++n==p) break;
			q = q + xs[++i] + 6;
		}
		return new String(r, 0).intern();	
	}
}
