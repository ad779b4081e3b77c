package com.obdalix.app;

/**
 * Holds two named public static int fields, with no instances allowed.
 */
public final class R$xml {
    public static int config = 2131755008;
    public static int file_paths = 2131755009;

    private R$xml() {
    }
}
