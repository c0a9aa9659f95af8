/*
 * Formats a server timestamp as a relative "time ago" label built from string resources. It uses
 * seconds under a minute and then whole minutes, hours, days or weeks up to three weeks. Anything
 * older is shown as month-day.
 */
package com.bellafen.app.util;

import android.util.Log;

import com.bellafen.app.BoApplication;
import com.bellafen.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeFormatter {
    private static int MILLIS_PER_SECOND = 1000;
    private static int MILLIS_PER_MINUTE = 60 * 1000;
    private static int MILLIS_PER_HOUR = 60 * 60 * 1000;
    private static int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    public static String formatTimeAgo(String data) throws ParseException {
        Log.i("data",data);
        String timeText="";
        // The text is read as GMT. parse stops after the seconds field, so any fractional seconds
        // or zone suffix that follows is ignored, while malformed input throws ParseException.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dt2 = sdf.parse(data);
        long lTime = dt2.getTime();

        long now = System.currentTimeMillis();
        long diff = now - lTime;
        // A timestamp in the future gives a negative diff, which fails every range check and falls
        // through to the month-day branch.
        if (0 <= diff && diff < MILLIS_PER_MINUTE){
            timeText = BoApplication.getInstance().getResources().getString(R.string.sec_ago);
        }else if (MILLIS_PER_MINUTE <= diff && diff < MILLIS_PER_HOUR) {
            // Integer division truncates, so a diff of 150,000 ms gives 2 followed by the min_age
            // text; the hour, day and week branches truncate the same way.
            int min = (int) (diff / MILLIS_PER_MINUTE);
            timeText = min + BoApplication.getInstance().getResources().getString(R.string.min_age);
        } else if (MILLIS_PER_HOUR <= diff && diff < MILLIS_PER_DAY) {
            int hour = (int) (diff / MILLIS_PER_HOUR);
            timeText = hour + BoApplication.getInstance().getResources().getString(R.string.hour_ago);
        } else if (MILLIS_PER_DAY <= diff && diff < MILLIS_PER_DAY * 7) {
            int day = (int) (diff / MILLIS_PER_DAY);
            timeText = day + BoApplication.getInstance().getResources().getString(R.string.day_ago);
        } else if (MILLIS_PER_DAY * 7 <= diff && diff < MILLIS_PER_DAY * 21) {
            int week = (int) (diff / (MILLIS_PER_DAY * 7));
            timeText = week + BoApplication.getInstance().getResources().getString(R.string.week_ago);
        } else {
            // At 21 days or more, the date is printed in the device's own time zone rather than in
            // GMT.
            SimpleDateFormat sdf_1=new SimpleDateFormat("MM-dd");
            sdf_1.setTimeZone(TimeZone.getDefault());
            Date dt=new Date(lTime);
            timeText=sdf_1.format(dt);
        }
        return timeText;
    }
}
