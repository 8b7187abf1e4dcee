/*
 * Holds one push-notification payload (message, collapse key, style, sound, icon URL and string
 * extras) and converts it to and from a JSONObject using the private KEY_* names. fromJsonObject
 * fills the fields from JSON, toJsonObject writes back only the non-empty optional fields, and the
 * setters let a caller build or change a payload in between. Every string field starts as "", so
 * the length checks in toJsonObject never see null on a default-constructed object.
 */
package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload {
	private String _message = "";
	private String _collapseKey = "";
	private String _style = "";
	private String _sound = "";
	private String _iconUrl = "";
	/**
	 * Hashtable rejects null keys and values; setExtras swaps in the caller's map itself, and
	 * getExtras hands out this same live map.
	 */
	private Map<String, String> _extras = new Hashtable<String, String>();

	public RemoteNotificationPayload() {
	}

	public RemoteNotificationPayload(String message) {
		_message = message;
	}

	public RemoteNotificationPayload(JSONObject payload) {
		fromJsonObject(payload);
	}
	
	public void fromJsonObject(JSONObject payload) {
		// optString yields "" for an absent key, so a missing field resets that field to empty
		// rather than keeping its old value.
		_message = payload.optString(KEY_MESSAGE);
		_collapseKey = payload.optString(KEY_COLLAPSE_KEY);
		_style = payload.optString(KEY_STYLE);
		_sound = payload.optString(KEY_SOUND);
		_iconUrl = payload.optString(KEY_ICON_URL);
		try {
			JSONObject extras = payload.optJSONObject(KEY_EXTRAS);
			// Extras are added on top of whatever the map already holds: nothing is cleared first,
			// and a repeated key overwrites the earlier value.
			if (extras != null) {
				Iterator<String> iter = extras.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = extras.getString(key);
					_extras.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject toJsonObject() {
		JSONObject payload = new JSONObject();
		try {
			// Only the message is always written; each optional key below is emitted only when its
			// value is non-empty.
			payload.put(KEY_MESSAGE, _message);
			if (_collapseKey.length() > 0) {
				payload.put(KEY_COLLAPSE_KEY, _collapseKey);
			}
			
			if (_iconUrl.length() > 0) {
				payload.put(KEY_ICON_URL, _iconUrl);
			}

			if (_sound.length() > 0) {
				payload.put(KEY_SOUND, _sound);
			}
			
			if (_style.length() > 0) {
				payload.put(KEY_STYLE, _style);
			} else if (_style.length() == 0 && _iconUrl.length() > 0) {
				// an icon without an explicit style defaults to "normal"
				payload.put(KEY_STYLE, "normal");
			}
			
			// An empty extras map produces no extras key rather than an empty object.
			if (_extras.size() > 0) {
				JSONObject extras = new JSONObject();

				Iterator<String> iter = _extras.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = _extras.get(key);
					extras.put(key, value);
				}				
				
				payload.put(KEY_EXTRAS, extras);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return payload;
	}
	
	public String getMessage() {
		return _message;
	}

	public String getCollapseKey() {
		return _collapseKey;
	}

	public String getStyle() {
		return _style;
	}
	
	public String getSound() {
		return _sound;
	}	

	public void setSound(String sound) {
		_sound = sound;
	}
	
	public String getIconUrl() {
		return _iconUrl;
	}
	
	public Map<String, String> getExtras() {
		return _extras;
	}
	
	public void setMessage(String message) {
		_message = message;
	}

	public void setCollapseKey(String collapseKey) {
		_collapseKey = collapseKey;
	}
	
	public void setStyle(String style) {
		_style = style;
	}
	
	public void setIconUrl(String iconUrl) {
		_iconUrl = iconUrl;
	}
	
	public void setExtras(Map<String, String> extras) {
		_extras = extras;
	}
	
	public String toString() {
		StringBuffer extrasStr = new StringBuffer();
		extrasStr.append("{");
		// Builds "{k1:v1,k2:v2}", adding a comma only when another entry follows; an empty map
		// gives "{}".
		Iterator<String> iter = _extras.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = _extras.get(key);
			extrasStr.append(key + ":" + value);
			if (iter.hasNext()) {
				extrasStr.append(",");
			}
		}
		extrasStr.append("}");
		
		return "RemoteNotificationPayload" + " message[" + _message + "]" + " collapseKey[" + _collapseKey + "]" + " style[" + _style + "]"
				+ " iconUrl[" + _iconUrl + "]" + " extras[" + extrasStr.toString() + "]";
	}

	private static final String KEY_MESSAGE = "message";
	private static final String KEY_COLLAPSE_KEY = "collapseKey";
	private static final String KEY_ICON_URL = "iconUrl";
	private static final String KEY_STYLE = "style";
	private static final String KEY_EXTRAS = "extras";
	private static final String KEY_SOUND = "sound";
}
