/*
 * Immutable result of a schedule check: whether the time is inside the window, which app states
 * block sleep, and the signed millisecond distance to the nearest boundary, negative when the
 * previous boundary is nearer. allowedToSleep combines the first two. getRecommendedDelayMSecs
 * turns the distance into a wait before the next check. getTest builds a synthetic status that
 * flips in and out of schedule every TEST_INTERVAL minutes.
 */
package net.pelletro.app.main.helper.schedule;

import java.util.Calendar;

import net.pelletro.app.main.helper.AppState;

public class TimeProximityStatus
{
    /**
     * Length in minutes of each getTest slot; even-numbered slots count as in schedule.
     */
    private static final int TEST_INTERVAL = 2;

    public final boolean IsWithinSchedule;
    public final SleepPreventionStates[] StatesPreventingSleep;
    public final int Proximity;

    public TimeProximityStatus(boolean withinSchedule, SleepPreventionStates[] statesPreventingSleep, int timeProximity) {

        IsWithinSchedule = withinSchedule;
        // A null array becomes empty so allowedToSleep and toString can read its length directly.
        StatesPreventingSleep = statesPreventingSleep != null ? statesPreventingSleep : new SleepPreventionStates[0];
        Proximity = timeProximity;
    }

    /**
     * Sleep is allowed only outside the schedule and with no blocking state.
     */
    public boolean allowedToSleep() {
        if (IsWithinSchedule) {
            return false;
        } else {
            return StatesPreventingSleep.length == 0;
        }
    }

    /**
     * Beyond five minutes the delay is an eighth of the distance capped at two hours, but never
     * under a minute: 40 minutes gives 300000, 3 hours gives 900000 and 6 minutes gives 60000.
     * Within five minutes it is the distance plus one second, at most ten seconds: 3 seconds gives
     * 4000 and 2 minutes gives 10000.
     */
    public long getRecommendedDelayMSecs() {

        long positiveProximity = Math.abs(Proximity);
        long result = 0;

        if (positiveProximity > 300000L) {
            result = Math.max(60000L,
                    Math.min(positiveProximity, 7200000L) / 8L
            );
        } else {
            result = Math.min(60000L,
                    Math.min(10000L, positiveProximity + 1000L)
            );
        }

        return result;
    }

        @Override
        public String toString() {

            String defaultReason = "";
            StringBuilder sb = new StringBuilder();

            // Reasons are listed only when sleep is refused: "In schedule" first, then each
            // blocking state, comma-separated.
            if (!allowedToSleep()) {
                if (IsWithinSchedule) {
                    sb.append("In schedule");
                }
                for (int i = 0; i < StatesPreventingSleep.length; i++) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(StatesPreventingSleep[i]);
                }
            }

            defaultReason = sb.length() > 0 ? "No - " + sb.toString() : "Yes";

            // Proximity is shown in whole seconds, truncated toward zero.
            return "TimeProximityStatus(Prx: " + Proximity / 1000 + "s, Can sleep: " + defaultReason + ")";
        }

    /**
     * Shifts now by millisecondPeriod and splits the day into slots of TEST_INTERVAL minutes. At
     * 10:03:30 the minute count is 603, so the slot index is 301 (odd, outside) and the slot
     * starts at 10:02. That is 90 s before and 30 s after, so proximity is 30000.
     */
    public static TimeProximityStatus getTest(long millisecondPeriod) {

        long currentTimeWithPeriod = System.currentTimeMillis() + millisecondPeriod;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeWithPeriod);

        int elapsedCurrentDayMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int testIndex = elapsedCurrentDayMinutes / TEST_INTERVAL;

        Calendar intervalStartCalendar = (Calendar)calendar.clone();

        intervalStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        intervalStartCalendar.set(Calendar.SECOND, 0);
        intervalStartCalendar.set(Calendar.MILLISECOND, 0);
        // Hours are zeroed first so that the full minute offset counts from midnight. The lenient
        // default Calendar rolls minute 602 over to 10:02.
        intervalStartCalendar.set(Calendar.MINUTE, testIndex * TEST_INTERVAL);

        long intervalStartMSecs = intervalStartCalendar.getTimeInMillis();
        int distBeforeMSecs = (int)(currentTimeWithPeriod - intervalStartMSecs);
        int distAfterMSecs = (int)((intervalStartMSecs + TEST_INTERVAL * 60000) - currentTimeWithPeriod);

        boolean withinSchedule = false;

        if (testIndex % 2 == 0) {
            withinSchedule = true;
        }

        return new TimeProximityStatus(withinSchedule, AppState.getStatesPreventingSleep(), distBeforeMSecs < distAfterMSecs ? -distBeforeMSecs : distAfterMSecs);
    }
}
