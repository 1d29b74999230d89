/*
 * Plain holder for one network interface's name, MAC, addresses and masks.
 */
package net.pelletro.app.main.helper.net;

public class Network
{
    public boolean Up;
    public int IPv4Mask;
    public int IPv6Mask;
    public String Name;
    public String MAC;
    public String[] IPs;

}
