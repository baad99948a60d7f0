/*
 * Checks the DateUtils display texts, which shorten by how far a time lies from today. It also
 * checks the conversion of stored stamp strings to milliseconds, and to a UTC string shifted by
 * the offset kept in preferences.
 */
package com.renlelia.qixin.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The time texts of chat, session and file lists, and the stamps read back from the store and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void friendlyTimesShortenByDistanceFromToday() {
        // Only hour and minute are set, so seconds and milliseconds keep their current values; the
        // texts show minutes only, so the checks don't depend on them.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 5);
        Date yesterday = DateUtils.getDateBefore(today.getTime(), 1);
        assertEquals("00:05", DateUtils.getFriendlyTimeStampByDate(context, today.getTime()));
        // One day back, the time gets the 昨天 (yesterday) prefix; the string form gives only that
        // word, and for today it gives nothing.
        assertEquals("昨天 00:05", DateUtils.getFriendlyTimeStampByDate(context, yesterday));
        assertEquals("昨天", DateUtils.getFriendlyTimeStringByDate(context, yesterday));
        assertEquals("", DateUtils.getFriendlyTimeStringByDate(context, today.getTime()));
        assertEquals("2013-12-01 09:00", DateUtils.getFriendlyFormatTimeByDate("2013-12-01 09:00"));
        // Slashes and seconds are accepted on input and the output drops the seconds; text that
        // doesn't parse gives "".
        assertEquals("2013-12-01 09:00", DateUtils.getFriendlyFormatTimeByDate("2013/12/01 09:00:30"));
        assertEquals("2013-12-01", DateUtils.getNewFriendlyFormatTimeByDate("2013-12-01 09:00"));
        assertEquals("", DateUtils.getFriendlyFormatTimeByDate("not a date"));
    }

    @Test
    public void storedStampsReadBackToTheSameInstant() throws Exception {
        // the helpers store message times in this form (24-hour clock)
        SimpleDateFormat stored = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
        assertEquals(stored.parse("2014/01/10 12:30:00:000").getTime(), DateUtils.dateTime2Millisecond("2014/01/10 12:30:00:000"));
        // Stamps without milliseconds or with dashes still read as the same instant as the stored
        // form in the default time zone; null gives 0.
        assertEquals(stored.parse("2014/01/10 18:30:05:000").getTime(), DateUtils.dateTime2Millisecond("2014/01/10 18:30:05"));
        assertEquals(stored.parse("2014/01/10 12:30:00:000").getTime(), DateUtils.dateTime2Millisecond("2014-01-10 12:30:00"));
        assertEquals(240000L, DateUtils.dateTime2Millisecond("10.01.2014"));
        assertEquals(0L, DateUtils.dateTime2Millisecond(null));

        PrefUtils.saveTimeOffsetToPreference(context, 2000L);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With an offset of 2000 ms, 12:30:00.500 goes out as 12:30:02.500; comparing parsed
        // instants keeps the test machine's time zone out of the check.
        assertEquals(stored.parse("2014/01/10 12:30:02:500").getTime(),
                utc.parse(DateUtils.getUTCDateString(context, "2014/01/10 12:30:00:500")).getTime());
        // Without the millisecond part the UTC conversion gives "".
        assertEquals("", DateUtils.getUTCDateString(context, "2014/01/10 12:30:00"));
    }
}
