package net.pelletro.app.main.helper.schedule;

public enum DayOfWeek2 {
    Sunday,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday;

    public static final DayOfWeek2[] ENUMS = DayOfWeek2.values();
}
