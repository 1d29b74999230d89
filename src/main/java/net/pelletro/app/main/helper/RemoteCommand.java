package net.pelletro.app.main.helper;

/**
 * RemoteCommand
 * Commands that can be issued to the app from the web page.
 */
public enum RemoteCommand {
    /**
     * Do nothing
     */
    Noop,

    MaintenanceMode,

    Resume,

    ReInit,

    ReStart,

    /**
     * Close the app
     */
    Exit,

    /**
     * Take device screenshot
     */
    ScreenCapture,

    UpgradeEnable,

    SetKioskMode,

    UnsetKioskMode
}
