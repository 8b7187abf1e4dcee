/*
 * Keeps a single referrer string in a private preferences file and hands it out once. setReferrer
 * writes the value, and getReferrer returns it and removes it, so a second read returns null until
 * the referrer is set again.
 */
package com.ralnevan.android.bahamut;

import android.content.Context;
import android.content.SharedPreferences;

public class BahamutSharedPreferences {
	public static final String REF_DAT = "bahamut.dat";
	public static final String REFERRER="referrer";
	private static String TAG = BahamutSharedPreferences.class.getSimpleName();	

	public static String getReferrer(Context context) {
		SharedPreferences pref = context.getSharedPreferences(REF_DAT,Context.MODE_PRIVATE);
		String strReferrer = pref.getString(REFERRER, "");
		// An empty stored value counts as absent and yields null; commit writes synchronously, so
		// the removal is persisted before the value is returned.
		if(strReferrer.length() > 0){
			SharedPreferences.Editor e = pref.edit();
			e.remove(REFERRER);
			e.commit();
		}else{
			strReferrer =null;
		}
		return strReferrer;
	}

	public static void setReferrer(Context context,String referrer) {
		SharedPreferences pref = context.getSharedPreferences(REF_DAT,Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(REFERRER, referrer);
		e.commit();
	}
}
