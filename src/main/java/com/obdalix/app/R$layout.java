/*
 * Holds int ids; MainActivity inflates activity_splash as its overlay.
 */
package com.obdalix.app;

public final class R$layout {
    public static int activity_main = 2131427356;
    public static int activity_splash = 2131427357;

    private R$layout() {
    }
}
