/*
 * Activity that downloads a sample index on a worker thread, lists its titles and returns the
 * chosen sample's URL and size to the caller. Each index line holds a size and a title: titles go
 * into the adapter and sizes go into picture_size at the same index. A Handler attaches the
 * adapter to the list on the main thread once the download ends. A second thread waits ten seconds
 * and, if no connection was made, returns RESULT_OK with only an empty URL.
 */
package com.ixronix.spviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像選択ダイアログ
 */
public class SampleListActivity extends Activity {
	// Return Intent extra
	public static String EXTRA_SAMPLE_URL = "sample_url";
	public static String EXTRA_SAMPLE_SIZE = "sample_size";

	// 情報取得ページ
	private static String SAMPLE_URL = "http://viewer-samples.example/spviewer/";

	// Member fields
	private ArrayAdapter<String> adapter;
	private ListView listView;
	/**
	 * Set by the download thread and read by the timeout thread, which is why it is volatile.
	 */
	private volatile boolean connected;
	private Handler mHandler = null;
	/**
	 * Size of each listed sample by list position; at most 100 index lines are parsed, and unset
	 * entries stay 0.
	 */
	private int[] picture_size = new int[100];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		connected = false;

		setContentView(R.layout.activity_inform_list);

		listView = (ListView) findViewById(R.id.listview);

		adapter = new ArrayAdapter<String>(SampleListActivity.this,
		        android.R.layout.simple_list_item_1);

		// Created on the main thread, so handleMessage runs there. The download thread sends one
		// message from its finally block, so the list is shown after both success and failure.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				listView.setAdapter(adapter);
			}
		};

		// サンプル画像情報の取得
		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection http = null;
				URL url;
				InputStream in = null;

				try {
					url = new URL(SAMPLE_URL + "index.txt");
					http = (HttpURLConnection) url.openConnection();
					http.setRequestMethod("GET");
					http.connect();
					connected = true;

					in = http.getInputStream();

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					int size = 1;
					byte[] buf = new byte[1024];

					while (size > 0) {
						size = in.read(buf);
						if (size > 0) {
							bytes.write(buf, 0, size);
						}
					}
					// 文字が読み込みの切れ目で割れないよう、まとめて変換する
					String src = bytes.toString();
					// 各行は「サイズ,タイトル」の形式
					int start = 0;
					int address = 0;
					int count = 0;
					while ((start < src.length())
					        && (count < picture_size.length)) {
						// 数字が現れるまで読み飛ばす
						for (; (start < src.length())
						        && ((src.charAt(start) < '0') || (src
						                .charAt(start) > '9')); start++) {
						}
						address = src.substring(start).indexOf(',');
						if (address == -1) {
							break;
						}
						// indexOf works on the substring, so adding start makes address absolute.
						// Trace for the text 120,Cat then a newline then 85,Dog: start 0, comma at
						// 3, size 120, newline at 7, so start becomes 7 and the title is Cat. On
						// the next pass the newline is skipped to 8, the comma is at 10, the size
						// is 85, and with no newline start becomes 14 and the title is Dog.
						address += start;
						picture_size[count++] = Integer.parseInt(src.substring(start,
								address));
						int end = src.substring(start).indexOf('\n');
						if (end == -1) {
							start = src.length();
						} else {
							start += end;
						}
						adapter.add(src.substring(address + 1, start));
					}
				} catch (Exception e) {
					adapter.add("画像情報の取得に失敗しました");
				} finally {
					mHandler.sendMessage(new Message());
					try {
						if (http != null)
							http.disconnect();
						if (in != null)
							in.close();
					} catch (Exception ex) {
					}
				}
			}
		}).start();

		// リストのクリックイベント処理
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				Intent intent = new Intent();
				// Sample files are numbered from 1, so list position 0 maps to sample1.mpo.
				String sample_url = SAMPLE_URL + "sample"
						+ String.valueOf(position +1) + ".mpo";

				intent.putExtra(EXTRA_SAMPLE_SIZE, picture_size[position]);
				intent.putExtra(EXTRA_SAMPLE_URL, sample_url);
				setResult(Activity.RESULT_OK, intent);
				finish();

			}

		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 10秒間経っても接続されなければ空のURLを返して終了する
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
				}
				if (!connected) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_SAMPLE_URL, "");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}).start();
	}

}
