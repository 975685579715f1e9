package com.elrario.sdk.parser;

import java.io.Serializable;

/**
 * AdMatch.java
 * 
 *         Matching result class for ad.
 * 
 */
public class AdMatch implements IMatchResult, Serializable  {//NOSONAR

	/**
	 * Keep this value fixed; changing it makes instances serialized under the old value fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -4767286195671271759L;
	
	/**
	 * Read only by decode. Each call walks a run of consecutive entries as running differences, so
	 * editing or reordering one entry changes every label built from that run.
	 */
	private static final byte[] encodedData = { 63, -22, 15, -50, -18, 79, -9, -12, -53, -18, 78, -1, -15, -17, -46, -18, 67, -14, -5, -5, -44, -18, 77, -4, -25, -5, -8, 13, -21, -4, 2, -3, 1, -66,
	   -18, 61, -8, 13, -21, -4, 2, -3, 1, -66, -18, 67, -14, -5, 11, -22, -44, 29, -29, 14, 13, -23, -1, -78, 53, 1, 10, -23, 7, -16,
	   -45, -18, 74, -7, -2, -5, -21, 7, -59 };

	/**
     * Brand name
     */
    private String brand;

    /**
     * Poster link.
     */
    private String poster;

    /**
     * Link to ad landing page
     */
    private String url;

    /**
     * Category
     */
    private String category;

    /**
     * IAB category (code)
     */
    private String iabc;

    /**
     * IAB subcategory (code)
     */
    private String iabsc;

    /**
     * Type of the match.
     */
    private EMatchType type;

    /**
     * Returns the brand name.
     * 
     * @return The brand name.
     */
    public String getBrand() {
        return brand;
    }

    /**
     * Returns the poster URL.
     * 
     * @return The poster URL.
     */
    public String getPoster() {
        return poster;
    }

    /**
     * Returns the URL (link).
     * 
     * @return The link address.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the category.
     * 
     * @return The category.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Returns the IAB category.
     * 
     * @return The IAB category
     */
    public String getIabc() {
        return iabc;
    }

    /**
     * Returns the IAB sub-category.
     * 
     * @return The IAB sub-category
     */
    public String getIabsc() {
        return iabsc;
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
     * Returns text-representation of the object.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each decode call yields a fixed label placed between field values. The arguments are
        // read from the table, so they only stay valid while the table is unchanged. Null fields
        // are appended as "null".
        builder.append(decode(encodedData[32]-1, -encodedData[31], encodedData[53]))
        		.append(brand)
        		.append(decode(encodedData[62]-1, encodedData[32]-1, encodedData[32]-1))
        		.append(poster)
        		.append(decode(-encodedData[6], encodedData[32]-1, encodedData[35]))
        		.append(url)
        		.append(decode(-encodedData[23], -encodedData[23]-4, -encodedData[23]-4|0x1f))
        		.append(category)
        		.append(decode(encodedData[32], encodedData[32]-1, -encodedData[20]))
        		.append(decode(-encodedData[26], encodedData[32]-1, -encodedData[3]))
        		.append(iabc)
        		.append(decode(encodedData[62], encodedData[32]-1, -encodedData[28]))
        		.append(iabsc)
        		.append(decode(-encodedData[26], encodedData[32]-1, encodedData[32]-1|0x38))
        		.append(type)
        		.append(decode(encodedData[53], encodedData[62], -encodedData[28]));
        return builder.toString();
    }

    /**
     * Sets the brand name.
     * 
     * @param brand The brand name
     */
    protected void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Sets the poster.
     * 
     * @param poster The URL
     */
    protected void setPoster(String poster) {
        this.poster = poster;
    }

    /**
     * Sets the URL.
     * 
     * @param url The link address
     */
    protected void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the category.
     * 
     * @param category The category
     */
    protected void setCategory(String category) {
        this.category = category;
    }

    /**
     * Sets the IAB category ID.
     * 
     * @param iabc The IAB category ID
     */
    protected void setIabc(String iabc) {
        this.iabc = iabc;
    }

    /**
     * Sets the IAB sub-category ID.
     * 
     * @param iabsc The IAB sub-category ID
     */
    protected void setIabsc(String iabsc) {
        this.iabsc = iabsc;
    }
    
    /**
     * Sets the type of the match.
     * 
     * @param type The type of the match.
     */
    protected void setType(EMatchType type) {
        this.type = type;
    }

	/**
	 * Builds a string from the encoded table.
	 */
	private static String decode(int i, int j, int k){
		// Builds a label of 15 - i bytes. The first byte comes from j, and each later byte adds
		// the next table entry plus 6.
		int n=0;
		// i must be at most 14. Above 15 the array size is negative, and at 15 the first write to
		// r[0] throws.
		int length = 15-i;
		byte[] xs = encodedData;
		byte[] r = new byte[length];
		// p is pre-incremented, so entries 65 - k through 63 - k + length are read. All of them
		// must lie inside the table.
		int p = 64-k;
		// Start value example: j = 2 gives a first byte of 58, and a next entry of -3 gives 61.
		int q = 44+7*j;
		while(true) {
			// The cast keeps the low 8 bits, so a running sum that leaves the byte range wraps
			// instead of failing.
			r[n++] = (byte)q;
			if (n==length) break;
			q += xs[++p]+6;
		}
		// With a high byte of 0, each byte b becomes char (b & 0xff), with no charset decoding.
		// intern makes repeated calls share one pooled String.
		return new String(r, 0).intern();
	}
}
