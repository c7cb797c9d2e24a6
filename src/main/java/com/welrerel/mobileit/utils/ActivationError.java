/*
 * Turns activation failures into numeric codes and numeric codes into user-facing messages. The
 * two getCode overloads map errors from the dpcsupport callbacks into the ranges 530 to 550 and
 * 551 to 553, with 439 and 469 as fallbacks; getMessage takes those codes as well as codes
 * produced elsewhere and picks a string resource for each code group. Most messages append " Error
 * Code: " and the number, some pass the code to the resource as a format argument instead, and the
 * account-add group does both.
 */
package com.welrerel.mobileit.utils;

import android.content.Context;

import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mobileit.R;

public class ActivationError {

    /**
     * Maps a WorkingEnvironmentCallback.Error to a code from 530 to 550, and any other value to 439. Every code returned
     * here has a case in getMessage, so a new value needs an entry in both. A null error throws
     * NullPointerException from the switch.
     */
    public static int getCode(WorkingEnvironmentCallback.Error error) {
        switch(error) {
            case FAILED_PRECONDITION:
                return 530;

            case EXCEPTION:
                return 531;

            case PLAY_STORE_NOT_FOUND:
                return 532;

            case PLAY_STORE_OUTDATED:
                return 533;

            case PLAY_STORE_DOWNLOAD_FAILED:
                return 534;

            case PLAY_STORE_DOWNLOAD_TIMEOUT:
                return 535;

            case PLAY_STORE_INSTALL_FAILED:
                return 536;

            case PLAY_STORE_SIGNATURE_MISMATCH:
                return 537;

            case PLAY_SERVICES_NOT_FOUND:
                return 538;

            case PLAY_SERVICES_OUTDATED:
                return 539;

            case PLAY_SERVICES_PACKAGE_UPDATE_FAILED:
                return 540;

            case PLAY_SERVICES_SESSION_NOT_FOUND:
                return 541;

            case PLAY_SERVICES_UPDATE_CONNECTION_FAILED:
                return 542;

            case PLAY_SERVICES_UPDATE_REMOTE_FAILURE:
                return 543;

            case PLAY_SERVICES_UPDATE_TIMEOUT:
                return 544;

            case PLAY_SERVICES_UPDATE_FAILED_TO_START:
                return 545;

            case FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API:
                return 546;

            case ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT:
                return 547;

            case FAILED_TO_REMOVE_ENROLLER_ACCOUNT:
                return 548;

            case CHECKIN_TIMEOUT:
                return 549;

            case CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND:
                return 550;

            default:
                return 439;
        }
    }

    /**
     * Maps a WorkAccountAddedCallback.Error to a code from 551 to 553, and anything else to 469. getMessage gives all
     * four codes the account-add text.
     */
    public static int getCode(WorkAccountAddedCallback.Error error) {
        switch(error) {
            case EMPTY_TOKEN:
                return 551;
            case EXCEPTION_ADDING_ACCOUNT:
                return 552;
            case FAILED_PRECONDITION:
                return 553;
            default:
                return 469;
        }
    }

    /**
     * Looks the code up in one switch; any code without a case gets the unknown-error text. For
     * example, 405 yields err_msisdn_text formatted with "405" and no suffix, while 999 yields the
     * unknown text followed by " Error Code: 999".
     */
    public static
    String getMessage(Context context, int code) {
        switch (code) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 501:
            case 502:
            case 101:
            case 102:
            case 0:
            case 301:
            case 401:
            case 512:
                // The code is passed as a String, so these resources need a string placeholder
                // such as %s; a %d placeholder would make the formatting call throw
                // IllegalFormatConversionException.
                return context.getString(R.string.err_elm_text,""+ code);

            // This resource takes no argument, so the code is shown only through the appended
            // suffix.
            case 402:
                return context.getString(R.string.err_conn_text) + " Error Code: " + code;

            case 404:
            case 405:
            case 406:
            case 407:
            case 408:

                return context.getString(R.string.err_msisdn_text,""+code);

            case 410:
                return context.getString(R.string.err_activation_code_failed_text,""+code);


            case 411:
                return context.getString(R.string.err_activation_code_expired_text,""+code);

            case 419:
                return context.getString(R.string.err_afw_prov_not_allowed) + " Error Code: " + code;

            case 429:
                return context.getString(R.string.err_afw_prov_failed) + " Error Code: " + code;

            // 439 and 530 to 550 all come from getCode(WorkingEnvironmentCallback.Error) and share one message.
            case 439:
            // 449 also gets this message, though neither getCode overload returns it.
            case 449:
            case 530:
            case 531:
            case 532:
            case 533:
            case 534:
            case 535:
            case 536:
            case 537:
            case 538:
            case 539:
            case 540:
            case 541:
            case 542:
            case 543:
            case 544:
            case 545:
            case 546:
            case 547:
            case 548:
            case 549:
            case 550:
                return context.getString(R.string.err_afw_dpc_support_init, "" + code);

            case 551:
            case 552:
            case 553:
            // The code is passed as the format argument and also appended after " Error Code: ".
            case 469: return context.getString(R.string.err_afw_account_add, "" + code) + " Error Code: " + code;

            case 459:
                return context.getString(R.string.err_afw_token) + " Error Code: " + code;

            case 489:
                return context.getString(R.string.err_afw_below_oreo) + " Error Code: " + code;

            case 479:
                // 479 produces the same account-add message as the 469 group.
                return context.getString(R.string.err_afw_account_add, "" + code) + " Error Code: " + code;

            case 499:
                return context.getString(R.string.err_afw_dialog) + " Error Code: " + code;

            case 505:
                return context.getString(R.string.err_admin_perm_text) + " Error Code: " + code;

            case 601:
                return context.getString(R.string.err_elm_perm_text) + " Error Code: " + code;

            case 705:
                return context.getString(R.string.err_bootstrap_fail_text) + " Error Code: " + code;

            case 712:
                return context.getString(R.string.err_bootstrap_timeout_text) + " Error Code: " + code;

            case 801:
                return context.getString(R.string.err_session_start_text) + " Error Code: " + code;


            case 805:
                return context.getString(R.string.err_gcm_fail_text) + " Error Code: " + code;


            case 812:
                return context.getString(R.string.err_gcm_timeout_text) + " Error Code: " + code;

            case 912:
                return context.getString(R.string.err_activation_timeout_text) + " Error Code: " + code;

            // Case order does not matter in a switch; these cases sit after 912 but are matched on
            // value alone.
            case 590:
                return context.getString(R.string.err_standard_mode_not_supported_text) + " Error Code: " + code;

            case 591:
                return context.getString(R.string.err_activation_mode_not_supported_text) + " Error Code: " + code;


            default:
                return context.getString(R.string.err_unknown_text) + " Error Code: " + code;
        }
    }

}
