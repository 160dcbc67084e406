/*
 * Maps text that arrives in US English back to string resources so it can be shown in the device's
 * language, and separately looks text up in a per-resident translation table. The error message,
 * menu item and custom label methods share one approach. Each builds a Context forced to
 * Locale.US, walks a fixed list of resource ids and compares each resource's US text with the
 * input, ignoring case. On the first hit it returns that same resource resolved through the
 * caller's own Context. Input that matches nothing comes back trimmed, and any exception returns
 * the input unchanged. translateContent instead looks the trimmed text up in the map held by the
 * resident profile.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;

import java.util.Locale;
import java.util.Map;

public class Translator {

    /**
     * Returns the translation for an error message.
     */
    public static String translateErrorMessage(Context context, String errMessage) {
        // This is the default result; it is replaced only by a trimmed copy or by a matching
        // resource.
        String locErrMsg = errMessage;

        // Candidate resources in search order. The first id whose US text matches wins, so if two
        // entries share the same US text, the earlier one is returned.
        int[] ids = {
                R.string.err_msg_general
                ,R.string.err_msg_general_try_again
                ,R.string.err_msg_login_invalid_verification_code
                ,R.string.err_msg_login_invalid_credentials
                ,R.string.err_msg_login_invalid_credentials_1
                ,R.string.err_msg_login_invalid_credentials_2
                ,R.string.err_msg_login_invalid_credentials_3
                ,R.string.err_msg_login_invalid_credentials_4
                ,R.string.err_msg_login_invalid_property
                ,R.string.err_msg_login_invalid_code
                ,R.string.err_msg_login_invalid_phone
                ,R.string.err_msg_login_username_password_missing
                ,R.string.err_msg_login_not_resident
                ,R.string.err_msg_login_not_configured
                ,R.string.err_msg_login_confirm_account
                ,R.string.err_msg_login_not_found
                ,R.string.err_msg_login_locked
                ,R.string.err_msg_login_max_attempt
                ,R.string.err_msg_login_unverified_account
                ,R.string.err_msg_login_maintenance
                ,R.string.err_msg_login_unavailable
                ,R.string.err_msg_login_multiple_matches
                ,R.string.err_msg_forgot_password_confirm
                ,R.string.err_msg_forgot_password_error
                ,R.string.err_msg_reset_password_invalid
                ,R.string.err_msg_forgot_password_expired
                ,R.string.err_msg_forgot_password_invalid_key
                ,R.string.err_msg_registration_record_not_found
                ,R.string.err_msg_registration_multiple_records
                ,R.string.err_msg_registration_marketing
                ,R.string.err_msg_registration_invalid_password
                ,R.string.err_msg_registration_missing_info
                ,R.string.err_msg_registration_invalid_info
                ,R.string.err_msg_registration_missing_code
                ,R.string.err_msg_registration_1
                ,R.string.err_msg_registration_2
                ,R.string.err_msg_registration_3
                ,R.string.err_msg_registration_4
                ,R.string.err_msg_registration_5
                ,R.string.err_msg_registration_6
                ,R.string.err_msg_registration_7
                ,R.string.err_msg_registration_8
                ,R.string.err_msg_registration_9
                ,R.string.err_msg_registration_10
                ,R.string.err_msg_registration_already_registered
                ,R.string.err_msg_registration_general
        };

        try {
            // Null input becomes an empty string, which skips the search and is what the method
            // returns.
            if (locErrMsg == null) {
                locErrMsg = "";
            }

            locErrMsg = locErrMsg.trim();

            // Blank or whitespace-only input skips the search and returns the empty trimmed
            // string.
            if (locErrMsg.length() > 0) {
                // Use the US Locale as the reference Locale.
                android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
                config.setLocale(Locale.US);
                Context defaultLocaleContext = context.createConfigurationContext(config);

                if (defaultLocaleContext != null) {
                    for (int resid : ids) {
                        // The US translation of this error message.
                        String defaultLocaleErrMsg = defaultLocaleContext.getText(resid).toString().trim();

                        // Test as case insensitive.
                        if (defaultLocaleErrMsg.equalsIgnoreCase(errMessage)) {
                            // We found a reference resource with an identical string.
                            locErrMsg = context.getString(resid);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ignore) {
            // Just return the original string.
            locErrMsg = errMessage;
        }

        return locErrMsg;
    }


    /**
     * Returns the translation for a menu item.
     */
    public static String translateMenuItem(Context context, String menuItem) {
        // Follows the same rules as for error messages: null gives an empty string, no match gives
        // the trimmed title, and a failure gives the title as passed.
        String locMenuItem = menuItem;

        // Menu titles in search order, with the earliest matching entry winning.
        int[] ids = {
                R.string.menu_payments
                ,R.string.menu_payments_one_time
                ,R.string.menu_payments_auto_pay
                ,R.string.menu_payments_account_balance
                ,R.string.menu_payments_recent_activity
                ,R.string.menu_payments_accounts
                ,R.string.menu_payments_make_a_payment
                ,R.string.menu_payments_deferral
                ,R.string.menu_wo
                ,R.string.menu_wo_new
                ,R.string.menu_wo_history
                ,R.string.menu_property
                ,R.string.menu_property_announcements
                ,R.string.menu_property_events
                ,R.string.menu_property_bulletin_board
                ,R.string.menu_property_rsvp
                ,R.string.menu_property_notifications
                ,R.string.menu_property_resident_referrals
                ,R.string.menu_property_review
                ,R.string.menu_concierge
                ,R.string.menu_concierge_authorized_guests
                ,R.string.menu_concierge_away_notices
                ,R.string.menu_concierge_package_delivery
                ,R.string.menu_concierge_package_deliveries
                ,R.string.menu_concierge_key_tracking
                ,R.string.menu_concierge_key_trackings
                ,R.string.menu_concierge_preference
                ,R.string.menu_concierge_preferences
                //** Reservations
                ,R.string.menu_concierge_reservations
                ,R.string.menu_concierge_reservation_new
                ,R.string.menu_concierge_reservation_history
                //** End Reservations
                ,R.string.menu_custom_pages
                ,R.string.menu_inspection_form
                ,R.string.menu_parking_manager
                ,R.string.menu_smart_home
                ,R.string.menu_lease
                ,R.string.menu_lease_office_request_new
                ,R.string.menu_lease_office_request_history
                ,R.string.menu_lease_renewal
                ,R.string.menu_lease_renters_insurance
                ,R.string.menu_my_documents
                ,R.string.menu_doc_signing
                ,R.string.menu_settings
                ,R.string.menu_profile
                ,R.string.menu_push_notification
                ,R.string.menu_push_notifications
                ,R.string.menu_biometric_setup
                ,R.string.terms_and_conditions
                ,R.string.menu_feedback
                ,R.string.menu_contact_us
                ,R.string.menu_res_advocacy
                ,R.string.menu_rs_power
        };

        try {
            if (locMenuItem == null) {
                locMenuItem = "";
            }

            locMenuItem = locMenuItem.trim();

            if (locMenuItem.length() > 0) {
                // Use the US Locale as the reference Locale.
                android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
                config.setLocale(Locale.US);
                // A new US Context is built on every call; nothing is cached between calls.
                Context defaultLocaleContext = context.createConfigurationContext(config);

                if (defaultLocaleContext != null) {
                    for (int resid : ids) {
                        // The US translation of this menu item.
                        String defaultLocaleMenuItem = defaultLocaleContext.getText(resid).toString().trim();

                        // Test as case insensitive.
                        if (defaultLocaleMenuItem.equalsIgnoreCase(menuItem)) {
                            // We found a reference resource with an identical string.
                            locMenuItem = context.getString(resid);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ignore) {
            // Just return the original string.
            locMenuItem = menuItem;
        }

        // Either the localized text of the first matching menu resource or the input handled as
        // described above.
        return locMenuItem;
    }


    /**
     * Returns the translation for a CustomLabel record.
     * This code will convert the English custom labels into localized ones. If a customer has set their
     * own custom labels then the localizations will not occur.
     */
    public static String translateCustomLabel(Context context, String customLabel) {
        String locCustomLabel = customLabel;

        // Includes the auto-pay menu resource, so a label equal to that menu text is also
        // translated here. A label whose text matches none of these US strings is returned trimmed
        // but otherwise unchanged.
        int[] ids = {
                R.string.custom_call
                ,R.string.custom_web
                ,R.string.custom_scheduled
                ,R.string.custom_in_progress
                ,R.string.custom_on_hold
                ,R.string.custom_request_reassignment
                ,R.string.custom_canceled
                ,R.string.custom_work_completed
                ,R.string.custom_pending
                ,R.string.custom_awaiting_approval
                ,R.string.custom_vendor_complete
                ,R.string.custom_reopen
                //** Autopay
                ,R.string.menu_payments_auto_pay
                ,R.string.payment_pay_disabled
                //** End Autopay
        };

        try {
            if (locCustomLabel == null) {
                locCustomLabel = "";
            }

            locCustomLabel = locCustomLabel.trim();

            // isEmpty gives the same check that length() > 0 gives in the other two methods.
            if (!locCustomLabel.isEmpty()) {
                // Use the US Locale as the reference Locale.
                android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
                config.setLocale(Locale.US);
                Context defaultLocaleContext = context.createConfigurationContext(config);

                if (defaultLocaleContext != null) {
                    for (int resid : ids) {
                        // The US translation of this custom label.
                        String defaultLocaleCustomLabel = defaultLocaleContext.getText(resid).toString().trim();

                        // Test as case insensitive.
                        if (defaultLocaleCustomLabel.equalsIgnoreCase(customLabel)) {
                            // We found a reference resource with an identical string.
                            locCustomLabel = context.getString(resid);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ignore) {
            // Just return the original string.
            locCustomLabel = customLabel;
        }

        return locCustomLabel;
    }


    /**
     * Returns the translation for a string.
     */
    public static String translateContent(Activity context, String content) {
        // Returned unchanged, not trimmed, when the context is null or the content is null or
        // blank.
        String translatedString = content;

        if (context != null && content != null && !content.trim().isEmpty()) {
            // Get the translation table.
            translatedString = content.trim();
            ResidentProfile residentProfile = Common.getResidentProfile(context);

            // With no profile or an empty table, the trimmed input is returned.
            if (residentProfile != null && residentProfile.getTranslations() != null && !residentProfile.getTranslations().isEmpty()) {
                Map<String, String> translationsTable = residentProfile.getTranslations();
                String translation = translationsTable.get(translatedString);

                // An empty translation counts as missing, so the trimmed original is kept instead
                // of blank text.
                if (translation != null && !translation.isEmpty()) {
                    // We found a matching translation so use it.
                    translatedString = translation;
                }
            }
        }

        return translatedString;
    }

}
