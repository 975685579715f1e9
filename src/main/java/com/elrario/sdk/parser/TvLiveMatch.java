/*
 * Holds one live TV match: channel, title, on-air start and stop times as strings, program image,
 * genre, an EMatchType and a list of Topic. Getters are public and setters protected, so values
 * are assigned from the same package or a subclass. toString joins every field with label
 * fragments built by decode. The serialVersionUID is fixed to keep serialized forms compatible.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.parser.model.Topic;

import java.io.Serializable;
import java.util.List;

/** This class represents a TV Live match. */
public class TvLiveMatch implements IMatchResult, Serializable
{


	private static final long serialVersionUID = 465403711389369301L;


	private String channel;

	private String title;

	private String onAirTimeStart;

	private String onAirTimeStop;

	private String programImage;

	private String genre;

	private EMatchType type;

	/**
	 * Stays null unless setTopics is called, so readers must handle null as well as an empty list.
	 */
	private List<Topic> topics = null;

	public String getChannel()
	{
	    return this.channel;
	}

	public String getTitle()
	{
	    return this.title;
	}

	public String getOnAirTimeStart()
	{
	    return this.onAirTimeStart;
	}

	public String getOnAirTimeStop()
	{
	    return this.onAirTimeStop;
	}

	public String getProgramImage()
	{
	    return this.programImage;
	}

	public String getGenre()
	{
	    return this.genre;
	}


	@Override
	public EMatchType getType() {
	    return type;
	}

	/**
	 * Returns the stored list reference itself, so changes made by a caller are visible inside
	 * this object.
	 */
	public List<Topic> getTopics()
	{
	    return topics;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Each value is preceded by a decoded label, and a final decoded fragment closes the text.
		// Null fields print as "null", and topics uses the list's own toString.
		stringBuilder.append(decode(seed & 0x1d, 58, -byteTable[86])).append(channel).append(decode(byteTable[66], byteTable[1], byteTable[1] - 2)).append(title).append(decode(seed & 0x18, (seed & 0x18) + 4, 49)).append(onAirTimeStart).append(decode(byteTable[11], byteTable[21], byteTable[21] & 0x31)).append(onAirTimeStop).append(decode(byteTable[3], byteTable[20], 49)).append(programImage).append(decode(byteTable[66], -byteTable[10], 49)).append(genre).append(decode(byteTable[90], byteTable[3], 49)).append(type).append(decode(-byteTable[43], (-byteTable[43]) | 0x23, 49)).append(topics).append(decode(byteTable[94], byteTable[1], byteTable[94]));
		return stringBuilder.toString();
	}

	protected void setChannel(String channel) {
		this.channel = channel;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setOnAirTimeStart(String onAirTimeStart) {
		this.onAirTimeStart = onAirTimeStart;
	}

	protected void setOnAirTimeStop(String onAirTimeStop) {
		this.onAirTimeStop = onAirTimeStop;
	}

	protected void setProgramImage(String programImage) {
		this.programImage = programImage;
	}

	protected void setGenre(String genre) {
		this.genre = genre;
	}


	protected void setType(EMatchType type) {
		this.type = type;
	}

	protected void setTopics(List<Topic> topics) {
		this.topics = topics;
	}



    /**
     * Masked to produce several label arguments in toString; it is non-final, so changing it
     * alters those labels.
     */
    private static int seed = 0xf6;


    /** Decodes a string from the key table. */
    private static String decode(int nameKey, int positionKey, int valueKey) {
        // The output has nameKey + 1 bytes: the first is 0x5d - valueKey, and each next is the
        // previous byte plus a table entry plus 6. The index is advanced before each store, so
        // reads start at positionKey + 5. For nameKey 2 it writes 3 bytes using entries
        // positionKey + 5 and + 6.
        int arrayLen = nameKey + 1;
        int byteTablePosition = positionKey + 4;
        byte[] bArray = new byte[arrayLen];
        int currentValue = 0x5d - valueKey;
        int currentPosition = 0;
        while (true) {
            byteTablePosition++;
            bArray[currentPosition++] = (byte) currentValue;
            if (currentPosition == arrayLen) {
                return new String(bArray, 0).intern();
            }
            currentValue = currentValue + byteTable[byteTablePosition] + 6;
        }
    }

    private static final byte[] byteTable = {};


}
