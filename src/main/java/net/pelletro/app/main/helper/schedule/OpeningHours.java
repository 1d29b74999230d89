/*
 * Works out, for a given calendar, whether the time falls inside that day's window and the signed
 * millisecond distance to the nearest window boundary, then packs both with AppState's
 * sleep-blocking states into a TimeProximityStatus. WeekSchedule supplies one DaySchedule per
 * DayOfWeek. Today's entry gives whatever boundaries it can. A boundary it cannot give is taken
 * from yesterday's closing time or tomorrow's opening time through getToTime and getFromTime. Both
 * helpers work on a clone, so the caller's calendar is never moved.
 */
package net.pelletro.app.main.helper.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.pelletro.app.main.helper.AppState;

public class OpeningHours
{
    public int HashCode;

    public Map<DayOfWeek, DaySchedule> WeekSchedule;

    public OpeningHours() {

        HashCode = 0;
    }

    //Determines if current time is within schedule according to client's watch
    public TimeProximityStatus getTimeProximityStatus(Calendar calendar)
    {
        int timeProximity;
        SleepPreventionStates[] states;

        // With no schedule at all the result is outside schedule with proximity 0, but the current
        // blocking states are still reported.
        if (WeekSchedule == null || WeekSchedule.isEmpty()) {
            return new TimeProximityStatus(false, AppState.getStatesPreventingSleep(), 0);
        }

        Date prevTime = null, nextTime = null;
        boolean withinSchedule = false;

        // Calendar's 1-based day is shifted to a zero-based index into DayOfWeek.ENUMS.
        int dayOfWeekOrigin = calendar.get(Calendar.DAY_OF_WEEK) - 1; //DAY_OF_WEEK range [1-7]
        DayOfWeek dayOfWeek = DayOfWeek.ENUMS[dayOfWeekOrigin];

        DaySchedule daySchedule = null;

        if (WeekSchedule.containsKey(dayOfWeek))
            daySchedule = WeekSchedule.get(dayOfWeek);

        if (daySchedule != null) {
            DayScheduleStatus dayStatus = daySchedule.getStatus(calendar);

            // Before can only yield the next boundary (today's From), and After only the previous
            // one (today's To). Ongoing yields both and is the only case that marks the time as
            // within schedule.
            switch (dayStatus) {
                case Before:
                    nextTime = getFromTime(daySchedule, calendar, 0);
                    break;
                case After:
                    prevTime = getToTime(daySchedule, calendar, 0);
                    break;
                case Ongoing:
                    prevTime = getFromTime(daySchedule, calendar, 0);
                    nextTime = getToTime(daySchedule, calendar, 0);
                    withinSchedule = true;
                    break;
            }
        }

        // The previous boundary is still missing when today has no entry or is Before. Adding
        // length minus 1 before the modulo turns index 0 into the last index without going
        // negative. With no entry for yesterday, getToTime returns the same clock time one day
        // earlier, a 24 hour gap.
        if (prevTime == null) {
            DayOfWeek prevDayOfWeek = DayOfWeek.ENUMS[(dayOfWeekOrigin + DayOfWeek.ENUMS.length - 1) % DayOfWeek.ENUMS.length];

            DaySchedule prevDaySchedule = null;
            if (WeekSchedule.containsKey(prevDayOfWeek)) {
                prevDaySchedule = WeekSchedule.get(prevDayOfWeek);
            }
            prevTime = getToTime(prevDaySchedule, calendar, -1);
        }

        // The next boundary is still missing when today has no entry or is After. The modulo wraps
        // the last index to 0, and a missing entry gives the same clock time one day later.
        if (nextTime == null) {
            DayOfWeek nextDayOfWeek = DayOfWeek.ENUMS[(dayOfWeekOrigin + 1) % DayOfWeek.ENUMS.length];

            DaySchedule nextDaySchedule = null;
            if (WeekSchedule.containsKey(nextDayOfWeek)) {
                nextDaySchedule = WeekSchedule.get(nextDayOfWeek);
            }
            nextTime = getFromTime(nextDaySchedule, calendar, 1);
        }

        long now = calendar.getTimeInMillis();

        int distBeforeMSecs = (int)(now - prevTime.getTime());
        int distAfterMSecs = (int)(nextTime.getTime() - now);

        // A negative value means the previous boundary is nearer and a tie counts as positive.
        // With a 09:00–17:00 window, 09:10 gives -600000 and 16:50 gives 600000.
        timeProximity = distBeforeMSecs < distAfterMSecs ? -distBeforeMSecs : distAfterMSecs;

        states = AppState.getStatesPreventingSleep();

        return new TimeProximityStatus(withinSchedule, states, timeProximity);
    }

    /**
     * Copies the calendar, moves it by dayOffset days and sets the clock to From with seconds and
     * milliseconds zeroed. A null schedule leaves the shifted time of day unchanged.
     */
    private Date getFromTime(DaySchedule schedule, Calendar calendarArg, int dayOffset) {

        Calendar calendar = (Calendar)calendarArg.clone();

        if (dayOffset != 0) {
            calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        }

        if (schedule != null) {
            calendar.set(Calendar.HOUR_OF_DAY, schedule.From / 60);
            calendar.set(Calendar.MINUTE, schedule.From % 60);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        return calendar.getTime();
    }

    /**
     * Mirrors getFromTime but sets the clock to the window's To.
     */
    private Date getToTime(DaySchedule schedule, Calendar calendarArg, int dayOffset) {

        Calendar calendar = (Calendar)calendarArg.clone();

        if (dayOffset != 0) {
            calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        }

        if (schedule != null) {
            calendar.set(Calendar.HOUR_OF_DAY, schedule.To / 60);
            calendar.set(Calendar.MINUTE, schedule.To % 60);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }

        return calendar.getTime();
    }
}
