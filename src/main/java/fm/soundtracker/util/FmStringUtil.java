package fm.soundtracker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.format.DateUtils;

import fm.soundtracker.R;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public final class FmStringUtil {

    private static final long SEC_MILLIS = 1000;
    private static final long MIN_MILLIS = 60 * SEC_MILLIS;
    private static final long HOUR_MILLIS = 60 * MIN_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;


    private static Typeface mArialBold;
    private static SimpleDateFormat sMinutesFormat = new SimpleDateFormat("mm:ss");

    static {
        sMinutesFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private FmStringUtil() {
    }


    public static Typeface getTypafaceArialBold(Context ctx) {
        if (mArialBold == null) {
            mArialBold = Typeface.createFromAsset(ctx.getAssets(), "ArialBold.ttf");
        }
        return mArialBold;
    }

    public static String intToMinSec(int msec) {
        return sMinutesFormat.format(new Date(msec));
    }

    public static final long getElapsedTimeInMs(String fromDate) {
        long milliseconds = 0;
        if (fromDate != null) {
            String dates = fromDate.trim();
            if (dates.length() != 0) {
                boolean isLocal = false;
                if (dates.endsWith("@"))
                    isLocal = true;

                dates = dates.substring(0, 10) + " " + dates.substring(11, 19);
                String[] parts = dates.split(" ");
                if (parts.length == 2) {
                    String[] dparts = parts[0].split("-");
                    if (dparts.length == 3) {
                        String[] tparts = parts[1].split(":");
                        if (tparts.length == 3) {
                            milliseconds = getElapsedTime(dparts, tparts, isLocal);
                        }
                    }
                }
            }
        }
        return milliseconds;
    }

    public static final String getElapsedTimeInHours(String fromDate, Resources res) {
        if (fromDate == null)
            return "";

        String dates = fromDate.trim();
        if (dates.length() == 0)
            return "";

        boolean isLocal = false;
        if (dates.endsWith("@"))
            isLocal = true;

        dates = dates.substring(0, 10) + " " + dates.substring(11, 19);
        String[] parts = dates.split(" ");
        if (parts.length != 2)
            return "";

        String[] dparts = parts[0].split("-");
        if (dparts.length != 3)
            return "";

        String[] tparts = parts[1].split(":");
        if (tparts.length != 3)
            return "";


        long milliseconds = getElapsedTime(dparts, tparts, isLocal);
        return shortTime(milliseconds, res);
    }

    private static String shortTime(final long time, final Resources res) {
        String ret;
        if (time >= DAY_MILLIS) {
            ret = res.getString(R.string.days_ago, (int) (time / DAY_MILLIS));

        } else {

            long tm = (time < 0) ? 0 : time;
            if (tm < MIN_MILLIS) {

                int count = (int) (tm / SEC_MILLIS);
                if (count == 0) {
                    ret = res.getString(R.string.now);

                } else if (count == 1) {
                    ret = res.getString(R.string.second_ago);

                } else {
                    ret = res.getString(R.string.seconds_ago, count);
                }

            } else if (tm < HOUR_MILLIS) {

                int count = (int) (tm / MIN_MILLIS);
                if (count == 1) {
                    ret = res.getString(R.string.minute_ago);

                } else {
                    ret = res.getString(R.string.minutes_ago, count);
                }

            } else {

                int count = (int) (tm / HOUR_MILLIS);
                if (count == 1) {
                    ret = res.getString(R.string.hour_ago);

                } else {
                    ret = res.getString(R.string.hours_ago, count);
                }
            }
        }
        return ret;
    }

    public static long getElapsedTime(String[] dparts, String[] tparts,
                                      boolean isLocal) {
        Calendar now = Calendar.getInstance();
        long time = now.getTimeInMillis();

        Calendar c = initDate(dparts, tparts);

        long milliseconds;
        if (isLocal) {
            milliseconds = c.getTime().getTime() + 0 + c.get(Calendar.DST_OFFSET);
        } else {
            milliseconds = c.getTime().getTime() + c.getTimeZone().getRawOffset() + c.get(Calendar.DST_OFFSET);
        }
        return (time - milliseconds);
    }

    private static Calendar initDate(String[] dparts, String[] tparts) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(dparts[0]));
        c.set(Calendar.MONTH, Integer.parseInt(dparts[1]) - 1);
        c.set(Calendar.DATE, Integer.parseInt(dparts[2]));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tparts[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(tparts[1]));
        c.set(Calendar.SECOND, Integer.parseInt(tparts[2]));
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date getDateFromTimestamp(String timestamp) throws Exception {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("Zulu"));
        date = df.parse(timestamp);
        return date;
    }


    public static int getDaysFromTodayToTimestamp(String timeStamp) {
        int days = 0;
        long timeToDate = 0;
        try {
            Date date = getDateFromTimestamp(timeStamp);
            long todayMillis = System.currentTimeMillis();
            timeToDate = date.getTime() - todayMillis;
            days = (int) (timeToDate / DAY_MILLIS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;

    }

    public static String getReadableTimeFromTimestamp(Context context, String timeStamp) {
        String timeString = "";

        try {
            Date date = getDateFromTimestamp(timeStamp);
            timeString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeString;
    }

    public static String getReadableDateFromTimestamp(Context context, String timeStamp) {
        String timeString = "";

        try {
            Date date = getDateFromTimestamp(timeStamp);
            timeString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeString;
    }

    public static String getReadableShortDateFromTimestamp(Context context, String timeStamp) {
        String timeString = "";

        try {
            Date date = getDateFromTimestamp(timeStamp);
            timeString = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_SHOW_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeString;
    }

    public static String getReadableDateTimeFromTimestamp(Context context, String timeStamp) {
        String dateTimeString = "";
        dateTimeString = getReadableDateFromTimestamp(context, timeStamp) + " " + getReadableTimeFromTimestamp(context, timeStamp);
        return dateTimeString;
    }

    public static long getTimeinMilliseconds(String time) {
        long timeInMillis = 0;
        try {
            String[] tparts = time.split(":");
            int minToSec = Integer.parseInt(tparts[0]) * 60;
            int sec = Integer.parseInt(tparts[1]);
            timeInMillis = (minToSec + sec) * 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeInMillis;
    }

    public static String zeroPad(int n, int len) {
        String result = "" + n;
        for (int i = len - result.length(); i > 0; i--)
            result = "0" + result;
        return result;
    }

    // generates a random e-mail address
    public static String generateMail() {
        StringBuffer buffer = new StringBuffer();
        Random random = new Random();
        Double f = random.nextDouble();
        buffer.append(f.toString().substring(2, 12));
        buffer.append("@generated-mail.example");

        return buffer.toString();
    }

    // generates a random numeric password
    public static String generatePassword() {
        StringBuffer buffer = new StringBuffer();
        Random random = new SecureRandom();
        Double f = random.nextDouble();
        buffer.append(f.toString().substring(2, 12));

        return buffer.toString();
    }

}
