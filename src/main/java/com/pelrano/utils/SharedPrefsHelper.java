/*
 * Persists per-install app state in Android SharedPreferences: terms-of-use acceptance per
 * organization, access-code-to-organization mappings, the selected language, PIN settings,
 * incident blocking, user deactivation and Firebase registration flags. Every method opens the
 * file named by getPrefsName, except the two legacy methods, which read and clear an older file
 * named MyPreferences. Writes go through apply(), which updates the in-memory values at once and
 * saves to disk in the background. The methods share no state beyond the stored keys and the
 * cached file name, so they can be called in any order from any component holding a Context.
 */
package com.pelrano.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelrano.R;

public class SharedPrefsHelper {
	/**
	 * Name of the legacy preferences file; only the two old-app methods use it, to read and then
	 * clear a previously saved access code.
	 */
	private static final String OLD_STOPIT_PREFS = "MyPreferences";
	private static final String ST_KEY_INTELLICODE = "INTELLICODE";
	private static final String ST_KEY_ORG_TYPE = "ORG_TYPE";

	/**
	 * Cached name of the current preferences file. getPrefsName fills it lazily from a string
	 * resource, and every method shares it for the life of the process.
	 */
	private static String STOPIT_PREFS;
	/**
	 * Prefix for per-organization acceptance keys; getKey appends the org id to it.
	 */
	private static final String TERMS_OF_USE_ACCEPTED_FOR = "termsOfUseAcceptedFor";
	private static final String ST_KEY_LANGUAGE = "stopitAppLanguage";
	private static final String ST_KEY_PIN_STATUS = "pinStatus";
	private static final String ST_KEY_PIN_CODE = "pinCode";
	private static final String ST_KEY_INCIDENTS_BLOCKED_STATE = "incidentsBlockedState";
	/**
	 * Set when the current user has been deactivated
	 */
	private static final String ST_KEY_DEACTIVATED_USER = "deactivatedUser";
	private static final String ST_KEY_FIREBASE_TOKEN = "firebaseToken";
	/**
	 * Flag set once the initial Firebase subscription is done
	 */
	private static final String ST_KEY_INITIAL_FIREBASE_SUBSCRIPTION_DONE = "initialFirebaseSubscriptionDone";
	private static final String ST_KEY_PARSE_DEACTIVATED = "parseDeactivated";

	public SharedPrefsHelper() {
	}

	public static void setTermsOfUseAccepted(Context context, long orgId){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Stores the org id itself as the value, and isTermsOfUseAccepted treats any nonzero value
		// as accepted.
		ed.putLong(getKey(orgId), orgId);
		ed.apply();
	}

	public static void setTermsOfUseDeclined(Context context, long orgId){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Removing the key, rather than writing 0, makes the read fall back to its 0 default.
		ed.remove(getKey(orgId));
		ed.apply();
	}

	public static boolean isTermsOfUseAccepted(Context context, long orgId){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		// A missing key yields 0, so an orgId of 0 reads as not accepted even after
		// setTermsOfUseAccepted.
		long acceptedOrg = sp.getLong(getKey(orgId), 0);
		return acceptedOrg != 0;
	}

	/**
	 * Builds one key per organization; for example, org 42 gives "termsOfUseAcceptedFor42".
	 */
	private static String getKey(long orgId) {
		return TERMS_OF_USE_ACCEPTED_FOR + String.valueOf(orgId);
	}

	public static void saveAccessCodeForOrganization(Context context, String intellicode, long orgId){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// The access code string is used directly as the key, in the same file as the fixed keys,
		// and maps to its org id.
		ed.putLong(intellicode, orgId);
		ed.apply();
	}

	public static long getOrgIdByAccessCode(Context context, String intelliCode){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		// Returns 0 when the code was never saved.
		return sp.getLong(intelliCode, 0);
	}

	public static String getOldAppIntellicodeSaved(Context context) {
		SharedPreferences sp = context.getSharedPreferences(OLD_STOPIT_PREFS, Context.MODE_PRIVATE);
		// Null when the older file holds no access code.
		String orgCode = sp.getString(ST_KEY_INTELLICODE, null);
		Log.d("Stopit 2018", "Stopit old intellicode " + orgCode);
		return orgCode;
	}

	public static void removeOldAppIntellicode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(OLD_STOPIT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Clears the org type together with the code, so no part of the legacy entry remains.
		ed.remove(ST_KEY_INTELLICODE);
		ed.remove(ST_KEY_ORG_TYPE);
		ed.apply();
	}

	public static String getSelectedAppLanguage(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		// Null means no language has been chosen yet.
		String langCode = sp.getString(ST_KEY_LANGUAGE, null);
		Log.d("PrefsHelper", "PrefsHelper restored language " + langCode);
		return langCode;
	}

	public static void saveSelectedAppLanguage(Context context, String languageCode) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(ST_KEY_LANGUAGE, languageCode);
		ed.apply();
		Log.d("PrefsHelper", "PrefsHelper saved language " + languageCode);
	}

	public static void removeSelectedAppLanguage(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove(ST_KEY_LANGUAGE);
		ed.apply();
	}

    public static boolean isSecureCodeInvitationShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
        // True once any PIN status has been written, whether enabled or disabled. removeSecureCode
        // writes false instead of removing the key, so the invitation still counts as shown
        // afterwards.
        return sp.contains(ST_KEY_PIN_STATUS);
    }

    public static boolean isSecureCodeEnabled(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(getPrefsName(ctx), Context.MODE_PRIVATE);
        return sp.getBoolean(ST_KEY_PIN_STATUS, false);
    }

	public static void saveSecureCodeEnabled(Context context, boolean enabled) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(ST_KEY_PIN_STATUS, enabled);
		ed.apply();
		Log.d("PrefsHelper", "PrefsHelper saved pinStatus " + enabled);
	}

	public static void removeSecureCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Deletes the code and records the disabled status in one editor, so both change together.
		ed.remove(ST_KEY_PIN_CODE);
		ed.putBoolean(ST_KEY_PIN_STATUS, false);
		ed.apply();
	}

	public static String getSecureCode(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		return sp.getString(ST_KEY_PIN_CODE, null);
	}

	public static void saveSecureCode(Context context, String secureCode){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// The code and the enabled flag go into the same apply, so a reader never sees one without
		// the other.
		ed.putString(ST_KEY_PIN_CODE, secureCode);
		ed.putBoolean(ST_KEY_PIN_STATUS, true);
		ed.apply();
		Log.d("PrefsHelper", "PrefsHelper saved pinCode");
	}

	public static boolean getIncidentsBlockedState(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		return sp.getBoolean(ST_KEY_INCIDENTS_BLOCKED_STATE, false);

	}

	public static void saveIncidentsBlockedState(Context context, boolean stateBlocked){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(ST_KEY_INCIDENTS_BLOCKED_STATE, stateBlocked);
		ed.apply();
	}

	public static void saveDeactivatedUser(Context context){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// The flag is stored as int 1. isDeactivatedUser treats any nonzero int as deactivated and
		// a missing key as 0.
		ed.putInt(ST_KEY_DEACTIVATED_USER, 1);
		ed.apply();
	}

	public static boolean isDeactivatedUser(Context context){
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		int deactivatedFlag = sp.getInt(ST_KEY_DEACTIVATED_USER, 0);
		return deactivatedFlag != 0;
	}

	public static void saveFirebaseToken(Context context, String token) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(ST_KEY_FIREBASE_TOKEN, token);
		ed.apply();
	}

	public static String getFirebaseToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		// Null until a token has been saved.
		return sp.getString(ST_KEY_FIREBASE_TOKEN, null);
	}

	public static void saveInitialFirebaseSubscriptionDone(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// One-way flag: this is the only write, and it only sets true.
		ed.putBoolean(ST_KEY_INITIAL_FIREBASE_SUBSCRIPTION_DONE, true);
		ed.apply();
	}

	public static boolean isInitialFirebaseSubscriptionDone(Context context) {
		SharedPreferences sp = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		return sp.getBoolean(ST_KEY_INITIAL_FIREBASE_SUBSCRIPTION_DONE, false);
	}

    private static String getPrefsName(Context ctx) {
    	// Resolves the name from R.string.shared_prefs_name on first use and keeps it for the
    	// process, so later contexts reuse it. A null or empty cached value triggers another
    	// lookup.
    	if (STOPIT_PREFS == null || STOPIT_PREFS.isEmpty()){
    		STOPIT_PREFS = ctx.getString(R.string.shared_prefs_name);
		}
		return STOPIT_PREFS;
	}
}
