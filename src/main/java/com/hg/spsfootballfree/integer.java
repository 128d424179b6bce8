/*
 * Holds one named int constant, which is inlined wherever code reads it.
 */
package com.hg.spsfootballfree;

public final class integer {
    public static final int google_play_services_version=0x7f080000;
}
