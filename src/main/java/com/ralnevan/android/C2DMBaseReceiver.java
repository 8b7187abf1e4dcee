/*
 * Receives push-notification broadcasts and routes them by the configured server region. For JP it
 * handles the C2DM registration and receive actions, for CN a single show-notification action, and
 * any other region or action is ignored. Registration ids are saved in a private SharedPreferences
 * file. The last Context passed to onReceive is kept in a static field so getRegistrationId can
 * read that file later. Incoming messages go to the static listener when a current activity
 * exists; otherwise they become a RemoteNotificationPayload posted to the status bar, with a
 * custom RemoteViews layout and a downloaded icon when the app's resources allow it.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver for Google C2DMessaging.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
    private static final String TAG = "C2DMBaseReceiver";

    /**
     * SharedPreferences file name and key for the JP registration id; setRegistrationId writes
     * them and getRegistrationId reads them.
     */
    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID_KEY = "dm_registration";

    /**
     * Fixed notification id that notify pairs with the payload's collapse key as tag. A new
     * message with the same collapse key replaces the earlier entry, while different keys produce
     * separate entries.
     */
    public final static int C2DM_BASE_RECEIVER_NOTIFICATION_ID = 1;

    /**
     * Only STYLE_LARGEICON changes behaviour (layout, date format and when the custom view is
     * used); any other style value, including an empty one, takes the normal path.
     */
    public static final String STYLE_NORMAL = "normal";

    public static final String STYLE_LARGEICON = "largeIcon";

    /**
     * Null until the first broadcast arrives, and getRegistrationId returns an empty string while
     * it is null.
     */
    private static Context _context = null;
    
    /**
     * A single listener; setting a new one replaces the previous one, and while it is null,
     * messages received with an activity open are dropped.
     */
    private static RemoteNotification.RemoteNotificationListener _listener = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.i(TAG, "Received Intent: " + intent.toString());

        // Stored before any region or action check, so the context is remembered even for
        // broadcasts that are then ignored.
        _context = context;

        try {
            Ralnevan.Region region = ServerConfig.getInstance().getRegion();
            if (region == Ralnevan.Region.JP) {
                // JP uses the C2DM actions: REGISTRATION carries the outcome of a registration
                // request and RECEIVE carries a message.
                if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                    this._handleRegistration(context, intent);
                    
                } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                    this._handleMessage(context, intent);
                }
            } else if (region == Ralnevan.Region.CN) {
                // CN messages arrive under a different action and carry their content as a JSON
                // string, which extractPayloadFromIntent parses.
                if (intent.getAction().equals("com.denachina.androidpn.client.SHOW_NOTIFICATION")) {
                    this._handleMessage(context, intent);
                }
            }
        } catch (SDKException e) {
            // A failing region lookup is only printed and the broadcast is then dropped.
            e.printStackTrace();
        }
    }
    
    public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
    	_listener = listener;
    }

    /**
     * Returns the stored id only in JP and only after onReceive has captured a context. In every
     * other case, including when nothing has been stored yet, it returns an empty string.
     */
    public static String getRegistrationId() {
        String registrationId = "";
        try {
            Ralnevan.Region region = ServerConfig.getInstance().getRegion();
            if (region == Ralnevan.Region.JP) {
                if (_context != null) {
                    registrationId = _context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REGISTRATION_ID_KEY, "");
                    if (registrationId.length() > 0) {
                        MLog.v(TAG, "Got stored C2DM registration key.");
                    } else {
                        MLog.v(TAG, "No stored C2DM registration key to be recovered.");
                    }
                } else {
                    MLog.v(TAG, "Context == null");
                }
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }

        return registrationId;
    }

    /**
     * commit() writes synchronously before returning; outside JP nothing is written.
     */
    protected static void setRegistrationId(Context context, String registrationId) {
        try {
            Ralnevan.Region region = ServerConfig.getInstance().getRegion();
            if (region == Ralnevan.Region.JP) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(REGISTRATION_ID_KEY, registrationId);
                editor.commit();

                MLog.v(TAG, "C2DM registration key set");
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    public static void displayStatusBarNotification(Context context, Intent intent) {
        CharSequence appName = "";
        try {
            // Any failure while resolving the label leaves appName empty, so the notification
            // still posts, just with an empty title.
            if (context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null) {
                appName = context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            } else {
                appName = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
        if (payload == null) {
            // With no payload, for example when the region is neither JP nor CN, nothing is
            // posted.
            return;
        }
        CharSequence tickerText = payload.getMessage();
        CharSequence contentTitle = appName;
        CharSequence contentText = payload.getMessage();

        // getIdentifier returns 0 when no resource matches, hence the > 0 checks here and below;
        // without a drawable named icon, no notification is posted at all.
        int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

        if (icon > 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification n = new Notification(icon, tickerText, System.currentTimeMillis());
            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT
            // makes successive notifications share one PendingIntent whose extras are replaced.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // No default sound, vibration or lights; the payload's sound value is not used here.
            n.defaults = 0;

            int notificationImage = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            int notificationTitleResId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            int notificationTextResId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            int notificationTimeResId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
            int notificationLayout;
            String currentDateTimeString;
            // Large-icon style shows the locale's default short date and time, while normal style
            // shows only hour and minute, such as 3:07 PM.
            if (STYLE_LARGEICON.equals(payload.getStyle())) {
                notificationLayout = context.getResources().getIdentifier("notification_largeicon",
                        "layout", context.getPackageName());
                currentDateTimeString = DateFormat.getInstance().format(new Date());
            } else {
                notificationLayout = context.getResources().getIdentifier("notification_normal",
                        "layout", context.getPackageName());
                SimpleDateFormat sdfDateTime = new SimpleDateFormat("h:mm a");
                currentDateTimeString = sdfDateTime.format(new Date(System.currentTimeMillis()));
            }

            // For platforms that are 9+ and have the right content view
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD
                    && notificationLayout > 0 && notificationImage > 0
                    && notificationTitleResId > 0 && notificationTextResId > 0 && notificationTimeResId > 0
                    && (payload.getIconUrl() != null && payload.getIconUrl().length() > 0 || STYLE_LARGEICON.equals(payload.getStyle()))) {

                // Reached only on API level 9 or higher when the layout and all four view ids
                // exist and either an icon URL is present or the style is large-icon; otherwise
                // the platform's standard layout is used.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), notificationLayout);
                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    // The download blocks the calling thread. A failed or undecodable download
                    // falls back to the app icon.
                    Bitmap bm = _fetchImage(payload.getIconUrl());
                    if (bm != null) {
                        contentView.setImageViewBitmap(notificationImage, bm);
                    } else {
                        MLog.e(TAG, "Invalid icon URL: " + payload.getIconUrl());
                        contentView.setImageViewResource(notificationImage, icon);
                    }
                } else {
                    contentView.setImageViewResource(notificationImage, icon);
                }
                contentView.setTextViewText(notificationTitleResId, contentTitle);
                contentView.setTextViewText(notificationTextResId, contentText);
                contentView.setTextViewText(notificationTimeResId, currentDateTimeString);

                n.contentView = contentView;
                n.contentIntent = pendingIntent;

            } else {
                // Fills the platform's default layout with title, text and tap intent.
                n.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            }
            notificationManager.notify(payload.getCollapseKey(), C2DM_BASE_RECEIVER_NOTIFICATION_ID, n);
        }
    }

    /**
     * Falls back to defaultValue when the key is absent or its value is not a String, since
     * Bundle.getString returns null in both cases.
     */
    private static String _getStringFromBundle(Bundle bundle, String key, String defaultValue) {
        String out = bundle.getString(key);
        if (out == null) {
            out = defaultValue;
        }
        return out;
    }

    /**
     * Builds a payload from the intent extras in a per-region format. It returns null when the
     * region lookup fails, when the region is neither JP nor CN, or in CN when the message is not
     * JSON holding all three expected fields.
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Ralnevan.Region region = null;
        try {
            region = ServerConfig.getInstance().getRegion();
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
        if (region == Ralnevan.Region.JP) {
            // In JP each field is its own extra; missing ones become empty strings, except style,
            // which defaults to normal.
            String message = _getStringFromBundle(bundle, "message", "");
            String style = _getStringFromBundle(bundle, "style", STYLE_NORMAL);
            String sound = _getStringFromBundle(bundle, "sound", "");
            String collapseKey = _getStringFromBundle(bundle, "collapseKey", "");
            String iconUrl = _getStringFromBundle(bundle, "iconUrl", "");

            Map<String, String> extras = new HashMap<String, String>();

            RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
            payload.setStyle(style);
            payload.setCollapseKey(collapseKey);
            payload.setIconUrl(iconUrl);
            payload.setSound(sound);

            try {
                // Each extras value is read with optString, so numbers are stored as text; for
                // example {"id":5} yields the entry id -> "5". If the extras string is not valid
                // JSON, the map stays empty and the payload is still returned.
                JSONObject e = new JSONObject(_getStringFromBundle(bundle, "extras", "{}"));
                Iterator<String> keys = e.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = e.optString(key);
                    if (val != null) {
                        extras.put(key, val);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            payload.setExtras(extras);
            return payload;
        } else if (region == Ralnevan.Region.CN) {
            // In CN the whole notification is a JSON string, such as
            // {"style":"normal","iconUrl":"","message":"Hi"}. getString throws if any of the three
            // keys is missing, and the method then returns null.
            String message = _getStringFromBundle(bundle, "NOTIFICATION_MESSAGE", "");
            // The NOTIFICATION_ID extra serves as the collapse key, so repeated ids replace one
            // status-bar entry.
            String collapseKey = _getStringFromBundle(bundle, "NOTIFICATION_ID", "");

            String style = "";
            String iconUrl = "";
            String msg = "";

            try {
                JSONObject obj = new JSONObject(message);
                style = obj.getString("style");
                iconUrl = obj.getString("iconUrl");
                msg = obj.getString("message");

                // The payload is constructed with the raw JSON, then its message is replaced by
                // the parsed text.
                RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
                payload.setStyle(style);
                payload.setMessage(msg);
                payload.setCollapseKey(collapseKey);
                payload.setIconUrl(iconUrl);

                Map<String, String> extras = new HashMap<String, String>();

                try {
                    // Same extras parsing as the JP branch, plus a log line per entry.
                    JSONObject e = new JSONObject(_getStringFromBundle(bundle, "extras", "{}"));
                    Iterator<String> keys = e.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = e.optString(key);
                        MLog.e(TAG, "key:" + key + "value:" + val);
                        if (val != null) {
                            extras.put(key, val);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                payload.setExtras(extras);

                return payload;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @SuppressWarnings("unused")
    private void _showAlert(Context context, String message) {
        if (context != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(Ralnevan.getCurrentActivity()).create();
            alertDialog.setTitle(TAG);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Checks run in priority order: an error wins over unregistered, which wins over a new id.
     * Only the last case stores anything, so an unregistration leaves the stored id untouched.
     */
    private void _handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            MLog.e(TAG, "Error on registration:" + intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            MLog.v(TAG, "Unregistered.");
        } else if (registration != null) {
            setRegistrationId(context, registration);
            MLog.d(TAG, "Registration ID set: " + registration);
        }

    }

    private void _handleMessage(Context context, Intent intent) {
        Activity activity = Ralnevan.getCurrentActivity();
        // A non-null current activity is taken to mean the app is in the foreground.
        if (activity == null) {
            // app is closed, send the notification to the status bar
            displayStatusBarNotification(context, intent);
        } else {
            // app is open, call the handler, all further action is app specific
            this._notificationOccurred(context, intent);
        }
    }

    private void _notificationOccurred(Context context, Intent intent) {
        // Adds no logic of its own beyond forwarding to the listener.
        _notifyListenersOfReceive(context, intent);
    }

    /**
     * Downloads and decodes an image. It returns null on a malformed URL, on any connection or
     * read failure, or when BitmapFactory cannot decode the data. The connection is disconnected
     * in finally on every path.
     */
    private static Bitmap _fetchImage(String urlStr) {
        InputStream is = null;
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL imageURL = new URL(urlStr);
            conn = (HttpURLConnection) imageURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (MalformedURLException me) {
            MLog.e(TAG, "Image URL is malformed: " + urlStr);
            me.printStackTrace();
        } catch (Exception ex) {
            MLog.e(TAG, "Image not found at URL: " + urlStr);
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bm;
    }
    
    private static void _notifyListenersOfReceive(Context context, Intent intent) {
    	// With no listener registered, a message received in the foreground produces no visible
    	// result.
    	if (_listener != null) {
    		_listener.handleReceive(context, intent);
    	}
    }
}
