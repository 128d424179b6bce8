/*
 * Integer identifiers of string resources, so text is fetched by name instead of written as a
 * literal. They cover Google Play services messages, sign-in button labels, gamehelper error
 * messages and a wallet placeholder, and each number must agree with the compiled resource table.
 */
package com.google.example.games.mainlibproj;

/**
 * Constants run in name order, not number order, so the values jump around; look entries up by
 * name.
 */
public final class string {
    public static final int app_name = 2131099678;
    /**
     * Several Play services prompts share one name stem across a title, a text and sometimes a
     * button, as in the enable and update sets; change them together.
     */
    public static final int common_google_play_services_enable_button = 2131099659;
    public static final int common_google_play_services_enable_text = 2131099658;
    public static final int common_google_play_services_enable_title = 2131099657;
    public static final int common_google_play_services_error_notification_requested_by_msg = 2131099652;
    public static final int common_google_play_services_install_button = 2131099656;
    /**
     * Install text comes in a phone and a tablet variant, the only entries here split by device
     * kind.
     */
    public static final int common_google_play_services_install_text_phone = 2131099654;
    public static final int common_google_play_services_install_text_tablet = 2131099655;
    public static final int common_google_play_services_install_title = 2131099653;
    public static final int common_google_play_services_invalid_account_text = 2131099665;
    public static final int common_google_play_services_invalid_account_title = 2131099664;
    public static final int common_google_play_services_needs_enabling_title = 2131099651;
    public static final int common_google_play_services_network_error_text = 2131099663;
    public static final int common_google_play_services_network_error_title = 2131099662;
    public static final int common_google_play_services_notification_needs_installation_title = 2131099649;
    public static final int common_google_play_services_notification_needs_update_title = 2131099650;
    public static final int common_google_play_services_notification_ticker = 2131099648;
    public static final int common_google_play_services_unknown_issue = 2131099666;
    public static final int common_google_play_services_unsupported_date_text = 2131099669;
    public static final int common_google_play_services_unsupported_text = 2131099668;
    public static final int common_google_play_services_unsupported_title = 2131099667;
    public static final int common_google_play_services_update_button = 2131099670;
    public static final int common_google_play_services_update_text = 2131099661;
    public static final int common_google_play_services_update_title = 2131099660;
    /**
     * The sign-in button label has a short and a long text.
     */
    public static final int common_signin_button_text = 2131099671;
    public static final int common_signin_button_text_long = 2131099672;
    public static final int gamehelper_app_misconfigured = 2131099674;
    public static final int gamehelper_license_failed = 2131099675;
    public static final int gamehelper_sign_in_failed = 2131099673;
    public static final int gamehelper_unknown_error = 2131099676;
    public static final int wallet_buy_button_place_holder = 2131099677;
}
