/*
 * Holds a TV series match: series and episode titles, poster, type, elapsed time, episode, season
 * and segment. It implements TimedMatch, so elapsed time and segment are also reachable through
 * that interface. The elapsed-time setter is public because the interface declares it, while the
 * other setters are protected. toString covers every field except segment.
 */
package com.elrario.sdk.parser;

import java.io.Serializable;

/** This class represents a TV Series match. */
public class TvSeriesMatch implements TimedMatch, Serializable {


	private static final long serialVersionUID = -4447333370256506363L;


	private String serieTitle;

	private String episodeTitle;

	private String poster;

	private EMatchType type;

	/**
	 * The int and long fields default to 0, so an unset value reads the same as a real 0.
	 */
	private long elapstedTimeFromStart;

	private int episode;

	private int season;

	private int segment;

	public String getSerieTitle()
	{
	    return this.serieTitle;
	}

	public String getEpisodeTitle() {
		return this.episodeTitle;
	}

	public String getPoster()
	{
	    return this.poster;
	}


	@Override
	public EMatchType getType() {
	    return type;
	}

	@Override
	public long getElapstedTimeFromStart() {
		return elapstedTimeFromStart;
	}

	public int getEpisode() {
		return episode;
	}

	public int getSeason() {
		return season;
	}


	@Override
	public int getSegment() {
		return segment;
	}


	@Override
	public void setElapstedTimeFromStart(long elapstedTimeFromStart) {
		this.elapstedTimeFromStart = elapstedTimeFromStart;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		// Alternates decoded labels with seven field values. Numbers print in decimal, and a null
		// title, poster or type prints as "null".
		stringBuilder.append(decode(byteTable[65] - 1, byteTable[96], byteTable[60])).append(serieTitle).append(decode(byteTable[6] - 1, byteTable[50], byteTable[38])).append(episodeTitle).append(decode(byteTable[6] - 1, (byteTable[6] - 1) | 0x54, byteTable[57])).append(poster).append(decode(byteTable[6] - 1, byteTable[43], byteTable[43] & 6)).append(type).append(decode(byteTable[6] - 1, (byteTable[6] - 1) | 0x24, byteTable[35])).append(elapstedTimeFromStart).append(decode(byteTable[6] - 1, byteTable[17], byteTable[56])).append(episode).append(decode(byteTable[6] - 1, byteTable[38], byteTable[57])).append(season).append(decode(49, byteTable[38], byteTable[6] - 1));
		return stringBuilder.toString();
	}

	protected void setSerieTitle(String serieTitle) {
		this.serieTitle = serieTitle;
	}

	protected void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	protected void setPoster(String poster) {
		this.poster = poster;
	}

	protected void setType(EMatchType type) {
		this.type = type;
	}

	protected void setEpisode(int episode) {
		this.episode = episode;
	}


	protected void setSeason(int season) {
		this.season = season;
	}

	protected void setSegment(int segment) {
		this.segment = segment;
	}

    /** Decodes a string from the key table. */
    private static String decode(int valueKey, int positionKey, int nameKey) {
        // The output has nameKey + 1 bytes: the first is 44 + valueKey, and each next is the
        // previous byte minus a table entry plus 6. Pre-increment starts table reads at
        // positionKey + 5. For nameKey 1 it writes 2 bytes and reads only entry positionKey + 5.
        int arrayLen = nameKey + 1;
        int byteTablePosition = positionKey + 4;
        byte[] currentArray = new byte[arrayLen];
        int currentValue = 44 + valueKey;
        int currentPosition = 0;
        while (true) {
            currentArray[currentPosition++] = (byte) currentValue;
            if (currentPosition == arrayLen) {
                return new String(currentArray, 0).intern();
            }
            currentValue = currentValue - byteTable[++byteTablePosition] + 6;
        }
    }

    private static final byte[] byteTable = {};



}
