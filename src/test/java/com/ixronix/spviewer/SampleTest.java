/*
 * Tests the sample list and the sample download against SampleSite, which serves a local folder,
 * with the JVM's HTTP proxy properties pointed at the site. Network work finishes off the main
 * thread, so Until polls: it sleeps in real time and runs the main looper between checks. The
 * helpers Shown, Swipe, Wait and LatestMessage come from SPViewerTest. Each test that starts a
 * site stops it in StopSite.
 */
package com.ixronix.spviewer;

import static com.ixronix.spviewer.SPViewerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import samplesite.SampleSite;

/**
 * Jobs 9 and 10 of JOBS.md, against the stand-in sample site in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleTest {

	/**
	 * Stays null in tests that start no site, hence the check in StopSite.
	 */
	private HttpServer mSite;

	/**
	 * Points the app's HTTP at the given port, as the proxy.
	 */
	static void Proxy(int port) {
		// System properties last for the rest of the JVM, so each test that uses the network calls
		// Proxy first.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	void Site(File folder) throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the proxy.
		mSite = SampleSite.Start(folder, 0);
		Proxy(mSite.getAddress().getPort());
	}

	@After
	public void StopSite() {
		if (mSite != null) mSite.stop(0);
	}

	/**
	 * Runs the main looper until the condition holds, for at most the given time.
	 */
	static void Until(BooleanSupplier done, long millis) throws InterruptedException {
		// Measured in wall-clock time. It returns at once if the condition already holds, and
		// fails with "timed out" once millis have passed.
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Runs the main-looper tasks posted by background work, such as setting the adapter.
			Wait(0);
		}
	}

	/**
	 * Starts the sample list with the given intent, and waits for its list.
	 */
	static SampleListActivity List(Intent request) throws Exception {
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class, request).setup().get();
		ListView view = list.findViewById(R.id.listview);
		// The adapter is set only when loading finishes, so a non-null adapter means the list is
		// ready.
		Until(() -> view.getAdapter() != null, 5000);
		return list;
	}

	static void Pick(SampleListActivity list, int row) {
		ListView view = list.findViewById(R.id.listview);
		// No row view is passed; the position and id are both the row.
		view.performItemClick(null, row, row);
	}

	@Test
	public void SampleList() throws Exception {
		Site(new File("stubs/samplesite/site"));
		SampleListActivity list = List(new Intent());
		ListView view = list.findViewById(R.id.listview);
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("Red Blue", view.getAdapter().getItem(0));
		assertEquals("Red Green Blue", view.getAdapter().getItem(1));

		Pick(list, 1);
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("http://viewer-samples.example/spviewer/sample2.mpo",
				result.getStringExtra(SampleListActivity.EXTRA_SAMPLE_URL));
		// The size is expected to come through as an int extra.
		assertEquals(2257, result.getIntExtra(SampleListActivity.EXTRA_SAMPLE_SIZE, 0));
	}

	@Test
	public void BadIndex() throws Exception {
		File folder = Files.createTempDirectory("site").toFile();
		// 99999999999 is larger than Integer.MAX_VALUE (2147483647). The test expects one row that
		// holds the error message.
		Files.write(new File(folder, "index.txt").toPath(), "99999999999,Too big\n".getBytes());
		Site(folder);
		ListView view = List(new Intent()).findViewById(R.id.listview);
		assertEquals("画像情報の取得に失敗しました", view.getAdapter().getItem(0));
	}

	@Test
	public void NoSite() throws Exception {
		int port;
		// The port is freed as soon as it is found, so the proxy points at a port nothing listens
		// on.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Proxy(port);
		SPViewer viewer = Robolectric.buildActivity(SPViewer.class).setup().get();
		SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class).setup().get();
		// The list is expected to finish by itself once the connection fails, within 12 seconds.
		Until(list::isFinishing, 12000);
		// The two activities come from separate controllers, so the list's result is passed to the
		// viewer by hand.
		shadowOf(viewer).callOnActivityResult(SPViewer.REQUEST_SAMPLE_LIST, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		assertEquals("インターネットに接続できません", LatestMessage());
	}

	@Test
	public void SampleDownload() throws Exception {
		Site(new File("stubs/samplesite/site"));
		SPViewer viewer = Robolectric.buildActivity(SPViewer.class).setup().get();
		shadowOf(viewer).getNextStartedActivity();
		// A menu item that carries only the id is enough for onOptionsItemSelected.
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.sample));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait(0);
		Intent request = shadowOf(viewer).getNextStartedActivity();

		SampleListActivity list = List(request);
		Pick(list, 0);
		// The list's result goes back under the request the viewer itself started.
		shadowOf(viewer).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// "RGB" is taken to mean the sample is not drawn yet; the loop waits until the centre
		// changes.
		Until(() -> !"RGB".equals(Shown(viewer)), 5000);
		assertEquals("R", Shown(viewer));
		Swipe(viewer, 300, 200);
		assertEquals("B", Shown(viewer));
	}

	@Test
	public void MissingSample() throws Exception {
		Site(new File("stubs/samplesite/site"));
		SPViewer viewer = Robolectric.buildActivity(SPViewer.class).setup().get();
		// sample9.mpo is not in the site folder, so the site answers 404; the size 100 is never
		// checked.
		Intent result = new Intent()
				.putExtra(SampleListActivity.EXTRA_SAMPLE_URL, "http://viewer-samples.example/spviewer/sample9.mpo")
				.putExtra(SampleListActivity.EXTRA_SAMPLE_SIZE, 100);
		shadowOf(viewer).callOnActivityResult(SPViewer.REQUEST_SAMPLE_LIST, Activity.RESULT_OK, result);
		Until(() -> "画像の取得に失敗しました".equals(LatestMessage()), 5000);
	}
}
