/*
 * A view that shows a single bitmap or the frames of a multi-picture file, with panning, pinch
 * zoom and frame stepping by swipe, sensor or a timed slideshow. A local file is read straight
 * into readBytes, while a URL is downloaded into the same buffer on a worker thread that then
 * hands over to OpenPicture on the handler's thread. OpenPicture splits the buffer into frame
 * offsets with GetMultiPicture, decodes frame 0 with GetImage, fits it into mDestRect, locks the
 * orientation and resets zoom. UpdatePicture derives mSrcRect from mZoomRatio and the center, and
 * onDraw copies that region into mDestRect. The img_no, mPictureCount, mPosition and readBytes
 * fields are shared by the gesture methods, SensorChange and LoopEngine.
 */
package com.ixronix.spviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.View;
import android.view.Window;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Screen extends View {
	private Handler mHandler = null;
	private ProgressDialog dlg = null;
	private InputStream inputStream = null;
	private HttpURLConnection http = null;
	private byte[] readBytes;
	/**
	 * Must be set before OpenSamplePicture, which uses it as both the download buffer size and the
	 * progress bar maximum.
	 */
	public int mSampleSize;
	private int mPictureSize;
	private String mPictureUrl;
	
	private Bitmap img = null;
	private int[] mPosition = null;
	private int img_no = -1;
	private int img_increase = 1;
	private LoopEngine loopEngine = null;
	private int mPictureCount = 0;
	private float mZoomRatio;
	private int mCenterX;
	private int mCenterY;
    private SPViewer mParent;
	/**
	 * Pixels kept out of the vertical fitting area in OpenPicture, so the image is centered within
	 * the screen height minus this value.
	 */
	private static final int top_mergin = 64;
	/**
	 * Used both as the border around the fitted image and as the minimum swipe distance that
	 * changes frames in ScrollView.
	 */
	private static final int mergin = 4;
	private static final int back_color = Color.GRAY;

    private int src_width, src_height;
    private Paint p = new Paint();
    Rect mSrcRect = new Rect();
    Rect mDestRect = new Rect();

    public Screen(Context context) {
        super(context);

        mParent = (SPViewer)context;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.drawColor(back_color);
		if (img != null){
			canvas.drawBitmap(img, mSrcRect, mDestRect, p);
		}
	}
	
	/**
	 * スライダモード時にタイマー制御を行う
	 * @param start スタート/ストップを指定。OFFが指定された場合は画像を止まった状態で表示する。
	 */
	public void StartTimer(boolean start){
		// Clearing the pinch distance makes the next ZoomView call only record a baseline instead
		// of scaling against a stale distance.
		prev_distance = 0;
		if (mPictureCount > 1){
			if (start){
				if (loopEngine == null){
					loopEngine = new LoopEngine();
				}
				loopEngine.start();
			}else{
				if (loopEngine != null){
					loopEngine.stop();
				}
			}
		}
	}
	
	/**
	 * 画面のスクロールを行う。複数画像でズームしていない場合は画像の切り替えを行う
	 * @param distanceX 横方向のスクロール量
	 * @param distanceY 縦方向のスクロール量
	 */
	public void ScrollView(float distanceX, float distanceY){
		// A single picture, or one zoomed to at least 1.1, pans. Otherwise a horizontal move of at
		// least 4 pixels steps one frame, with negative distanceX going back, and nothing is
		// decoded at either end.
		if (mPictureCount <= 1 || mZoomRatio >= 1.1f){
			mCenterX += (int)distanceX;
			mCenterY += (int)distanceY;
			UpdatePicture();
		}else if (distanceX <= -mergin){
			if (img_no <= 0){
				img_no = 0;
			}else{
				img_no --;
				GetImage(img_no);
				invalidate();
			}
		}else if (distanceX >= mergin){
			if (img_no >= mPictureCount - 1){
				img_no = mPictureCount - 1;
			}else{
				img_no ++;
				GetImage(img_no);
				invalidate();
			}
		}
	}
	
	// 前回のピンチの指の間の距離
	private float prev_distance;
	
	/**
	 * 画面のズーム処理を行う
	 * @param startX1 １番目の指のＸ座標
	 * @param startY1 １番目の指のＹ座標
	 * @param startX2 ２番目の指のＸ座標
	 * @param startY2 ２番目の指のＹ座標
	 */
	public void ZoomView(float startX1, float startY1, float startX2, float startY2){
		float distance = FloatMath.sqrt((startX2 - startX1) * (startX2 - startX1) + (startY2 - startY1) * (startY2 - startY1));
		// The first call of a pinch only stores the distance. For example, fingers moving from 100
		// to 150 apart with ratio 1.0 give 1.5, and the ratio never drops below 1.
		if (prev_distance > 0){
			mZoomRatio = mZoomRatio * distance / prev_distance;
			if (mZoomRatio < 1) mZoomRatio = 1;
			UpdatePicture();
		}
		prev_distance = distance;
	}
	
	private int sensor_value;
	/**
	 * センサの機能の状態を調べて、スライド表示を行う
	 * @param value センサの状態
	 */
	public void SensorChange(float value){
		// Sensor values are bucketed by 4, so 9 becomes 2; a move from bucket 1 to 2 advances one
		// frame. This is ignored while the slideshow is running.
		int value_4step = (int)(value / 4);
		if ((loopEngine == null || !loopEngine.isUpdate) && value_4step != sensor_value && mPictureCount > 1){
			if (value_4step > sensor_value){
				img_no ++;
			}else{
				img_no --;
			}
			// When the index is clamped at either end, no image is decoded, but the bucket is
			// still recorded.
			if (img_no > mPictureCount - 1){
				img_no = mPictureCount - 1;
			}else if (img_no < 0){
				img_no = 0;
			}else{
				GetImage(img_no);
				invalidate();
			}
			sensor_value = value_4step;
		}
	}

	/**
	 * サンプル画像の読み込みを行う。
	 * インターネット上の画像ファイルをダウンロードした後に画面表示を行う。
	 * @param picture_url 画像ファイルのURL
	 * @return 読み込み済みのサイズが0より大きい場合はＴｒｕｅを返す
	 */
	public boolean OpenSamplePicture(String picture_url) {
		dlg = new ProgressDialog(mParent);
		dlg.setTitle("画像取得中");
        dlg.setMessage("しばらくお待ちください.");
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  // バースタイル
        dlg.setMax(mSampleSize);
		dlg.show();
		readBytes = new byte[mSampleSize];
		mPictureUrl = picture_url;
		mPictureSize = 0;
		// Created on the calling thread, so OpenPicture(null) runs there once the worker sends its
		// message.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				OpenPicture(null);
			}
		};
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				int len;
				try{
					URL url = new URL(mPictureUrl);
					
					//HttpURLConnectionのオブジェクトを生成
					http = (HttpURLConnection) url.openConnection(); 
					//GETリクエストを指定
					http.setRequestMethod("GET");  
					//接続 
					http.connect(); 
					//コンテンツデータの取得
					inputStream = http.getInputStream();
					while(true){
						// Each read fills the space left in the fixed buffer. When the buffer is
						// full, the requested length is 0 and read returns 0, which ends the loop,
						// so data beyond mSampleSize bytes is not read.
						len = inputStream.read(readBytes, mPictureSize, mSampleSize - mPictureSize);
						if (len <= 0){
							break;
						}else{
							mPictureSize += len;
							dlg.setProgress(mPictureSize);
							Thread.sleep(100);
						}
					}
					// OpenPictureが呼ばれる
					mHandler.sendMessage(new Message());
				}catch(Exception e){
					// ダイアログはUIスレッドで表示する
					mHandler.post(new Runnable() {
						public void run() {
							mParent.mDialog.show("画像の取得に失敗しました", 0, false);
						}
					});
				}finally{
					try{
						if(http != null){
							// HttpURLConenctionをクローズ
							http.disconnect(); 
						}
						if (inputStream != null){
							//InputStreamをクローズ
							inputStream.close();
						}
						if (dlg != null){
							dlg.dismiss();
						}
					}catch(Exception e){}
				}
			}
		});
		t.start();

		// Evaluated right after the thread starts, so it only counts bytes the worker has read by
		// that moment.
		return (mPictureSize > 0);
	}

	/**
	 * 画像の読み込みを行う。
	 * @param FileName 画像ファイル名。"null"が指定された場合は、{@link #OpenSamplePicture}関数でダウンロードした画像を表示する。
	 * @return Openに成功した場合はＴｒｕｅを返す
	 */
	public boolean OpenPicture(String FileName) {
		// The previous bitmap is recycled and all frame state reset before loading, so a failed
		// open leaves no image shown.
		if (img != null){
			img.recycle();
			img = null;
		}
		img_no = 0;
		img_increase = 1;
		mPictureCount = 0;
		
		if (FileName != null){
			try{
				if (FileName.substring(FileName.length() - 4).equalsIgnoreCase(".MPO")){
					//ファイルを開き、InputStreamを取得
					FileInputStream fileInputStream = new FileInputStream( FileName );
					
					//data.InputStream からbyte[] へ読み込む
					mPictureSize = fileInputStream.available();
					readBytes = new byte[mPictureSize];
					fileInputStream.read(readBytes);

					//InputStreamをクローズ
					fileInputStream.close();
					
					GetMultiPicture(mPictureSize);
					GetImage(0);
				}else{
					img = BitmapFactory.decodeFile(FileName);
					mPictureCount = 1;
				}
			}catch (IOException e){
				mParent.mDialog.show("この画像ファイルは読めません", 0, false);
				return false;
			}
		}else{
			// A null name means the bytes downloaded by OpenSamplePicture, with mPictureSize as
			// their length.
			GetMultiPicture(mPictureSize);
			GetImage(0);
		}
		// 画像として読めなかった時
		if (img == null){
			mParent.mDialog.show("この画像ファイルは読めません", 0, false);
			return false;
		}
		
		Window window = mParent.getWindow();
		Rect drawingRect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(drawingRect);
		int width, height;
		// width always becomes the longer screen side. For example, a 1080x1920 frame gives width
		// 1920 and height 1080, and a portrait image then gets a 1080x1920 destination.
		if (drawingRect.bottom > drawingRect.right){
			width = drawingRect.bottom;
			height = drawingRect.right;
		}else{
			width = drawingRect.right;
			height = drawingRect.bottom;
		}
		src_width = img.getWidth();
		src_height = img.getHeight();
		if (src_height > src_width){
			mDestRect.right = height;
			mDestRect.bottom = width;
			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			mDestRect.right = width;
			mDestRect.bottom = height;
			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		width = mDestRect.right - mergin * 2;
		height = mDestRect.bottom - mergin * 2 - top_mergin;
		// Aspect ratios are compared by cross-multiplying. For example, a 4000x3000 image in a
		// 1912x1008 area gives 4032000 < 5736000, so width becomes 4000*1008/3000 = 1344, with
		// left (1920-1344)/2 = 288 and top (1080-64-1008)/2 = 4.
		if (src_width * height > src_height * width){
			height = src_height * width / src_width;
		}else{
			width = src_width * height / src_height;
		}
		mDestRect.left = (mDestRect.right - width) / 2;
		mDestRect.top = (mDestRect.bottom - top_mergin - height) / 2;
		mDestRect.right = mDestRect.left + width;
		mDestRect.bottom = mDestRect.top + height;
		
		mZoomRatio = 1.0f;
		mCenterX = src_width / 2;
		mCenterY = src_height / 2;
		prev_distance = 0;

		UpdatePicture();

		return true;
	}

	private void UpdatePicture(){
		// The visible source size is the image size divided by zoom. For example, at width 4000,
		// zoom 2 and center 3500, left is 2500 and right 4500 is clamped to 4000, which shifts
		// left to 2000.
		int width = (int)(src_width / mZoomRatio);
		int height = (int)(src_height / mZoomRatio);
		mSrcRect.left = mCenterX - width / 2;
		if (mSrcRect.left < 0) mSrcRect.left = 0;
		mSrcRect.top = mCenterY - height / 2;
		if (mSrcRect.top < 0) mSrcRect.top = 0;
		mSrcRect.right = mSrcRect.left + width;
		if (mSrcRect.right > src_width){
			mSrcRect.right = src_width;
			mSrcRect.left = mSrcRect.right - width;
		}
		mSrcRect.bottom = mSrcRect.top + height;
		if (mSrcRect.bottom > src_height){
			mSrcRect.bottom = src_height;
			mSrcRect.top = mSrcRect.bottom - height;
		}
		invalidate();
	}

	/**
	 * 画像ファイルがMPO形式の場合は画像の先頭部分に複数の画像が含まれているので、
	 * 画像ファイルの先頭部分を見て画像の位置を調べる
	 */
	private void GetMultiPicture(int len){
		// no_ser counts frame offsets found so far. Each outer pass reparses the header from the
		// start and records the next offset into mPosition[no_ser].
		int no_ser = 0;
		int picture_count = 1;
		// Every byte access is bounds-checked against this limit through isInside.
		int limit = Math.min(len, readBytes.length);
		mPosition = null;
		
		parse:
		while(picture_count > 0){
			picture_count = 0;
			int get_size = 6; // 最初のSOIの部分
			int Exif_no = 2;
			int next_no = Exif_no + 4;
			// The bytes -1,-31 are the marker 0xFF 0xE1. Its two-byte big-endian length skips the
			// segment, and get_size accumulates the bytes skipped.
			while(isInside(Exif_no, 4, limit) && readBytes[Exif_no+0]==-1 && readBytes[Exif_no+1]==-31){
				//SOIの後のApp1（exif)は省略
				int prev_size = ((readBytes[Exif_no+2]<<8&0xff00)|(readBytes[Exif_no+3]&0xff)) - 2;
				Exif_no = next_no + prev_size;
				next_no = Exif_no + 8;
				get_size += prev_size + 8;
			}
			while(isInside(Exif_no, 8, limit) && readBytes[Exif_no+0]==-1 && readBytes[Exif_no+1]==-30){
				//SOIの後の追加のApp2
				//"MPF"という文字列を含むものが有効
				if(readBytes[Exif_no+4]==77 && readBytes[Exif_no+5]==80 && readBytes[Exif_no+6]==70 && readBytes[Exif_no+7]==0){
					//MPF
					Exif_no = next_no;
					if(!isInside(Exif_no, 10, limit)){
						break parse;
					}
					int entry_count;
					// The bytes 73,73,42 mark a little-endian header. Only one byte of the entry
					// count is read: offset 8 for little-endian and offset 9 otherwise.
					if(readBytes[Exif_no+0]==73&&readBytes[Exif_no+1]==73&&readBytes[Exif_no+2]==42){
						entry_count = readBytes[Exif_no+8];
					}else{
						entry_count = readBytes[Exif_no+9];
					}
					int skip = entry_count * 12 + 20;
					next_no = Exif_no + skip + 256;
					for(int i=0;i<entry_count;i++){
						if(!isInside(Exif_no+i*12+10, 12, limit)){
							break parse;
						}
						if(readBytes[Exif_no+0]==73&&readBytes[Exif_no+1]==73&&readBytes[Exif_no+2]==42){
							//タグ0xB001（画像の枚数）を探す
							if(readBytes[Exif_no+i*12+10]==1&&readBytes[Exif_no+i*12+11]==-80){
								picture_count = readBytes[Exif_no+i*12+18];
								break;
							}
						}else{
							if(readBytes[Exif_no+i*12+10]==-80&&readBytes[Exif_no+i*12+11]==1){
								picture_count = readBytes[Exif_no+i*12+21];
								break;
							}
						}
					}
					// The frame count is fixed on the first pass. A count of zero or less stops
					// parsing, leaving mPosition null so the single-picture fallback applies.
					if(no_ser==0){
						if(picture_count <= 0){
							break parse;
						}
						mPictureCount = picture_count;
						mPosition = new int[mPictureCount+1];
					}
					
					// Entries are read 16 bytes apart. The 4-byte value at skip+2 is assembled in
					// the header's byte order and shifted by get_size.
					skip += (no_ser + 1) * 16;
					if(no_ser + 1 >= mPosition.length || !isInside(Exif_no+skip+2, 4, limit)){
						break parse;
					}
					if(readBytes[Exif_no+0]==73&&readBytes[Exif_no+1]==73&&readBytes[Exif_no+2]==42){
						mPosition[++no_ser] = ((readBytes[Exif_no+skip+5]<<24&0xff000000)
								+ (readBytes[Exif_no+skip+4]<<16&0xff0000)
								+ (readBytes[Exif_no+skip+3]<<8&0xff00)
								+ (readBytes[Exif_no+skip+2]&0xff)
								+ get_size);
					}else{
						mPosition[++no_ser] = ((readBytes[Exif_no+skip+2]<<24&0xff000000)
								+ (readBytes[Exif_no+skip+3]<<16&0xff0000)
								+ (readBytes[Exif_no+skip+4]<<8&0xff00)
								+ (readBytes[Exif_no+skip+5]&0xff)
								+ get_size);
					}
				}else{
					break parse;
				}
			}
			
			// Parsing stops once count-1 offsets are stored. Frame 0 always starts at 0 and the
			// last frame ends at len.
			if(no_ser==(mPictureCount-1)){
				break;
			}
		}
		// Offsets must rise strictly. For example, {0, 5000, 4000} is rejected, and the whole
		// buffer is then treated as one picture.
		boolean ordered = (mPosition != null);
		if (ordered){
			mPosition[0] = 0;
			mPosition[mPictureCount] = len;
			for (int i = 0; i < mPictureCount; i++){
				if (mPosition[i] >= mPosition[i+1]){
					ordered = false;
					break;
				}
			}
		}
		if (!ordered){
			mPictureCount = 1;
			mPosition = new int[]{0, len};
		}
	}

	private static boolean isInside(int offset, int count, int limit){
		// True when count bytes starting at offset fit before limit. For example, offset 96 with
		// count 4 and limit 100 passes, but offset 97 does not.
		return offset >= 0 && offset <= limit - count;
	}
	
	/**
	 * 画像ファイルの中から、指定された番号の画像を取り出す
	 * @param img_no 画像の番号
	 */
	public void GetImage(int img_no){
		// Decodes the byte range [mPosition[n], mPosition[n+1]). The parameter shadows the field,
		// so the current index is not changed here.
		if (img != null) img.recycle();
		img = BitmapFactory.decodeByteArray(readBytes , mPosition[img_no],
				mPosition[img_no+1]-mPosition[img_no]);
	}

	// スライダーモードを行う
	class LoopEngine extends Handler {
		public boolean isUpdate;

		public void start() {
			isUpdate = true;
			// Calling handleMessage directly advances a frame at once, without waiting a tick.
			this.handleMessage(new Message());
		}

		public void stop() {
			// Clearing the flag makes the next queued tick do nothing, and SensorChange starts
			// stepping again.
			isUpdate = false;
		}
	
		@Override
		public void handleMessage(Message msg) {
			// Dropping pending ticks keeps only one tick queued, so calling start again does not
			// speed up the slideshow.
			removeMessages(0);
			if(isUpdate == true && mPictureCount > 1) {
				// Bounces between first and last image.
				if (img_no == mPictureCount - 1){
					img_increase = -1;
				}else if (img_no == 0){
					img_increase = 1;
				}
				img_no += img_increase;

				GetImage(img_no);
				invalidate();
				
				// The delay is 2000 divided by the frame count, so 2 frames change every 1000 ms
				// and 4 every 500 ms, making one end-to-end sweep about 2 seconds.
				sendMessageDelayed(obtainMessage(0), 2000 / mPictureCount);
			}
		}
	}
}
