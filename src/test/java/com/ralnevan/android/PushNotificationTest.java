/*
 * Tests C2DMBaseReceiver with broadcasts sent through the application and drained on the main
 * looper. The CN cases send SHOW_NOTIFICATION: with the game closed a notification is posted with
 * an icon fetched from GameServer, and with the game open the intent goes only to the listener.
 * The JP cases initialize the JP region and check the stored registration id and a payload's
 * sound. The listener is set through a static setter and the region lives in the ServerConfig
 * singleton, so both are restored after each test.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.stubs.GameServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final GameServer server = GameServer.start();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, before a JP initialize can change it.
	 */
	private final Ralnevan.Region region = ServerConfig.getInstance().region;
	/**
	 * Last intent the listener received; it stays null if the listener is never called.
	 */
	private Intent heard;

	@After
	public void restore() {
		C2DMBaseReceiver.setListener(null);
		ServerConfig.getInstance().region = region;
	}

	/** Plays the system: the broadcast reaches the receiver the manifest declares. */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receiver's work on the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent showNotification(String id) {
		// The id becomes the notification tag; the message is JSON giving the style, an icon URL
		// on GameServer and the text.
		return new Intent("com.denachina.androidpn.client.SHOW_NOTIFICATION").putExtra("NOTIFICATION_ID", id)
				.putExtra("NOTIFICATION_MESSAGE", "{\"style\":\"normal\",\"iconUrl\":\"" + GameServer.BASE + "icon.png\",\"message\":\"体力已满\"}");
	}

	private void listen() {
		C2DMBaseReceiver.setListener(new RemoteNotification.RemoteNotificationListener() {
			public void handleReceive(Context context, Intent intent) {
				heard = intent;
			}
		});
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void cnMessageWhileClosedPostsNotificationWithFetchedIcon() throws Exception {
		final ActivityController<WebGameFrameworkActivity> game = GameTestSupport.launch();
		GameTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GameTestSupport.lastUrl(game.get()) != null;
			}
		});
		// Destroying the activity makes the game count as closed, so the receiver posts a
		// notification instead of calling the listener.
		game.pause().stop().destroy();
		listen();
		broadcast(showNotification("n7"));
		assertNull(heard);
		// Looked up by the message's id as tag and the receiver's fixed notification id.
		Notification n = shadowOf(notifications()).getNotification("n7", C2DMBaseReceiver.C2DM_BASE_RECEIVER_NOTIFICATION_ID);
		assertEquals(R.layout.notification_normal, n.contentView.getLayoutId());
		View view = n.contentView.apply(app, null);
		assertEquals("体力已满", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
		Bitmap icon = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.notification_image)).getDrawable()).getBitmap();
		// Reading a pixel shows the icon bitmap was fetched and decoded into the view.
		assertEquals(0xFFFFC800, icon.getPixel(10, 10));

		broadcast(showNotification("n9").putExtra("NOTIFICATION_MESSAGE", "{\"message\":\"no style or icon\"}"));
		// A message with no style or icon posts nothing new, so only the n7 notification remains.
		assertEquals(1, shadowOf(notifications()).size());
	}

	@Test
	public void cnMessageWhileOpenGoesOnlyToTheListener() throws Exception {
		GameTestSupport.launchSignedIn();
		listen();
		broadcast(showNotification("n8"));
		assertEquals("n8", heard.getStringExtra("NOTIFICATION_ID"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void jpRegistrationStoresTheIdUnlessItFailed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "app", activity);
		String registration = "com.google.android.c2dm.intent.REGISTRATION";
		broadcast(new Intent(registration).putExtra("registration_id", "reg-1").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// An intent with an error extra stores no id, even though it carries registration_id.
		assertEquals("", C2DMBaseReceiver.getRegistrationId());
		broadcast(new Intent(registration).putExtra("registration_id", "reg-2"));
		assertEquals("reg-2", C2DMBaseReceiver.getRegistrationId());
	}

	@Test
	public void jpMessageKeepsItsSoundThroughJson() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "app", activity);
		RemoteNotificationPayload payload = C2DMBaseReceiver.extractPayloadFromIntent(new Intent().putExtra("message", "hi").putExtra("sound", "bell.mp3"));
		// The sound extra survives the trip through toJsonObject and back into a payload.
		assertEquals("bell.mp3", new RemoteNotificationPayload(payload.toJsonObject()).getSound());
	}
}
