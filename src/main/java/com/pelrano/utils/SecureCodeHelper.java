/*
 * Checks and stores a four-character secure code, delegating all persistence to SharedPrefsHelper.
 * Validation goes from format to stored value: isCodeValid guards each other check before any
 * comparison.
 */
package com.pelrano.utils;

import android.content.Context;
import android.text.TextUtils;

public class SecureCodeHelper {

    public static boolean isSecureCodeInvitationShown(Context context) {
        return SharedPrefsHelper.isSecureCodeInvitationShown(context);
    }

    public static boolean isCodeEnabled(Context context) {
        return SharedPrefsHelper.isSecureCodeEnabled(context);
    }

    public static boolean isPinContainerVisible(Context context) {
        // The PIN container stays hidden whenever incidents are blocked, even with the code
        // enabled.
        return SharedPrefsHelper.isSecureCodeEnabled(context) && !SharedPrefsHelper.getIncidentsBlockedState(context);
    }

    public static boolean areCodesForResetValid(Context context, String current, String newCode, String confirmation) {
        // The current code must match the stored one and the new code must match its confirmation;
        // nothing here requires the new code to differ from the current one.
        return isCurrentCodeValid(context, current) && isConfirmationCodeValid(newCode, confirmation);
    }

    public static boolean isCodeValid(String code) {
        // Only the length is checked, so any four characters pass: "12a4" is valid, while "123" or
        // null is not.
        return !TextUtils.isEmpty(code) && code.length() == 4;
    }

    public static boolean isConfirmationCodeValid(String code, String confirmationCode) {
        return isCodeValid(code) && TextUtils.equals(code, confirmationCode);
    }

    public static boolean isCurrentCodeValid(Context context, String currentCode) {
        if (!isCodeValid(currentCode)) {
            return false;
        }
        return TextUtils.equals(currentCode, SharedPrefsHelper.getSecureCode(context));
    }

    public static void saveSecureCode(Context context, String secureCode) {
        SharedPrefsHelper.saveSecureCode(context, secureCode);
    }

    public static void removeSecureCode(Context context) {
        SharedPrefsHelper.removeSecureCode(context);
    }
}
