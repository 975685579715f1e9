package com.elrario.sdk.parser;

import java.io.Serializable;

/** <b> MusicMatch.java </b>
 * <p>
 *  Music match result wrapper.
 *  <p>
 *  Implements {@link TimedMatch} interface to provide the elapsed time from the start.
 * 
 */
public class MusicMatch implements TimedMatch, Serializable { //NOSONAR

	/**
	 * Keep this value fixed so that previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -1984680338340703037L;
	
	/**
	 * Read only by decode as running differences from a start value. Editing or reordering an
	 * entry changes every label that reads through it.
	 */
	private static final byte[] encodedData = { 54, -111, 109, -18, -20, 69, 0, -10, -18, -14, -23, 29, -17, -19, -48, -20, 76, -3, -17, -19, -48, -20, 57, 3, -18, 11, -16, -33, 5,
	   -2, 4, -62, -20, 57, 3, -18, 11, -16, -56, -20, 57, 9, -6, -19, 2, -7, -63, -20, 78, -25,
	   5, -7, -18, -2, -9, -57, -20, 61, -1, -19, 7, -5, -7, -23, -9, -24, 13, -4, -16, -39, 36, -11, -10, -34, 25, -27, 9, -6,
	   -63, -20, 81, -28, -12, 9, -61, -20, 72, -9, -4, -7, -23, 5, -61, 32, -10, -18, -14, -30, 12, 11, -25, -3, -80, 51, 17, -19, 3, -16, -15,
	   -48 };

    /**
     * The title.
     */
    private String title;

    /**
     * The artist.
     */
    private String artist;

    /**
     * The year.
     */
    private String year;

    /**
     * The version.
     */
    private String version;

    /**
     * The albumTags.
     */
    private String albumTags;

    /**
     * The album.
     */
    private String album;

    /**
     * The musicType.
     */
    private String musicType;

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
     * Returns the title of the music.
     *
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the name of the artist.
     *
     * @return The name of the artist
     */
    public String getArtist() {
        return artist;
    }

    /**
     * Returns the year of the music.
     *
     * @return The year
     */
    public String getYear() {
        return year;
    }

    /**
     * Returns the version of the music.
     *
     * @return The version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the tags of the album.
     *
     * @return Album tags
     */
    public String getAlbumTags() {
        return albumTags;
    }

    /**
     * Returns the album.
     *
     * @return The album
     */
    public String getAlbum() {
        return album;
    }

    /**
     * Returns the type of the music.
     *
     * @return Type of the music
     */
    public String getMusicType() {
        return musicType;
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
        // setters, so only the package and subclasses can fill them.
        this.elapsedTime = elapstedTimeFromStart;
    }

    /**
     * Returns the text-representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each label comes from fixed table reads, so the arguments must keep matching the table.
        // Null string fields and a null type print as "null", and elapsedTime prints as a decimal
        // number.
        builder.append(decode(-encodedData[27], -encodedData[42], encodedData[6]))
        		.append(title)
        		.append(decode(encodedData[6], -encodedData[108], encodedData[0]))
        		.append(artist)
        		.append(decode(encodedData[6], encodedData[104], -encodedData[9]))
        		.append(year)
        		.append(decode(encodedData[6], -encodedData[9], -encodedData[9]|0x20))
        		.append(version)
        		.append(decode(encodedData[6], encodedData[98], encodedData[86]))
        		.append(albumTags)
        		.append(decode(encodedData[6], -encodedData[26], encodedData[57]))
        		.append(album)
        		.append(decode(encodedData[6], encodedData[98], 89))
        		.append(musicType)
        		.append(decode(encodedData[6], -encodedData[108], -encodedData[108]&0x38))
        		.append(poster)
        		.append(decode(encodedData[6], encodedData[104], encodedData[48]))
        		.append(type)
        		.append(decode(encodedData[6], encodedData[6], encodedData[6]|0x25))
        		.append(elapsedTime)
        		.append(decode(49, -encodedData[10], encodedData[57]));
        return builder.toString();
    }

    /**
     * Sets the title.
     *
     * @param title The title.
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the name of the artist.
     *
     * @param artist The name of the artist.
     */
    protected void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Sets the year name.
     *
     * @param year The year.
     */
    protected void setYear(String year) {
        this.year = year;
    }

    /**
     * Sets the version name.
     *
     * @param version The version.
     */
    protected void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the album tags.
     *
     * @param albumTags The tags.
     */
    protected void setAlbumTags(String albumTags) {
        this.albumTags = albumTags;
    }

    /**
     * Sets the album.
     *
     * @param album The album.
     */
    protected void setAlbum(String album) {
        this.album = album;
    }

    /**
     * Sets the type of music.
     *
     * @param musicType The type of music.
     */
    protected void setMusicType(String musicType) {
        this.musicType = musicType;
    }

    /**
     * Sets the poster URL.
     *
     * @param poster The URL.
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
	private static String decode(int j, int k, int l){
		// n starts at -1 and is incremented before each write, so the first write goes to r[0].
		int n=-1;
		// index is pre-incremented, so entries 93 - l through 91 - l + length are read. Every one
		// must lie inside the table.
		int index = 92-l;
		byte[] xs = encodedData;
		// The first byte is j + 44, so j = 6 gives 50. Each later byte adds the next table entry
		// plus 8, and the cast keeps the low 8 bits.
		int b = j+44;
		// The label length is 24 - k, so k must be at most 23. Larger values give an empty array
		// or a negative size, and either throws.
		int length = 24-k;
		byte[] r = new byte[length];
		int p = length-1;
		while(true) {
			n++;
			r[n] = (byte)b;
			if (n==p) break;
			b = b + xs[++index] + 8;
		}
		// With a high byte of 0, each byte b maps to char (b & 0xff), with no charset decoding.
		// intern lets repeated toString calls share one pooled String.
		return new String(r, 0).intern();	
	}
}
