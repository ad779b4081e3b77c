/*
 * Holds one named public static int field, with no instances allowed.
 */
package com.obdalix.app;

public final class R$mipmap {
    public static int ic_launcher = 2131492864;

    private R$mipmap() {
    }
}
