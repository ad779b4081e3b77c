/*
 * Holds named public static int fields in a class that cannot be instantiated.
 */
package com.obdalix.app;

public final class R$color {
    public static int black = 2131034145;
    public static int colorAccent = 2131034156;
    public static int colorPrimary = 2131034157;
    public static int colorPrimaryDark = 2131034158;
    public static int white = 2131034205;

    private R$color() {
    }
}
