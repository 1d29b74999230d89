package net.pelletro.app.main.helper.schedule;

public enum  SleepPreventionStates {

    UpgradeMode,            //upgradeMode screen is showing
    MaintenanceMode,        //maintenanceMode screen is showing
    NewRemoteCommand,       //new remote command has been received
}
