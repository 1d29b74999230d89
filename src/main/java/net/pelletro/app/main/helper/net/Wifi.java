/*
 * Wi-Fi link readings. RSSI starts at -200, and the unit labels are kept as strings.
 */
package net.pelletro.app.main.helper.net;

public class Wifi
{
    public String SSID;
    public int RSSI = -200;
    public int LinkSpeed;
    public int Strength = 0;
    public int Frequency;

    public String LSU = "Mbps";
    public String FU = "MHz";
}
