/*
 * Holds named int constants as static final fields, so other code can refer to each value by name.
 * These are compile-time constants, so their values are copied into the code that uses them, and a
 * change here only takes effect once that code is recompiled too.
 */
package com.hg.spsfootballfree;

public final class id {
    /**
     * The 23 values run from 0x7f070000 to 0x7f070016 with no gap or repeat; the fields are sorted
     * by name, not by value.
     */
    public static final int book_now=0x7f070010;
    public static final int buyButton=0x7f07000a;
    public static final int buy_now=0x7f07000f;
    public static final int buy_with_google=0x7f07000e;
    public static final int classic=0x7f070011;
    public static final int grayscale=0x7f070012;
    public static final int holo_dark=0x7f070005;
    public static final int holo_light=0x7f070006;
    public static final int hybrid=0x7f070004;
    public static final int match_parent=0x7f07000c;
    public static final int monochrome=0x7f070013;
    public static final int moregames=0x7f070014;
    public static final int none=0x7f070000;
    public static final int normal=0x7f070001;
    public static final int playButton=0x7f070015;
    public static final int production=0x7f070007;
    public static final int sandbox=0x7f070008;
    public static final int satellite=0x7f070002;
    public static final int selectionDetails=0x7f07000b;
    public static final int strict_sandbox=0x7f070009;
    public static final int terrain=0x7f070003;
    public static final int webView=0x7f070016;
    public static final int wrap_content=0x7f07000d;
}
