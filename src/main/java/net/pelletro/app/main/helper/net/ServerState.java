/*
 * Mutable holder for a pending command, LED state and device settings. Each field starts with a
 * default: Noop command, LED off, UTC time zone, always-on power mode, logging and BlueSaver on.
 * Screen, UpgradeRecommendation, Schedule and DeviceType start null, so readers must check them
 * before use.
 */
package net.pelletro.app.main.helper.net;

import net.pelletro.app.main.helper.DeviceType;
import net.pelletro.app.main.helper.RemoteCommand;
import net.pelletro.app.main.helper.led.LedController;
import net.pelletro.app.main.helper.schedule.OpeningHours;

public class ServerState
{
    public RemoteCommand Command = RemoteCommand.Noop;
    public LedController.State LedState = LedController.State.Off;
    public Screen Screen = null;
    public long WorkgroupID = 0;
    public boolean Rfid = false;
    public UpgradeRecommendation UpgradeRecommendation = null;
    public OpeningHours Schedule = null;
    public boolean Logging = true;
    public DeviceType DeviceType = null;
    public String TZI = "UTC";
    public boolean KioskMode = false;
    public boolean BlueSaver = true;
    public PowerSavingMode PowerMode = PowerSavingMode.AlwaysOn;


    /**
     * Is false default
     */
    public boolean HasTimeDifference;
    public long TimeDifference;
}
