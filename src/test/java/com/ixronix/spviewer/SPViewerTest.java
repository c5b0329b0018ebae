/*
 * Starts SPViewer as Android would: from the launcher, from a picker result answered by a fake
 * MediaStore provider, or from a VIEW intent for a file in src/test/pictures. The helpers build
 * MotionEvents on one shared clock, draw the Screen into a bitmap to read the colour at its
 * centre, and advance the paused main looper for anything timed. Sensor readings reach the viewer
 * through the shadow SensorManager, and dialogs and started activities are read back through
 * Robolectric shadows.
 */
package com.ixronix.spviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;

/**
 * Jobs 1 to 8 of JOBS.md, run through SPViewer as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SPViewerTest {

	/**
	 * Names of files under src/test/pictures, found through Picture. The tests expect BE to hold R
	 * then B, LE to hold R, G and B, and JPEG to be a single yellow picture.
	 */
	static final String BE = "red-blue-80x60-be.MPO";
	static final String LE = "red-green-blue-60x80-le.mpo";
	static final String JPEG = "yellow-80x60.jpg";

	/**
	 * MediaStore's part: answers the DATA column with the picture's path.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Returning true marks the provider as loaded, so the resolver can route queries to it.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The test fails here, inside the app's own query, if it asks for any column other
			// than DATA.
			assertArrayEquals(new String[] { MediaStore.Images.Media.DATA }, columns);
			MatrixCursor cursor = new MatrixCursor(columns);
			// The uri, selection and arguments are ignored, so every picked item resolves to BE's
			// path and OpenPickedPicture expects "R".
			cursor.addRow(new Object[] { Picture(BE) });
			return cursor;
		}
		/**
		 * The other operations do nothing; the tests only query.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static String Picture(String name) {
		// The relative path resolves against the working directory, so the tests must run from the
		// folder that holds src/test.
		return new File("src/test/pictures", name).getAbsolutePath();
	}

	/**
	 * Starts SPViewer with a picture sent by another app.
	 */
	static SPViewer View(String path) {
		// Uri.fromFile gives a file uri with no MIME type, unlike OpenSentPicture, so the viewer
		// gets only the path.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// picture is laid out on return.
		return Robolectric.buildActivity(SPViewer.class, intent).setup().get();
	}

	static Screen ScreenOf(SPViewer viewer) {
		ViewGroup content = viewer.findViewById(android.R.id.content);
		// Relies on the Screen being the first child of the first child of the content view; any
		// other nesting throws ClassCastException.
		return (Screen) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * The colour shown in the middle of the picture: "R", "G", "B", "RG" (yellow) or "RGB" (grey).
	 */
	static String Shown(SPViewer viewer) {
		Screen screen = ScreenOf(viewer);
		// The bitmap is 1000x1000 whatever the view's size, so the centre of mDestRect must fall
		// inside it or getPixel throws.
		Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		int c = bitmap.getPixel(screen.mDestRect.centerX(), screen.mDestRect.centerY());
		// Each channel counts only above 128: pure red (255, 0, 0) gives "R", yellow (255, 255, 0)
		// gives "RG", and any pixel with all three channels above 128 gives "RGB".
		return (Color.red(c) > 128 ? "R" : "") + (Color.green(c) > 128 ? "G" : "")
				+ (Color.blue(c) > 128 ? "B" : "");
	}

	/**
	 * One clock for every gesture. Nothing here resets it, so each event time is later than the
	 * one before.
	 */
	static long mTime = SystemClock.uptimeMillis();

	static void Touch(SPViewer viewer, int action, float x, long downTime) {
		// Every event is at y 100 with meta state 0. The caller's downTime ties each move and up
		// to its down.
		viewer.onTouchEvent(MotionEvent.obtain(downTime, mTime, action, x, 100, 0));
	}

	/**
	 * One finger down at the first x, moved through the others, then up.
	 */
	static void Swipe(SPViewer viewer, float... xs) {
		// A new gesture begins 1000 ms after the last event, far past the 100 ms gap DoubleTap
		// uses, so two swipes are not read as one gesture.
		long down = mTime += 1000;
		Touch(viewer, MotionEvent.ACTION_DOWN, xs[0], down);
		for (int i = 1; i < xs.length; i++) {
			// Moves are 20 ms apart. Swipe(viewer, 300, 200) sends a down at 300, one move to 200
			// 20 ms later, and an up at 200.
			mTime += 20;
			Touch(viewer, MotionEvent.ACTION_MOVE, xs[i], down);
		}
		// The clock is not advanced here, so the up has the same time as the last move.
		Touch(viewer, MotionEvent.ACTION_UP, xs[xs.length - 1], down);
	}

	static void Tap(SPViewer viewer) {
		long down = mTime += 1000;
		Touch(viewer, MotionEvent.ACTION_DOWN, 100, down);
		// Down and up at the same x, 50 ms apart, with no move between them.
		mTime += 50;
		Touch(viewer, MotionEvent.ACTION_UP, 100, down);
	}

	static void DoubleTap(SPViewer viewer) {
		Tap(viewer);
		// The second down comes 100 ms after the first tap's up, and its up 50 ms after that.
		long down = mTime += 100;
		Touch(viewer, MotionEvent.ACTION_DOWN, 100, down);
		mTime += 50;
		Touch(viewer, MotionEvent.ACTION_UP, 100, down);
	}

	/**
	 * Two fingers on one line, first at the given distance, then at the other.
	 */
	static void Pinch(SPViewer viewer, float from, float to) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100;
			coords[i].y = 100;
		}
		// Only two ACTION_MOVE events are sent, with no down, pointer-down or up. Both pointers
		// sit at (100, 100), and pointer 1 is moved right by each distance in turn. Pinch(100,
		// 200) puts it at x 200, then x 300, which doubles the spread.
		for (float distance : new float[] { from, to }) {
			coords[1].x = 100 + distance;
			// Two pointers, precision 1, and 0 for every other field. Both events carry the same
			// time, because mTime is not advanced.
			viewer.onTouchEvent(MotionEvent.obtain(mTime, mTime, MotionEvent.ACTION_MOVE, 2,
					properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	static void Wait(long millis) {
		// idleFor advances the paused main looper's clock and runs every task due by then; Wait(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static CharSequence LatestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert dialog has been shown since the last reset.
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}

	@Test
	public void Start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launcher entry is read from the manifest, so a wrong launcher activity also fails
		// this test.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		Intent picker = shadowOf(controller.setup().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
	}

	@Test
	public void OpenPickedPicture() {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Media());
		SPViewer viewer = Robolectric.buildActivity(SPViewer.class).setup().get();
		Intent picker = shadowOf(viewer).getNextStartedActivity();
		// Media ignores the uri, so the item number makes no difference.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(viewer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals("R", Shown(viewer));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
		// Fitted inside the screen, keeping 80x60
		Screen screen = ScreenOf(viewer);
		// Checks that 80·h equals 60·w within 80, so the height may be one pixel off from
		// rounding. For example, an 800x600 rect gives 48000 on both sides.
		assertEquals(80 * screen.mDestRect.height(), 60 * screen.mDestRect.width(), 80);
		assertTrue(screen.mDestRect.left >= 0 && screen.mDestRect.top >= 0);
	}

	@Test
	public void OpenSentPicture() {
		Intent sent = new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.fromFile(new File(Picture(JPEG))), "image/jpeg");
		// The manifest's intent filter must send VIEW of image/jpeg to SPViewer.
		assertEquals(SPViewer.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(sent, 0).activityInfo.name);

		SPViewer viewer = Robolectric.buildActivity(SPViewer.class, sent).setup().get();
		// A picture given in the intent must not open the picker.
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertEquals("RG", Shown(viewer));
	}

	@Test
	public void Browse() {
		SPViewer viewer = View(Picture(BE));
		// A swipe from right to left is expected to go forward, and one from left to right to go
		// back.
		Swipe(viewer, 300, 200);
		assertEquals("B", Shown(viewer));
		Swipe(viewer, 100, 200);
		assertEquals("R", Shown(viewer));
	}

	@Test
	public void MultiPictureIndex() {
		// Little-endian, three images, portrait; the ends hold
		SPViewer viewer = View(Picture(LE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
		assertEquals("R", Shown(viewer));
		Swipe(viewer, 300, 200);
		assertEquals("G", Shown(viewer));
		// A swipe with two moves still steps only one picture, from G to B.
		Swipe(viewer, 300, 200, 100);
		assertEquals("B", Shown(viewer));
		Swipe(viewer, 100, 200);
		assertEquals("G", Shown(viewer));
		Swipe(viewer, 100, 200, 300);
		assertEquals("R", Shown(viewer));

		// A swipe under 4 px changes nothing
		Screen screen = ScreenOf(viewer);
		// Calls the Screen directly, without touch handling.
		screen.ScrollView(3, 0);
		assertEquals("R", Shown(viewer));
	}

	@Test
	public void NoUsableIndex() throws Exception {
		// A JPEG named .mpo has no MP index: one picture, and a swipe pans it
		File copy = File.createTempFile("plain", ".MpO");
		// REPLACE_EXISTING is needed because createTempFile has already created the empty file.
		java.nio.file.Files.copy(new File(Picture(JPEG)).toPath(), copy.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SPViewer viewer = View(copy.getAbsolutePath());
		assertEquals("RG", Shown(viewer));
		Swipe(viewer, 300, 200);
		// The picture stays the same because the swipe only pans it.
		assertEquals("RG", Shown(viewer));
	}

	@Test
	public void UnreadableMpo() throws Exception {
		View(Picture("missing.mpo"));
		assertEquals("この画像ファイルは読めません", LatestMessage());
		// A file that is no picture gets the same dialog
		ShadowAlertDialog.reset();
		// createTempFile leaves the file empty, so it holds no image data.
		View(File.createTempFile("notes", ".jpg").getAbsolutePath());
		assertEquals("この画像ファイルは読めません", LatestMessage());
	}

	@Test
	public void PinchZoom() {
		SPViewer viewer = View(Picture(BE));
		Screen screen = ScreenOf(viewer);
		Pinch(viewer, 100, 200);
		// BE is 80 px wide, and doubling the finger spread halves the visible source width from 80
		// to 40.
		assertEquals(40, screen.mSrcRect.width());

		// Zoomed in, a swipe pans and stays inside the picture
		Swipe(viewer, 100, 300, 500);
		assertEquals("R", Shown(viewer));
		// Dragging right as far as 400 px is expected to stop at the left edge of the picture.
		assertEquals(0, screen.mSrcRect.left);
		Swipe(viewer, 900, 500, 100);
		// Dragging the other way stops at the right edge, x 80, the picture's width.
		assertEquals(80, screen.mSrcRect.right);

		// Never below 1
		Pinch(viewer, 200, 50);
		assertEquals(80, screen.mSrcRect.width());
		assertEquals(0, screen.mSrcRect.left);
	}

	@Test
	public void SlideShow() {
		SPViewer viewer = View(Picture(LE));
		DoubleTap(viewer);
		String[] seen = new String[6];
		for (int i = 0; i < seen.length; i++) {
			// Integer division makes each wait 666 ms.
			Wait(2000 / 3);
			seen[i] = Shown(viewer);
		}
		// The double tap's down and up each step once; then back and forth, turning at both ends
		assertArrayEquals(new String[] { "G", "R", "G", "B", "G", "R" }, seen);

		Tap(viewer);
		String stopped = Shown(viewer);
		// Three seconds is far longer than the gap between steps above, so any step still running
		// would show.
		Wait(3000);
		assertEquals(stopped, Shown(viewer));
	}

	@Test
	public void LookAround() {
		// The sensor must be added before the viewer starts, so that the viewer finds it when it
		// registers.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(sensor);
		SPViewer viewer = View(Picture(LE));

		String[] seen = new String[5];
		// Only values[0] varies; the other two stay 0. The expected list pairs the readings 5, 7,
		// 9, 13 and 9 with G, G, B, B and G.
		float[] azimuth = { 5, 7, 9, 13, 9 };
		for (int i = 0; i < azimuth.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] { azimuth[i], 0, 0 }).build());
			seen[i] = Shown(viewer);
		}
		assertArrayEquals(new String[] { "G", "G", "B", "B", "G" }, seen);

		// Ignored while the slide show runs
		ScreenOf(viewer).StartTimer(true);
		String running = Shown(viewer);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { 40, 0, 0 }).build());
		assertEquals(running, Shown(viewer));

		// The sensor is let go while the app is away, and taken again on return
		ActivityController<SPViewer> away = Robolectric.buildActivity(SPViewer.class).setup().pause();
		assertFalse(shadowOf(sensors).hasListener(away.get()));
		away.resume();
		assertTrue(shadowOf(sensors).hasListener(away.get()));
	}

	@Test
	public void Menu() {
		SPViewer viewer = Robolectric.buildActivity(SPViewer.class).setup().get();
		// Takes the picker intent started at launch, so that later reads see only what the menu
		// starts.
		shadowOf(viewer).getNextStartedActivity();
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		assertEquals("Gallery", menu.findItem(R.id.gallery).getTitle());
		assertEquals("Sample", menu.findItem(R.id.sample).getTitle());

		viewer.onOptionsItemSelected(menu.findItem(R.id.gallery));
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(viewer).getNextStartedActivity().getAction());

		viewer.onOptionsItemSelected(menu.findItem(R.id.sample));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal and any work the click posted before the checks.
		Wait(0);
		assertFalse(ask.isShowing());
		assertNull(shadowOf(viewer).getNextStartedActivity());

		viewer.onOptionsItemSelected(menu.findItem(R.id.sample));
		// Only the positive button is expected to open SampleListActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait(0);
		assertEquals(SampleListActivity.class.getName(),
				shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}
}
