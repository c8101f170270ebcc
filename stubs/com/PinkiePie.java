package com;

/**
 * Stand-in for the outside ad and analytics calls: the first commit calls DianePie() where such a
 * call stood. It does nothing.
 */
public final class PinkiePie {
    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
