/*
 * Describes an offered app version, its file, whether it is downloaded, and how it compares.
 */
package net.pelletro.app.main.helper.net;

public class UpgradeRecommendation
{
    public String VersionName;
    public String Filename;
    public boolean FileIsDownloaded;
    public ChangeInfo Type;
    public enum ChangeInfo { Incompatible, Identical, IsUpgrade, IsDowngrade }
}
