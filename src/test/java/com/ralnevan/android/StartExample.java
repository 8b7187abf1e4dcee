package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would, with Robolectric as its host. It starts the
 * game-server stand-in, launches the launcher activity, plays the system (DownloadService binding)
 * and the browser engine (page started/finished), then prints what the screen holds and saves
 * target/start.png. Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// GameTestSupport plays the system (DownloadService binding) and starts the game server.
		WebGameFrameworkActivity activity = GameTestSupport.launchSignedIn();
		String url = GameTestSupport.lastUrl(activity);
		System.out.println("Game view loaded: " + url);
		GameTestSupport.loadPage(activity, url);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The bars slide in over two seconds: draw frames as a screen would.
		for (int frame = 0; frame < 30; frame++) {
			drawFrame(root, bitmap);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("Screen:");
		print(root, "  ");
		drawFrame(root, bitmap);
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/** Draws one frame at the current time, as the screen's renderer would. */
	private static void drawFrame(View root, Bitmap bitmap) throws Exception {
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(root);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		drawingTime.setLong(info, SystemClock.uptimeMillis());
		root.draw(new Canvas(bitmap));
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getLeft() + "," + view.getTop()
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
