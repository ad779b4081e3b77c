/*
 * Holds named public static int fields, and its private constructor blocks instantiation.
 */
package com.obdalix.app;

public final class R$style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
    public static int AppTheme_NoActionBarLaunch_HoldSplash = 2131623944;

    private R$style() {
    }
}
