/*
 * Mutable record of one device's state: network, system and resource snapshots, operating state
 * (initially Active), sleep and upgrade flags, and a hash.
 */
package net.pelletro.app.main.helper;

/**
 * DeviceState
 */
public class DeviceState {

	public net.pelletro.app.main.helper.net.NetworkState NetworkState = null;

	public OperatingState State = OperatingState.Active;

	public net.pelletro.app.main.helper.net.SystemState System = null;

	public net.pelletro.app.main.helper.net.SysResources Resources = null;

    public boolean Sleeping;

	public int OphHash;

    public boolean UpgradeState = false;

	public DeviceState() { }
}
