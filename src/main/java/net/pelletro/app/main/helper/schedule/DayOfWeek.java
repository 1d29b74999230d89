/*
 * Week days from Sunday; ENUMS caches values() for index lookups.
 */
package net.pelletro.app.main.helper.schedule;

public enum DayOfWeek {
    Sunday,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday;

    public static final DayOfWeek[] ENUMS = DayOfWeek.values();
}
