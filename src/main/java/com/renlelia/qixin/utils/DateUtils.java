/*
 * Formats, parses and shifts dates for display and for building query time windows. String inputs
 * are read with shared static SimpleDateFormat instances in the device time zone, mostly
 * "yyyy/MM/dd HH:mm:ss" (optionally with a ":SSS" tail) or "yyyy-MM-dd HH:mm". Output is either a
 * short friendly label built by getFriendlyFormatTimeByDate or a [start, end] pair of Dates. The
 * window builders combine getDateBefore, getMinuteAfter and getDateAfter with
 * PrefUtils.getTimeOffset, and use isSecondTime to pick the parser for a last-seen timestamp.
 * getUTCDateString turns such a timestamp into an ISO-style UTC string.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

    private static final String TAG = DateUtils.class.getSimpleName();
    
    /**
     * These formatters are static and shared by every caller; SimpleDateFormat keeps mutable state
     * while parsing and formatting, so calls from several threads at once need outside
     * synchronization.
     */
    private static DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Minute-precision form, e.g. "2014-01-10 03:23"; the friendly-label code cuts this string at
     * its first "-" and then its first " " to drop the year and then the date.
     */
    private static DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);  
    private static DateFormat dateFormat3 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    
    /**
     * 日期格式: yyyy/MM/dd HH:mm:ss:SSS
     */
    private static DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
    
    /**
     * 日期格式: yyyy/MM/dd HH:mm:ss
     */
    private static DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Marker word the friendly formatters put into their output; getFriendlyTimeStampByDate and
     * getFriendlyTimeStringByDate look for it and swap in the localized R.string.yesterday_text.
     */
    public static final String YESTERDAY = "yesterday";

    public static String getCurDateString() {
        return dateFormat1.format(new Date());
    }

    public static String getDateString(Date date) {
        return dateFormat1.format(date);
    }

    /**
     * Tries "yyyy-MM-dd HH:mm" first, then "yyyy/MM/dd HH:mm:ss"; DateFormat.parse reads from the
     * start and ignores trailing text, so "2014-01-10 03:23:45" parses on the first try with its
     * seconds dropped; if neither parses, d stays null and the Date overload returns "".
     */
    public static String getFriendlyFormatTimeByDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }

        Date d = null;
        try {
            d = dateFormat2.parse(date);
        } catch (ParseException pe) {
            try {
                d = dateFormat1.parse(date);
            } catch (ParseException pe2) {
                // unable to parse
            }
        }
        return getFriendlyFormatTimeByDate(d);
    }

    /**
     * Builds a label relative to now: the same day gives "HH:mm", the previous calendar day gives
     * "yesterday HH:mm", other dates this year give "MM-dd HH:mm", and anything else keeps
     * "yyyy-MM-dd HH:mm". Dates later than now fall into the same cases by field comparison, e.g.
     * a later month this year gives "MM-dd HH:mm".
     */
    public static String getFriendlyFormatTimeByDate(Date date) {
        if (date == null) {
            return "";
        }

        String time = dateFormat2.format(date);
        Calendar durationCal = Calendar.getInstance();
        durationCal.setTime(date);
        Calendar nowCal = Calendar.getInstance();
        int nowYear = nowCal.get(Calendar.YEAR);
        int durationYear = durationCal.get(Calendar.YEAR);

        if (nowYear == durationYear) {
            // Same year: drops "yyyy-", so "2014-01-10 03:23" becomes "01-10 03:23".
            time = time.substring(time.indexOf("-") + 1);
            int nowMonth = nowCal.get(Calendar.MONTH);
            int durationMonth = durationCal.get(Calendar.MONTH);
            if (nowMonth == durationMonth) {
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                if (nowDay == durationDay) {
                    // Same day: only "03:23" is kept.
                    time = time.substring(time.indexOf(" ") + 1);
                } else if ((nowDay - 1) == durationDay) {
                    // The substring starts at the space, so it keeps the leading space, giving
                    // "yesterday 03:23".
                    time = YESTERDAY + time.substring(time.indexOf(" "));
                }
            } else if ((nowMonth - 1) == durationMonth) {
                // Month boundary: the date counts as yesterday only when today is the 1st and the
                // date is the last day of its month, e.g. now March 1 and the date Feb 28 in a
                // non-leap year, where getActualMaximum gives 28.
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                int actualMax = durationCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (nowDay == 1 && durationDay == actualMax) {
                    time = YESTERDAY + time.substring(time.indexOf(" "));
                }
            }
        } else if ((nowYear - 1) == durationYear) {
            // Year boundary: only Dec 31 to Jan 1 counts as yesterday. Here time still holds the
            // full "yyyy-MM-dd HH:mm", and the yesterday form replaces year and date together, so
            // "2013-12-31 23:10" becomes "yesterday 23:10".
            int nowMonth = nowCal.get(Calendar.MONTH);
            int maxMonth = durationCal.get(Calendar.MONTH);
            if (maxMonth == Calendar.DECEMBER && nowMonth == Calendar.JANUARY) {
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                int actualMax = durationCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (nowDay == 1 && durationDay == actualMax) {
                    time = YESTERDAY + time.substring(time.indexOf(" "));
                }
            }
        }
        return time;
    }
    
    /**
     * Uses the same parse fallbacks and day cases as getFriendlyFormatTimeByDate, but gives
     * shorter labels: today gives "HH:mm", yesterday gives the bare word "yesterday", and every
     * other date loses its time part.
     */
    public static String getNewFriendlyFormatTimeByDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }

        Date d = null;
        try {
            d = dateFormat2.parse(date);
        } catch (ParseException pe) {
            try {
                d = dateFormat1.parse(date);
            } catch (ParseException pe2) {
                // unable to parse
            }
        }
        
        if (null == d) {
            return "";
        }
        
        String time = dateFormat2.format(d);
        Calendar durationCal = Calendar.getInstance();
        durationCal.setTime(d);
        Calendar nowCal = Calendar.getInstance();
        int nowYear = nowCal.get(Calendar.YEAR);
        int durationYear = durationCal.get(Calendar.YEAR);

        if (nowYear == durationYear) {
            time = time.substring(time.indexOf("-") + 1);
            int nowMonth = nowCal.get(Calendar.MONTH);
            int durationMonth = durationCal.get(Calendar.MONTH);
            if (nowMonth == durationMonth) {
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                if (nowDay == durationDay) {
                    return time.substring(time.indexOf(" ") + 1);
                } else if ((nowDay - 1) == durationDay) {
                    return YESTERDAY;
                }
            } else if ((nowMonth - 1) == durationMonth) {
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                int actualMax = durationCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (nowDay == 1 && durationDay == actualMax) {
                    return YESTERDAY;
                }
            }
        } else if ((nowYear - 1) == durationYear) {
            int nowMonth = nowCal.get(Calendar.MONTH);
            int maxMonth = durationCal.get(Calendar.MONTH);
            if (maxMonth == Calendar.DECEMBER && nowMonth == Calendar.JANUARY) {
                int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
                int durationDay = durationCal.get(Calendar.DAY_OF_MONTH);
                int actualMax = durationCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (nowDay == 1 && durationDay == actualMax) {
                    return YESTERDAY;
                }
            }
        }
       
        // Drops the " HH:mm" tail: "01-08 09:15" becomes "01-08", and a date in another year, e.g.
        // "2013-05-04 09:15", becomes "2013-05-04".
        return time.substring(0, time.lastIndexOf(" "));
    }

    public static String getFriendlyTimeStampByDate(Context context, Date date) {
        // Keeps the time and only localizes the marker word, so "yesterday 03:23" becomes the
        // R.string.yesterday_text value followed by " 03:23"; a null date yields "" through
        // getFriendlyFormatTimeByDate.
        String time = getFriendlyFormatTimeByDate(date);
        time = time.replace(YESTERDAY, context.getResources().getString(R.string.yesterday_text));

        return time;
    }

    public static String getFriendlyTimeStringByDate(Context context, Date date) {
        if (date == null) {
            return "";
        }

        // Reduces the label to a date part: yesterday becomes the localized word alone, "01-08
        // 09:15" becomes "01-08" (the text before the first space), and a same-day result such as
        // "03:23" has no space and so yields "".
        String time = getFriendlyFormatTimeByDate(date);
        if (time.contains(YESTERDAY)) {
            time = context.getResources().getString(R.string.yesterday_text);
        } else if (time.contains(" ")) {
            time = time.split(" ")[0];
        } else {
            time = "";
        }

        return time;
    }

    /**
     * string -> date
     */
    public static Date parseEnglishDateToRawDate(String date) {
        // Accepts only the "yyyy/MM/dd HH:mm:ss" form, ignoring any trailing text; empty input or
        // a parse failure returns null, so callers must check.
        Date result = null;
        if (!TextUtils.isEmpty(date)) {
            try {
                result = dateFormat1.parse(date);
            } catch (ParseException pe) {
                // unable to parse
            }
        }

        return result;
    }

    /**
     * compare days difference
     * 
     * @param DATE1
     * @param DATE2
     */
    public static int compareDate(Date DATE1, Date DATE2) {
        // Counts whole days since the epoch by integer division of milliseconds by 86,400,000, so
        // day boundaries fall at midnight UTC, not at local midnight. E.g. 86,399,999 ms is day 0
        // and 86,400,000 ms is day 1, so two instants 1 ms apart differ by 1.
        long date1 = DATE1.getTime() / (24 * 60 * 60 * 1000);
        long date2 = DATE2.getTime() / (24 * 60 * 60 * 1000);
        // Positive when DATE2 falls on a later epoch day than DATE1; the long difference is cast
        // to int.
        int diffe = (int) (date2 - date1);
        return diffe;
    }

    public static boolean isTheSameDay(Date DATE1, Date DATE2) {
        int diff = compareDate(DATE1, DATE2);
        // The absolute difference is below 1 only when it is 0, that is, when both dates share one
        // UTC day as counted by compareDate.
        return Math.abs(diff) < 1;
    }

    /**
     * get a date, which is before the specified date "d"
     * 
     * @param d
     * @param day
     */
    public static Date getDateBefore(Date d, int day) {
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        // The default Calendar is lenient, so a DATE value out of range rolls into earlier months:
        // March 2 minus 3 sets DATE to -1, which normalizes to Feb 27 in a non-leap year. The time
        // of day is kept, and a negative day moves forward instead.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
        return now.getTime();
    }

    /**
     * get a date, which is after the specified date "d"
     * 
     * @param d
     * @param day
     */
    public static Date getDateAfter(Date d, int day) {
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        // Rolls forward the same lenient way, e.g. Jan 30 plus 3 gives Feb 2.
        now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
        return now.getTime();
    }

    /**
     * get a date, which is before the specified date and "minute"
     * 
     * @param d
     * @param minute
     */
    public static Date getMinuteBefore(Date d, int minute) {
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        // MINUTE is normalized the same way: 10:02 minus 5 sets MINUTE to -3 and yields 9:57.
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - minute);
        return now.getTime();
    }

    /**
     * get a date, which is after the specified date and "minute"
     * 
     * @param d
     * @param minute
     */
    public static Date getMinuteAfter(Date d, int minute) {
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) + minute);
        return now.getTime();
    }

    /**
     * get a date, which is before the specified date and "s"
     * 
     * @param date
     * @param second
     */
    public static Date getSecondBefore(Date date, int second) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // Uses add instead of set, which carries into minutes and larger fields directly.
        now.add(Calendar.SECOND, -second);
        return now.getTime();
    }

    /**
     * Picks one of four layouts with getDateFormat and returns epoch milliseconds; null input
     * returns 0, while an unrecognized layout or a parse failure returns 240,000 (4 × 60 × 1000).
     */
    public static long dateTime2Millisecond(String dateTime) {
        long millionSeconds = 0;
        if (dateTime != null) {
            SimpleDateFormat sdf = getDateFormat(dateTime);
            if (sdf != null) {
                try {
                    millionSeconds = sdf.parse(dateTime).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    millionSeconds = 4 * 60 * 1000;
                }
            } else {
                millionSeconds = 4 * 60 * 1000;
            }
        }
        return millionSeconds;
    }

    public static String dateTime2Millisecond2(String dateTime) {
        StringBuilder sb = new StringBuilder();
        // Needs at least 14 characters or substring throws. Keeps characters 0–7 as yyyyMMdd,
        // skips 8–9, takes 10–11 as the hour and 12–13 as the minute, and appends "0" for the
        // seconds, so "20140110XX0323" becomes "2014011003230". The result is the epoch time as a
        // decimal string, or "240000" when parsing fails.
        sb.append(dateTime.substring(0, 8));
        sb.append(dateTime.substring(10, 12));
        sb.append(dateTime.substring(12, 14));
        sb.append("0");
        dateTime = sb.toString();

        long millionSeconds = 0;
        if (TextUtils.isEmpty(dateTime)) {
            return String.valueOf(millionSeconds);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            millionSeconds = sdf.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            millionSeconds = 4 * 60 * 1000;
        }

        return String.valueOf(millionSeconds);
    }

    public static long dateTime2Millisecond3(String dateTime) {
        long millionSeconds = 0;
        if (dateTime != null) {
            // Expects "yyyy-MM-dd HH:mm:ss": the date is split on "-", the time on ":", and the
            // parts are rejoined as yyyyMMddHHmmss, so "2014-01-10 03:23:23" becomes
            // "20140110032323". Input without a space or with too few parts throws
            // ArrayIndexOutOfBoundsException; a parse failure returns 240,000.
            String[] String1 = dateTime.split(" ");
            String[] date = String1[0].split("-");
            String[] time = String1[1].split(":");
            StringBuilder sb = new StringBuilder();
            sb.append(date[0]).append(date[1]).append(date[2]).append(time[0]).append(time[1])
                    .append(time[2]);

            String timeStamp = sb.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                millionSeconds = sdf.parse(timeStamp).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                millionSeconds = 4 * 60 * 1000;
            }
        }
        return millionSeconds;
    }

    public static boolean isSecondTime(String timeStamp) {
        // True only when the whole string is "yyyy/MM/dd HH:mm:ss" with whitespace between date
        // and time; a trailing ":SSS" makes it false, and the window builders use that to choose
        // the millisecond parser.
        Pattern p = Pattern.compile("[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher m = p.matcher(timeStamp);
        return m.matches();
    }

    public static boolean isSecondTime2(String timeStamp) {
        // Same whole-string test for the dash-separated form "yyyy-MM-dd HH:mm:ss".
        Pattern p = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher m = p.matcher(timeStamp);
        return m.matches();
    }

    public static SimpleDateFormat getDateFormat(String timeStamp) {
        // Each pattern must match the whole string, so the four cases exclude one another.
        // Milliseconds are expected after a colon, as in "2014/01/10 03:23:23:667". When nothing
        // matches, the method returns null, and the formatters it returns use the default locale,
        // unlike the static ones.
        Pattern p = Pattern.compile("[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher m = p.matcher(timeStamp);

        Pattern p1 = Pattern.compile("[0-9]{4}\\/[0-9]{2}\\/[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{3}");
        Matcher m1 = p1.matcher(timeStamp);

        Pattern p2 = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}");
        Matcher m2 = p2.matcher(timeStamp);

        Pattern p3 = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\s+[0-9]{2}:[0-9]{2}:[0-9]{2}:[0-9]{3}");
        Matcher m3 = p3.matcher(timeStamp);

        SimpleDateFormat sdf = null;
        if (m.matches()) {
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        } else if (m1.matches()) {
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        } else if (m2.matches()) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else if (m3.matches()) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        }
        return sdf;
    }

    public static String getWeekOfDate(Context context, Date dt) {
        String[] weekDays = context.getResources().getStringArray(R.array.week_string);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so w is 0–6, and R.array.week_string
        // must list seven names starting with Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }
    
    public static String getAMPM(Context context, Date dt) {
        String time = null;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(dt);
        // Chooses R.string.am or R.string.pm from Calendar.AM_PM and passes it, with the "HH:mm"
        // time, to the R.string.am_pm_string format, which must take two string arguments in that
        // order. The time stays in 24-hour form, so 15:05 is shown as "15:05" with the PM label.
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            time = String.format(context.getResources().getString(R.string.am_pm_string),
                    context.getResources().getString(R.string.am),
                    dateFormat3.format(dt));
        } else {
            time = String.format(context.getResources().getString(R.string.am_pm_string),
                    context.getResources().getString(R.string.pm),
                    dateFormat3.format(dt));
        }
        
        return time;
    }

    public static List<Date> getArchiveMsgDates(Context context, String lastMsgTimeStamp, int type) {

        List<Date> result = new ArrayList<Date>();
        Date startDate = null;
        Date endDate = null;

        // Returns [start, end] for an archive query. Types 5, 2 and 1 look back 30, 7 and 3650
        // days, and any other type with no last timestamp looks back 3 days; in these cases both
        // ends are shifted by PrefUtils.getTimeOffset and the end gets five extra minutes.
        // Otherwise the window starts at the parsed lastMsgTimeStamp, with no offset added, and
        // ends three days after the shifted now.
        if (type == 5) {
            Date d = DateUtils.getDateBefore(new Date(), 30);

            startDate = new Date(d.getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else if (type == 2) {
            Date d = DateUtils.getDateBefore(new Date(), 7);

            startDate = new Date(d.getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else if (type == 1) {
            Date d = DateUtils.getDateBefore(new Date(), 3650);

            startDate = new Date(d.getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else if (TextUtils.isEmpty(lastMsgTimeStamp)) {
            Date d = DateUtils.getDateBefore(new Date(), 3);

            startDate = new Date(d.getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime()
                    + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else {
            try {
                // A string that is not exactly seconds-precision is parsed as "yyyy/MM/dd
                // HH:mm:ss:SSS"; if that fails too, startDate stays null and the first slot of the
                // list holds null.
                if (DateUtils.isSecondTime(lastMsgTimeStamp)) {
                    startDate = mSecondFormat.parse(lastMsgTimeStamp);
                } else {
                    startDate = mMilliSecondFormat.parse(lastMsgTimeStamp);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getDateAfter(endDate, 3);
        }

        result.add(startDate);
        result.add(endDate);
        return result;
    }

    public static List<Date> getNoticationMsgDates(Context context, String lastMsgTimeStamp) {
        List<Date> result = new ArrayList<Date>();
        
        Date startDate = null;
        Date endDate = null;

        // Same window shape as the archive default: with no timestamp, 30 days back to five
        // minutes past the shifted now; otherwise from the parsed timestamp to the shifted now,
        // with no extra minutes.
        if (TextUtils.isEmpty(lastMsgTimeStamp)) {
            Date d = DateUtils.getDateBefore(new Date(), 30);
            startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else {
            try {
                if (DateUtils.isSecondTime(lastMsgTimeStamp)) {
                    startDate = mSecondFormat.parse(lastMsgTimeStamp);
                } else {
                    startDate = mMilliSecondFormat.parse(lastMsgTimeStamp);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
        }
        
        result.add(startDate);
        result.add(endDate);
        
        return result;
    }

    public static List<Date> getChangedVCardsDates(Context context, String lastTimeStamp) {
        List<Date> result = new ArrayList<Date>();
        
        Date startDate = null;
        Date endDate = null;

        // Follows the same rules as getNoticationMsgDates, applied to lastTimeStamp, including a
        // null start when that timestamp does not parse.
        if (TextUtils.isEmpty(lastTimeStamp)) {
            Date d = DateUtils.getDateBefore(new Date(), 30);
            startDate = new Date(d.getTime() + PrefUtils.getTimeOffset(context));
            endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
            endDate = DateUtils.getMinuteAfter(endDate, 5);
        } else {
            try {
                if (DateUtils.isSecondTime(lastTimeStamp)) {
                    startDate = mSecondFormat.parse(lastTimeStamp);
                } else {
                    startDate = mMilliSecondFormat.parse(lastTimeStamp);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            endDate = new Date(new Date().getTime() + PrefUtils.getTimeOffset(context));
        }
        
        result.add(startDate);
        result.add(endDate);
        
        return result;
    }

    /**
     * 获取UTC格式的时间，例如：2014-01-10T03:23:23.667Z
     * 
     * @param lastTimeStamp
     */
    public static String getUTCDateString(Context context, String lastTimeStamp) {
        // Empty input returns ""; so does a timestamp that is not in "yyyy/MM/dd HH:mm:ss:SSS"
        // form.
        if (TextUtils.isEmpty(lastTimeStamp)) {
            return "";
        }

        DateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // With the zone set to UTC the printed fields are UTC, and the 'Z' is a quoted literal
        // rather than a zone pattern.
        formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            // The timestamp is read in the device time zone, shifted by PrefUtils.getTimeOffset
            // and printed in UTC; e.g. "2014/01/10 11:23:23:667" read at UTC+8 with an offset of 0
            // prints "2014-01-10T03:23:23.667Z".
            date = new Date(mMilliSecondFormat.parse(lastTimeStamp).getTime()
                    + PrefUtils.getTimeOffset(context));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        String result = formatUTC.format(date);

        return result;
    }
}
