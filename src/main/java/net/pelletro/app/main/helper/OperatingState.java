/*
 * Enumerates operating states: Unknown, PendingStart, Active, Paused and Stopped.
 */
package net.pelletro.app.main.helper;

public enum OperatingState {
	Unknown,
    PendingStart,
	Active,
	Paused,
	Stopped
}
