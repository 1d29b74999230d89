/*
 * Gson reads and writes these modes as the strings "0" to "3".
 */
package net.pelletro.app.main.helper.net;

import com.google.gson.annotations.SerializedName;

public enum PowerSavingMode { @SerializedName("0") AlwaysOn, @SerializedName("1") OpeningHours, @SerializedName("2") AlwaysSave, @SerializedName("3") Testing}
