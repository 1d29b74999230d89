/*
 * Where a time of day falls relative to a DaySchedule window.
 */
package net.pelletro.app.main.helper.schedule;

public enum DayScheduleStatus {

    Before,
    Ongoing,
    After
}
