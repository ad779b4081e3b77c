/*
 * Holds int ids that MainActivity passes to findViewById for the splash's views.
 */
package com.obdalix.app;

public final class R$id {
    public static int imgLogo = 2131230822;
    public static int progressBar = 2131230842;
    public static int tvProgress = 2131230904;
    public static int tvVersion = 2131230905;

    private R$id() {
    }
}
