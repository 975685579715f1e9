package com.elrario.sdk.parser;

import com.elrario.sdk.parser.model.Topic;

import java.io.Serializable;
import java.util.List;

/**
 * DVRMatch.java
 * 
 * <p>
 *         Matching result wrapper for DVR.
 * 
 */
public class DVRMatch implements IMatchResult, Serializable {//NOSONAR

	/**
	 * Keep this value fixed so that previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -5203145581424567754L;
	
	/**
	 * Read only by decode as running differences from a start value. Changing any entry changes
	 * every label that reads through it.
	 */
	private static final byte[] encodedData = { 2, 94, -128, -120, 18, -73, 7, 51, -34, -3, 36, -15, 2, 14, 24, -27, 11, 5, 57, 18, -78, 1, 15, 17, 46, 18, -73, 7, 51, -34, -3, 36, -15, 2,
	   14, 24, -27, 25, -11, 4, 61, 18, -65, 8, -3, 2, 19, 46, -12, 10, 11, -14, -13, 23, 1, 78, -53, -2, 1, 13, -7, 6, 15, -1, 53,
	   18, -78, 11, 5, 13, 12, -10, 60, 18, -78, 17, -5, 14, 13, 46, 18, -74, 4, 9, 14, -5, 23, -6, 42, -30, 18, 0, 8, 46 };
	/**
	 * Only masked bits of this value are used, as decode arguments in toString. Changing it
	 * changes those labels.
	 */
	private static int decodeKey = 254;

    /**
     * The channel.
     */
    private String channel;

    /**
     * The title.
     */
    private String title;

    /**
     * The start time
     */
    private String onAirTimeStart;

    /**
     * The stop time
     */
    private String onAirTimeStop;

    /**
     * Link to the program image
     */
    private String programImage;

    /**
     * Genre
     */
    private String genre;

    /**
     * Type of the match
     */
    private EMatchType type;

    /**
     * Topics
     */
    private List<Topic> topics = null;

    /**
     * Returns the channel name of the match.
     * 
     * @return The channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Returns the DVR matched title.
     * 
     * @return The title of the TV program
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the start on-air time.
     * 
     * @return The start on-air time.
     */
    public String getOnAirTimeStart() {
        return onAirTimeStart;
    }

    /**
     * Returns the stop on-air time.
     * 
     * @return The stop on-air time.
     */
    public String getOnAirTimeStop() {
        return onAirTimeStop;
    }

    /**
     * Returns a link to the program image.
     * 
     * @return The link to the image
     */
    public String getProgramImage() {
        return programImage;
    }

    /**
     * Returns the genre.
     * 
     * @return A genre
     */
    public String getGenre() {
        return genre;
    }

    /**
     * Returns the type of the match.
     * 
     * @return The match type
     */
    @Override
    public EMatchType getType() {
        return type;
    }

    /**
     * Returns Topics list
     * 
     * @return {@link List} of {@link Topic} elements connected with the match.
     */
    public List<Topic> getTopics() {
        return topics;
    }

    /**
     * Returns text-representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Labels come from fixed table reads. Null fields and a null topics list print as "null",
        // and a non-null list prints via List.toString.
        builder.append(decode(encodedData[37], decodeKey & 0x20, encodedData[23]))
        		.append(channel)
        		.append(decode(49, encodedData[6], encodedData[6]))
        		.append(title)
        		.append(decode(49, 55, 16))
        		.append(onAirTimeStart)
        		.append(decode(49, decodeKey & 0x14d, encodedData[22]))
        		.append(onAirTimeStop)
        		.append(decode(49, encodedData[91], encodedData[13]))
        		.append(programImage)
        		.append(decode(49, 39, encodedData[6]))
        		.append(genre)
        		.append(decode(49, encodedData[40], encodedData[61]))
        		.append(type)
        		.append(decode(49, encodedData[22], encodedData[43]))
        		.append(topics)
        		.append(decode(encodedData[91], encodedData[6], encodedData[91]));
        return builder.toString();
    }

    /**
     * Sets the channel name.
     * 
     * @param channel The channel name
     */
    protected void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Sets the title of the program.
     * 
     * @param title The title of the program
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the start on-air time.
     * 
     * @param onAirTimeStart the start on-air time.
     */
    protected void setOnAirTimeStart(String onAirTimeStart) {
        this.onAirTimeStart = onAirTimeStart;
    }

    /**
     * Sets the stop on-air time.
     * 
     * @param onAirTimeStop the stop on-air time.
     */
    protected void setOnAirTimeStop(String onAirTimeStop) {
        this.onAirTimeStop = onAirTimeStop;
    }

    /**
     * Sets the link to the program image.
     * 
     * @param programImage The link to the image
     */
    protected void setProgramImage(String programImage) {
        this.programImage = programImage;
    }

    /**
     * Sets the genre.
     * 
     * @param genre The genre.
     */
    protected void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Sets the type of the match.
     * 
     * @param type The match type.
     */
    protected void setType(EMatchType type) {
        this.type = type;
    }

    /**
     * Sets the topics.
     * 
     * @param topics The list of associated {@link Topic} elements.
     */
    protected void setTopics(List<Topic> topics) {
        this.topics = topics;
    }
    
	/**
	 * Builds a string from the encoded table.
	 */
	private static String decode(int i, int j, int k){
		int n=0;
		byte[] xs = encodedData;
		// The output length is k + 1, so k must be at least 0. With k = -1 the array is empty and
		// the write to r[0] throws.
		byte[] r = new byte[k+1];
		int p = -1+r.length;
		// The first byte is 93 - i, so i = 49 gives 44. Each later byte subtracts the next table
		// entry and adds 6.
		int q = 93-i;
		// index is pre-incremented, so entries 80 - j through 79 - j + k are read. They must all
		// be inside the table.
		int index = 79-j;
		while(true) {
			r[n] = (byte)q;
			if (n==p) break;
			n++;
			q = q - xs[++index] + 6;
		}
		// Each byte b maps to char (b & 0xff) with no charset. The interned result is shared
		// between calls.
		return new String(r, 0).intern();	

	}
}
