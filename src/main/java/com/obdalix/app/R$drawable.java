/*
 * Holds named public static int fields; MainActivity finds nav_logo by name at runtime instead.
 */
package com.obdalix.app;

public final class R$drawable {
    public static int ic_logo = 2131165279;
    public static int logo_splash = 2131165281;
    public static int logo_splash2 = 2131165282;
    public static int nav_logo = 2131165283;
    public static int progress_splash = 2131165297;
    public static int splash_bg = 2131165298;

    private R$drawable() {
    }
}
