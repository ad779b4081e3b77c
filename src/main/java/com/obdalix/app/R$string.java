/*
 * Holds named public static int fields in a class with only a private constructor.
 */
package com.obdalix.app;

public final class R$string {
    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558436;
    public static int package_name = 2131558438;
    public static int title_activity_main = 2131558441;

    private R$string() {
    }
}
