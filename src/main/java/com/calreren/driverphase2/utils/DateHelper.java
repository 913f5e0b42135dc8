/*
 * Joda-Time and SimpleDateFormat helpers for filter labels, week and month bounds, and wait-time
 * durations. Wait times come in as seconds from WaitTimeItem.Duration or as colon-separated
 * strings. They are turned into milliseconds and formatted as zero-padded HH:mm:ss. The 12-hour
 * and 24-hour converters return their input unchanged when it cannot be parsed.
 */
package com.calreren.driverphase2.utils;

import com.calreren.driverphase2.models.WaitTimeItem;
import com.calreren.driverphase2.models.WaitTimeResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateHelper {

    public static String getFilterRange(DateTime startDate, DateTime endDate){
        String range = "";
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM");

        // Only the month numbers are compared, so matching months in different years also get the
        // short form. For example, days 3 and 9 of March give "March 3 - 9", and March 30 with
        // April 5 gives "March 30 - April 5".
        if(startDate.getMonthOfYear() == endDate.getMonthOfYear()){
            range= fmt.print(startDate) +
                    " "+ startDate.getDayOfMonth() +" - " +
                    endDate.getDayOfMonth();
        }else{
            range=  fmt.print(startDate) +
                    " "+ startDate.getDayOfMonth() +" - " +
                    fmt.print(endDate) +
                    " "+ endDate.getDayOfMonth();
        }

        return range;
    }

    public static String getFilterDate(DateTime date){
        // Joda's YYYY is year of era, which is the calendar year for AD dates; the output is year,
        // month and day joined by hyphens.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYY-MM-dd");
        return fmt.print(date);
    }

    public static String getPrettyDate(DateTime date){
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM dd");
        return fmt.print(date);
    }

    public static DateTime getNextSunday(DateTime currDate){
        DateTime date = null;

        // Joda numbers Monday 1 and Sunday 7. A Sunday input moves to the next Sunday; any other
        // day moves forward to the Sunday of its ISO week. The time of day is kept.
        if(currDate.getDayOfWeek() >= 7){
            date = currDate.plusWeeks(1).withDayOfWeek(7);
        }else{
            date = currDate.withDayOfWeek(7);
        }

        return date;
    }

    public static DateTime getPrevMonday(DateTime currDate){
        DateTime date = null;

        // A Monday input moves back a full week; any other day moves back to the Monday of its ISO
        // week.
        if(currDate.getDayOfWeek() <= 1){
            date = currDate.minusWeeks(1).withDayOfWeek(1);
        }else{
            date = currDate.withDayOfWeek(1);
        }

        return date;
    }

    public static DateTime getFirstDayOfMonth(DateTime currDate){
        // Starts from the current instant in the default zone, copies currDate's year, month and
        // day, then sets day 1 and midnight.
        MutableDateTime date = new MutableDateTime();
        date.setDate(currDate);
        date.setDayOfMonth(1);
        date.setMillisOfDay(0);
        return date.toDateTime();
    }

    public static long getWaitTimeStartMilisec(String elapsedTime){
        long currentTimeMilisec = System.currentTimeMillis();
        long elapsedTimeMilisec = getElapsedMilisec(elapsedTime);
        long waitTimeStartMilisec = currentTimeMilisec - elapsedTimeMilisec;
        return waitTimeStartMilisec;
    }

    /**
     * Expects hours, minutes and seconds separated by colons. For example, "01:02:05" gives
     * 3,600,000 + 120,000 + 5,000 = 3,725,000 ms. Null gives 0; fewer than three parts, or
     * non-numeric parts, throw.
     */
    public static long getElapsedMilisec(String elapsedTime) {
        long dateMilisec = 0;
        if(elapsedTime != null) {
            StringTokenizer tokenizer = new StringTokenizer(elapsedTime, ":");
            List<String> parts = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                parts.add(tokenizer.nextToken());
            }

            int hourInMilli = Integer.parseInt(parts.get(0))*60*60*1000;
            int minInMilli = Integer.parseInt(parts.get(1))*60*1000;
            int secInMilli = Integer.parseInt(parts.get(2))*1000;

            dateMilisec = hourInMilli + minInMilli + secInMilli;
        }

        return dateMilisec;
    }

    public static long getTotalElaspedMilisec(WaitTimeResponse waitTimeResponse) {
        long totalMilisec = 0;

        // Get total milisec from list
        if (waitTimeResponse != null && waitTimeResponse.WaitTimes != null) {
            for (WaitTimeItem waitTime : waitTimeResponse.WaitTimes) {
                // Duration is in seconds; the long literal keeps the product in long arithmetic.
                totalMilisec += waitTime.Duration * 1000L;
            }
        }

        return totalMilisec;
    }

    public static String getTotalElaspedFormat(WaitTimeResponse waitTimeResponse) {
        long totalMilisec = 0;

        // Get total milisec from list
        if (waitTimeResponse != null && waitTimeResponse.WaitTimes != null) {
            for (WaitTimeItem waitTime : waitTimeResponse.WaitTimes) {
                totalMilisec += waitTime.Duration * 1000L;
            }
        }

        // Parse format HH:mm:ss from milisec
        return formatWaitTime(totalMilisec);
    }

    public static String formatWaitTime(long milis) {
        // Splits by subtraction: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, printed as
        // "01:02:05". Hours above 99 print with more digits.
        long hours = (int) (milis / (1000L * 60 * 60));
        long mins = (int) ((milis - (1000L * 60 * 60 * hours)) / (1000L * 60));
        long secs = (int) ((milis - (1000L * 60 * 60 * hours) - (1000L * 60 * mins)) / 1000);

        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }

    public static String format24hTo12h(String time) {
        try {
            // "14:30" becomes "2:30 PM"; on any exception the stack trace is printed and the input
            // is returned unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            Date dt = sdf.parse(time);
            sdf = new SimpleDateFormat("h:mm aa", Locale.US);
            return sdf.format(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String format12hTo24h(String time) {
        // The reverse of format24hTo12h: "2:30 PM" becomes "14:30", and on a parse failure the
        // input is returned.
        String format = "h:mm aa";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
        sdf = new SimpleDateFormat("HH:mm", Locale.US);
        return sdf.format(date);
    }
}
