/*
 * Reads email addresses from the phone's contacts through the content resolver and returns at most
 * a requested number of them. Rows with null or near-empty addresses are skipped, and a null
 * cursor or empty result yields an empty list rather than null.
 */
package fm.soundtracker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;

/**
 * This class provides methods for getting contacts info from an Android mobile phone.
 */
public final class ContactsUtil {
   
   /**
    * maxCount -1 means no limit; 0 or any other negative value returns an empty list because the
    * loop condition fails on its first check.
    */
   public static ArrayList<String> getAvailableEmailList(Context context, int maxCount) {
      ArrayList<String> emailList = null;
      ContentResolver cr = context.getContentResolver();
      // The cursor may be null; then getCount throws, the NullPointerException is caught and an
      // empty list is returned, and close in finally throws again and is ignored.
      Cursor cursor = cr.query(Email.CONTENT_URI, new String[] {Email._ID, Email.DATA, Email.DATA4}, null, null, null);
      
      try {
         if (cursor.getCount() > 0) {
            // 50 is only an initial capacity; the list grows past it when maxCount allows.
            emailList = new ArrayList<String>(50);
            
            if (maxCount == -1) {
               maxCount = Integer.MAX_VALUE;
            }
            
            // the cursor starts before the first row, so moveToNext() visits every row
            while (cursor.moveToNext() && maxCount > 0) {
               String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
               // Addresses whose trimmed length is 1 or less are skipped, e.g. " a " trims to "a"
               // and is dropped; accepted ones are stored untrimmed and only they count against
               // maxCount.
               if (email != null && email.trim().length() > 1) {
                  emailList.add(email);
                  maxCount--;
               }
            }
         } else {
            emailList = new ArrayList<String>();
         }
      } catch (NullPointerException e) {
         e.printStackTrace();
         emailList = new ArrayList<String>();
      } finally {
         try {
            cursor.close();
         } catch (NullPointerException e){
            // ignore
         }
      }
      
      return emailList;
   }
   
   private ContactsUtil() {
      // prevents instantiation
   }
}
