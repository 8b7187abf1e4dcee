/*
 * Checks from the WebGameFrameworkActivity log that the MenuButtonURLs line comes before
 * onSplashComplete, which comes before onLoginComplete for user 10001.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void listenersHearSplashCompleteThenLoginAfterOnCreate() throws Exception {
		GameTestSupport.launchSignedIn();
		List<String> lines = new ArrayList<String>();
		int created = -1;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebGameFrameworkActivity")) {
			// Keeps the index of the last MenuButtonURLs line; it stays -1 if there is none, which
			// fails the assertion.
			created = item.msg.startsWith("######MenuButtonURLs") ? lines.size() : created;
			lines.add(item.msg);
		}
		int splash = lines.indexOf("onSplashComplete");
		assertTrue(lines.toString(), created >= 0 && created < splash && splash < lines.indexOf("onLoginComplete 10001"));
	}
}
