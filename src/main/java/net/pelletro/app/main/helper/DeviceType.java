package net.pelletro.app.main.helper;

public enum DeviceType {
    None,

    APPC_OLD,

    APPC_NEW,

    FenraVio,

    QBic,

    Iiyama,

    ADisplay,

    /**
     * Placeholder, used to indicate we're running inside the Android emulator
     */
    AndroidSDK,

    APPC_R23,

    APPC_R25
}
