/*
 * Mutable holder grouping profile fields and an image into one object, with no behaviour.
 */
package fm.soundtracker.data;

import android.graphics.Bitmap;

public class UpdateData {
    public String password;
    public String mood;
    public String lastName;
    public String firstName;
    public String email;
    public String gender;
    public Bitmap image;

}
