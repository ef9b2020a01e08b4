/*
 * Names the preference keys shared by the settings screen and the listening service, with defaults
 * for the sound, flash and screen switches.
 */
package com.tallelor.findphonebyclapping.torchonclap;

public final class PreferenceKeys {
    public static String soundKey = "sound";
    public static String flashKey = "flash";
    public static String volumeKey = "volume";
    public static boolean soundDefault = true;
    public static boolean flashDefault = true;
    public static String ringtoneKey = "ringtone";
    public static String screenKey = "screen";
    public static boolean screenDefault = false;
}
