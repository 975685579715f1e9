/*
 * String codes for gender: two single letters, an empty code, and two full words.
 */
package fm.soundtracker.data;

public class Gender {
	
    public static final String M = "M";
    public static final String F = "F";
    public static final String E = "";
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";
}
