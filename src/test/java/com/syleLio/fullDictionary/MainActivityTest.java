/*
 * Robolectric tests drive MainActivity through startup: on first launch it shows the install page
 * while a background copy joins asset parts into the database file and writes a version marker,
 * then loads the index page. When the marker already exists, the index page loads at once. The
 * fields locate the database and marker in one shared directory, and tests call wait8s after setup
 * before checking results. Other tests cover background start, the database quota callback and the
 * right helper.
 */
package com.syleLio.fullDictionary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The directory is taken from the parent of the "DBVer07" database path, so the database and
	 * marker sit side by side.
	 */
	File dbDir = RuntimeEnvironment.getApplication().getDatabasePath("DBVer07").getParentFile();
	File db = new File(dbDir, "DB_SyleLio_fullDictionary");
	File marker = new File(dbDir, "DBVer07");

	MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	String loaded(MainActivity activity) {
		// The activity's WebView is found by id 100, and its shadow reports the last URL loaded.
		return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
	}

	// Waits the 8 s, then for the copy thread to hand the launch page back to the main thread.
	void wait8s(MainActivity activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		// This polls at most 1000 times at 10 ms, about 10 s of real time, and stops once the page
		// no longer ends with install.html.
		for (int i = 0; i < 1000 && loaded(activity).endsWith("install.html"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The copying thread is stored statically because Robolectric builds the instance, and the
	 * test reads it afterwards.
	 */
	public static class CopyWatched extends MainActivity {
		static Thread copier;

		@Override
		void copyJoin(String nameAssetFile, String nameFile, String nameFileRuntime) throws IOException {
			copier = Thread.currentThread();
			super.copyJoin(nameAssetFile, nameFile, nameFileRuntime);
		}
	}

	@Test
	public void firstStartInstallsTheDatabase() throws Exception {
		MainActivity activity = Robolectric.buildActivity(CopyWatched.class).setup().get();
		assertEquals("file:///android_asset/www/install.html", loaded(activity));
		assertFalse(db.exists());
		wait8s(activity);
		// This passes only if copyJoin ran on a thread other than the main looper's.
		assertNotSame(Looper.getMainLooper().getThread(), CopyWatched.copier);
		// The expected database is asset 01001 followed by 01002, in that order.
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		parts.write(Files.readAllBytes(Paths.get("src/main/assets/01001")));
		parts.write(Files.readAllBytes(Paths.get("src/main/assets/01002")));
		assertArrayEquals(parts.toByteArray(), Files.readAllBytes(db.toPath()));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Ver")), Files.readAllBytes(marker.toPath()));
		assertEquals("file:///android_asset/www/index.html", loaded(activity));
	}

	@Test
	public void laterStartOpensAtOnce() throws Exception {
		// An empty marker is enough to skip installation, so no database file is ever created.
		dbDir.mkdirs();
		marker.createNewFile();
		MainActivity activity = start(null);
		assertEquals("file:///android_asset/www/index.html", loaded(activity));
		wait8s(activity);
		assertFalse(db.exists());
	}

	@Test
	public void failedCopyStillOpensTheApp() throws Exception {
		// A directory in place of the database file makes the copy fail, yet the index page still
		// loads and no marker is written.
		db.mkdirs();
		MainActivity activity = start(null);
		wait8s(activity);
		assertEquals("file:///android_asset/www/index.html", loaded(activity));
		assertFalse(marker.exists());
	}

	@Test
	public void startsInTheBackground() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cdvStartInBackground", true);
		assertTrue(shadowOf(start(intent)).isTaskMovedToBack());
		assertFalse(shadowOf(start(null)).isTaskMovedToBack());
	}

	@Test
	public void quotaRequestsReachTheApp() {
		WebView web = (WebView) start(null).findViewById(100);
		final long[] granted = new long[1];
		// A 199 MiB estimate (199 << 20 bytes) is granted as asked, while 200 MiB instead yields
		// the current quota of 5.
		shadowOf(web).getWebChromeClient().onExceededDatabaseQuota("u", "d", 5, 199L << 20, 0, quota -> granted[0] = quota);
		assertEquals(199L << 20, granted[0]);
		shadowOf(web).getWebChromeClient().onExceededDatabaseQuota("u", "d", 5, 200L << 20, 0, quota -> granted[0] = quota);
		assertEquals(5, granted[0]);
	}

	@Test
	public void rightKeepsTheLastCharacters() {
		// Null stays null, and a negative count gives "". A count past the length returns the
		// whole string, and "00012" with 3 keeps "012".
		assertNull(MainActivity.right(null, 3));
		assertEquals("", MainActivity.right("0001", -1));
		assertEquals("01", MainActivity.right("01", 3));
		assertEquals("012", MainActivity.right("00012", 3));
	}
}
