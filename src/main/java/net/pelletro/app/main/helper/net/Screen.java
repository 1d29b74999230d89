/*
 * Plain holder for a screen's ID and display name.
 */
package net.pelletro.app.main.helper.net;

public class Screen
{
    public String ID;
    public String Name;
}
