/*
 * Plain holder for memory totals and for total and free sizes of two disks.
 */
package net.pelletro.app.main.helper.net;

public class SysResources
{
    public long TotalAvailableMem;
    public long TotalUsedMem;

    public long Disk0SizeTotal;
    public long Disk0SizeFree;

    public long Disk1SizeTotal;
    public long Disk1SizeFree;
}
