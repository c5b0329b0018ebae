/*
 * Builds and shows a non-cancelable alert on the SPViewer activity, picking its buttons by a
 * numeric type code. Depending on the type and on the finish flag given to show, a button ends the
 * activity, opens SampleListActivity for a result under SPViewer.REQUEST_SAMPLE_LIST, or just
 * closes the alert.
 */
package com.ixronix.spviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class Dialog {

	/**
	 * Host activity; the constructor casts the given context to SPViewer, so any other kind of
	 * context throws ClassCastException.
	 */
	private SPViewer mParent;
	/**
	 * The button listeners read this when clicked, not when the alert is built, so the flag from
	 * the most recent show call applies to every open alert.
	 */
	private boolean mFinish;

	public Dialog(Context context) {
		mParent = (SPViewer) context;
	}

	/**
	 * Type 0 gives one OK button and types 1 to 3 give yes and no buttons; any other type adds no
	 * button. The finish flag only affects the buttons that check mFinish: OK, and no in types 1
	 * to 3.
	 */
	public void show(String msg, int type, boolean finish) {

		mFinish = finish;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
		        mParent);

		// アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.title_activity_spviewer);

		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(msg);

		if (type == 0) {
			// アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setPositiveButton("OK",
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        if (mFinish) {
						        // activityを終了させる
						        mParent.finish();
					        }
				        }
			        });
		} else if (type == 1) {
			// アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setPositiveButton("はい",
			        new DialogInterface.OnClickListener() {
				        // In type 1, yes ends the activity whatever the finish flag is.
				        public void onClick(DialogInterface dialog, int which) {
					        // activityを終了させる
					        mParent.finish();
				        }
			        });
			// アラートダイアログのネガティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setNegativeButton("いいえ",
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        if (mFinish) {
						        // activityを終了させる
						        mParent.finish();
					        }
				        }
			        });
		} else if (type == 2) {
			// アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setPositiveButton("はい",
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        // サンプルリスト表示
					        Intent serverIntent = new Intent(mParent,
					                SampleListActivity.class);
					        // The result comes back to SPViewer.onActivityResult, which loads the
					        // chosen sample.
					        mParent.startActivityForResult(serverIntent,
					                SPViewer.REQUEST_SAMPLE_LIST);
				        }
			        });
			// アラートダイアログのネガティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setNegativeButton("いいえ",
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        if (mFinish) {
						        // activityを終了させる
						        mParent.finish();
					        }
				        }
			        });
		} else if (type == 3) {
			// アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setPositiveButton("はい",
			        new DialogInterface.OnClickListener() {
				        // In type 3, yes only closes the alert.
				        public void onClick(DialogInterface dialog, int which) {
				        }
			        });
			// アラートダイアログのネガティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
			alertDialogBuilder.setNegativeButton("いいえ",
			        new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
					        if (mFinish) {
						        // activityを終了させる
						        mParent.finish();
					        }
				        }
			        });
		}

		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();

		// アラートダイアログを表示します
		alertDialog.show();
	}
}
