// Replacement for AndroidSwipeLayout (not served).
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        /** At most one row open at a time. */
        Single,
        Multiple
    }
}
