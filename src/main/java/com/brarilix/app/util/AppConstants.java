/*
 * Holds two shared constants: a preferences file name and an integer request code.
 */
package com.brarilix.app.util;

public class AppConstants {

    public static final String PREFERENCES_FILE = "brarilix";


    public static final int REQUESTCODE = 351;

}
