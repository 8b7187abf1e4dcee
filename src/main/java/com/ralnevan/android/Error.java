/*
 * A mutable error value, a code and its description, that can be turned into JSON or into a log
 * line.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported by the SDK: a code and its description.
 */
public class Error {
	private int mCode = 0;
	private String mDescription = null;

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null description leaves
			// "description" out of the JSON.
			json.put("code", mCode);
			json.put("description", mDescription);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String toString() {
		return "Error code[" + mCode + "] description[" + mDescription + "]";
	}
}
