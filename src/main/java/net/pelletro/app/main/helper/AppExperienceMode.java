/*
 * Enumerates three experience modes: FirstTime, JustUpgraded and RecurringUser.
 */
package net.pelletro.app.main.helper;

public enum AppExperienceMode {
	FirstTime,
	JustUpgraded,
	RecurringUser
}
