/*
 * Resource identifier for the Google Play services version integer value.
 */
package com.google.example.games.mainlibproj;

public final class integer {
    public static final int google_play_services_version = 2131230720;
}
