package net.pelletro.app.main.helper.net;

import net.pelletro.app.main.helper.Utils;

/**
 * Wifi and ConnectionType start non-null; Networks stays null until assigned.
 */
public class NetworkState
{
    public boolean IsConnected;
    public Utils.ConnectionType ConnectionType = Utils.ConnectionType.None;
    public Wifi Wifi = new Wifi();
    public Network[] Networks;
}
