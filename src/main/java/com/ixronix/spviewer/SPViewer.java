/*
 * Activity that shows one picture in a Screen view and routes input to it. Pictures come from the
 * gallery picker, from an external ACTION_VIEW intent, or from the sample list, and each path ends
 * in Screen.OpenPicture or Screen.OpenSamplePicture. Touches with two or more pointers drive
 * zooming, and single touches go through a GestureDetector for hold, scroll and double tap. The
 * orientation sensor's first value is forwarded to the Screen between onResume, which registers
 * the listener, and onPause, which removes it.
 */
package com.ixronix.spviewer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.List;

public class SPViewer extends Activity implements SensorEventListener {

	private static final int REQUEST_GALLERY = 1;
	/**
	 * Public so that Dialog can start SampleListActivity with the same request code that
	 * onActivityResult checks.
	 */
	public static final int REQUEST_SAMPLE_LIST = 2;

	private Screen mScreen;
	private SensorManager sensor_manager;
	private GestureDetector gesDetect;
	public Dialog mDialog;

	private final SimpleOnGestureListener onGestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// ホールドされたとき
			mScreen.StartTimer(false);
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		        float distanceX, float distanceY) {
			// ズームされているとき画像をスクロールさせる
			mScreen.ScrollView(distanceX, distanceY);
			// GestureDetector reports these distances as the previous position minus the current
			// one.
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// ダブルタップされた時
			mScreen.StartTimer(true);
			return super.onDoubleTapEvent(e);
		}

	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);

		gesDetect = new GestureDetector(this, onGestureListener);

		// OpenPicture below calls into the Screen, so the Screen is created first.
		mScreen = new Screen(this);
		ll.addView(mScreen);
		mDialog = new Dialog(this);

		sensor_manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// 外部アプリからの時
			OpenPicture(getIntent());
		} else {
			// 通常通り
			CallGallery();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_spviewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Each menu choice first releases any fixed screen orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		switch (item.getItemId()) {
		case R.id.gallery:
			CallGallery();
			break;
		case R.id.sample:
			// With finish false, yes opens the sample list and no only closes the alert.
			mDialog.show(
			        "サンプル画像を取得するにはインターネットに接続する必要があります。\n"
			                + "インターネットに接続しますか?", 2, false);
			break;
		default:
			ret = false;
			break;
		}
		return ret;

	}

	/**
	 * 終了処理
	 * */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 中断処理
	 * */
	@Override
	protected void onPause() {
		super.onPause();
		// センサーを止める。onResumeで再び登録する
		sensor_manager.unregisterListener(this);
	}

	/**
	 * 再開処理
	 * */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// センサーを取得
		List<Sensor> sensors = sensor_manager
		        .getSensorList(Sensor.TYPE_ORIENTATION);

		// ORIENTATIONセンサーの要素が一個以上あれば
		if (sensors.size() > 0) {
			// 0番目のセンサーを取得
			Sensor sensor = sensors.get(0);
			// UI向けの更新間隔でリスナー登録
			sensor_manager.registerListener(this, sensor,
			        SensorManager.SENSOR_DELAY_UI);

		}

	}

	private void CallGallery() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * センサーの変化が発生した場合の処理。
	 * */
	@SuppressWarnings("deprecation")
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For the orientation sensor, values[0] is the azimuth in degrees.
			mScreen.SensorChange(event.values[0]);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 今の所使う予定なし
	}

	/**
	 * Resolves the intent's URI to a file path and hands it to the Screen. Any exception, such as
	 * a null URI or an empty cursor, ends the method without opening anything.
	 */
	private void OpenPicture(Intent data) {
		String filename;

		try {
			filename = data.getData().getPath();
			// 拡張子がなければコンテンツURIとして実ファイルのパスを問い合わせる
			if (filename.indexOf('.') == -1) {
				ContentResolver cr = getContentResolver();
				String[] columns = { MediaStore.Images.Media.DATA };
				Cursor c = cr.query(data.getData(), columns, null, null, null);
				try {
					c.moveToFirst();
					filename = c.getString(0);
				} finally {
					c.close();
				}
			}

			mScreen.StartTimer(false);
			mScreen.OpenPicture(filename);

		} catch (Exception e) {
		}
	}

	/**
	 * 戻り処理を行う。
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// サンプル画像の取得の時
		if ((requestCode == REQUEST_SAMPLE_LIST)
		        && (resultCode == Activity.RESULT_OK)) {

			// サンプル画像の大きさを取得
			mScreen.mSampleSize = data.getExtras().getInt(
			        SampleListActivity.EXTRA_SAMPLE_SIZE);
			// The timeout result from SampleListActivity carries only an empty URL, so getInt
			// returns 0 for the missing size and the no-connection message is shown instead.
			if (mScreen.mSampleSize > 0) {
				// サンプル画像を取得する
				String sample_url = data.getExtras().getString(
				        SampleListActivity.EXTRA_SAMPLE_URL);
				mScreen.OpenSamplePicture(sample_url);
			} else {
				mDialog.show("インターネットに接続できません", 0, false);
			}

		} else if ((requestCode == REQUEST_GALLERY)
		        && (resultCode == Activity.RESULT_OK)) {
			// ギャラリーから取得した時

			mScreen.StartTimer(false);
			OpenPicture(data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * タッチした場合の処理を行う。
	 * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// With two or more fingers, only the first two pointers set the zoom, and the gesture
		// detector does not see these events.
		if (event.getPointerCount() >= 2) {
			// 画像を拡大縮小させる
			mScreen.ZoomView(event.getX(0), event.getY(0), event.getX(1),
			        event.getY(1));
		} else {
			gesDetect.onTouchEvent(event);
		}
		return false;
	}
}
