/*
 * Holds one static flag that lives as long as the process, not per activity.
 */
package com.garvetro.baseapp.speedcar;

public class GlobalVars {
    // When set, leaving the app goes through ExitActivity instead of closing directly.
    public static boolean CH_DATE = false;
}
