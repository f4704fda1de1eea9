/*
 * Formats durations given in microseconds, milliseconds or seconds as MM:SS, or as HH:MM:SS once
 * at least one hour is reached; microsecond and millisecond inputs are truncated to whole seconds
 * first.
 */
package app.util;

import java.util.Locale;

public class VideoDurationUtils {
    public static String getVideoDurationInUs(long duration){
        return getVideoDurationInSec(duration / 1_000L / 1_000L);
    }

    public static String getVideoDurationInMs(long duration){
        return getVideoDurationInSec(duration / 1_000L);
    }

    public static String getVideoDurationInSec(long second) {
        if(second < 0){
            return "00:00";
        }
        StringBuffer sb = new StringBuffer();

        long temp = second / 60;
        // Hours are taken modulo 60; for example, 3725 seconds gives temp 62, hour 1, minute 2 and
        // sec 5, shown as 01:02:05.
        long hour = (temp / 60) % 60;
        long minute = temp % 60;
        long sec = second % 60;

        if (hour > 0) {
            sb.append(String.format(Locale.getDefault(), "%1$02d", hour)).append(":");
            sb.append(String.format(Locale.getDefault(), "%1$02d", minute)).append(":");
            sb.append(String.format(Locale.getDefault(), "%1$02d", sec));
        }else{
            sb.append(String.format(Locale.getDefault(), "%1$02d", minute)).append(":");
            sb.append(String.format(Locale.getDefault(), "%1$02d", sec));
        }
        return sb.toString();
    }
}
