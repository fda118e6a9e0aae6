/*
 * Checks the text that CLIScheduleDisplay derives from schedule records: start and end dates and
 * times, the retry option and the repeat description. The schedule helper fills a ScheduleObject
 * from local timestamp strings, a window, an interval, a day, the type flags and a skip interval.
 */
package com.dralavik.pwc.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dralavik.pwc.common.ScheduleObject;
import com.dralavik.pwc.common.ScheduleType;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class CLIScheduleDisplayTest
{
    private static ScheduleObject schedule(String start, String end, int window, int interval, int day,
                                           String flags, int skip)
    {
        ScheduleObject s = new ScheduleObject();
        // Timestamp.valueOf reads the string in the default time zone, and getTime gives epoch
        // milliseconds.
        s.startDateTime = Timestamp.valueOf(start).getTime();
        // A null end is stored as -1000, and the display then reads Forever.
        s.endDateTime = end == null ? -1000 : Timestamp.valueOf(end).getTime();
        s.processWindowMinutes = window;
        s.repeatInterval = interval;
        s.repeatDay = day;
        s.scheduleType = new ScheduleType();
        s.scheduleType.flags = flags;
        s.scheduleType.skipInterval = skip;
        return s;
    }

    @Test
    void datesTimesAndWindows()
    {
        CLIScheduleDisplay d = new CLIScheduleDisplay(new ScheduleObject[] {
            schedule("2026-03-07 23:50:00", "2026-12-31 00:00:00", 15, 5, 0, "DAILY", 0)});
        assertEquals("03/07/2026", d.getStartDate());
        assertEquals("11:50 pm", d.getStartTime());
        // Start 23:50 plus the 15-minute window is 00:05 the next day, shown as 12:05 am.
        assertEquals("12:05 am", d.getEndTime());
        // An interval of 5 gives "Try Every 5mins"; the -1 interval below gives "Try Once".
        assertEquals("Try Every 5mins", d.getTryOption());
        assertEquals("Until   12/31/2026", d.getEndDate());

        d = new CLIScheduleDisplay(new ScheduleObject[] {
            schedule("2026-03-07 00:07:00", null, -1, -1, 0, "NONCYCLICAL", 0)});
        assertEquals("12:07 am", d.getStartTime());
        assertEquals("Try Once", d.getTryOption());
        assertEquals("Forever", d.getEndDate());
        assertEquals("Do not repeat this event", d.getRepeatOption());
    }

    @Test
    void repeatTextsOfEachKindOfType()
    {
        // The two records' days, 2 and 6, are joined into one text as Monday and Friday.
        assertEquals("Every third    Monday,Friday", new CLIScheduleDisplay(new ScheduleObject[] {
            schedule("2026-01-01 08:00:00", null, -1, -1, 2, "EVERYTHIRDWEEK", 2),
            schedule("2026-01-01 08:00:00", null, -1, -1, 6, "EVERYTHIRDWEEK", 2)}).getRepeatOption());
        // For a month type the day value is the day of the month.
        assertEquals("on day 15 of the month every 6 months", new CLIScheduleDisplay(new ScheduleObject[] {
            schedule("2026-01-01 08:00:00", null, -1, -1, 15, "EVERY6MONTHS", 4)}).getRepeatOption());
        assertEquals("on day 1 of the month every yearly", new CLIScheduleDisplay(new ScheduleObject[] {
            schedule("2026-01-01 08:00:00", null, -1, -1, 1, "YEARLY", 5)}).getRepeatOption());
    }
}
