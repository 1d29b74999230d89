/*
 * Holds one day's opening window in minutes since midnight and classifies a calendar's time of day
 * against it.
 */
package net.pelletro.app.main.helper.schedule;

import java.util.Calendar;

public class DaySchedule {

    public int From;
    public int To;

    public DayScheduleStatus getStatus(Calendar calendar) {

        int hrs = calendar.get(Calendar.HOUR_OF_DAY);
        int mins = calendar.get(Calendar.MINUTE);
        int timeMins = hrs * 60 + mins;

        // From is inclusive and To exclusive: with 540 to 1020, 09:00 is Ongoing and 17:00 is
        // After.
        if (timeMins < From)
            return DayScheduleStatus.Before;
        else if (timeMins < To)
            return DayScheduleStatus.Ongoing;
        else
            return DayScheduleStatus.After;
    }
}
