/*
 * Resource identifier naming the moregames layout in compiled resources.
 */
package com.google.example.games.mainlibproj;

public final class layout {
    public static final int moregames = 2130903040;
}
