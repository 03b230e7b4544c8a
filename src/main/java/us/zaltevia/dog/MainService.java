/*
 * Shows a full-screen overlay that lets touches pass through and plays a looping frame animation
 * over everything on screen. onStartCommand reads the transparency setting, measures the display,
 * lists the frames and swaps in a fresh ImageView, then starts the frame loop only once. A
 * background thread ticks every 77 ms and posts each step to mHandler, so every view change runs
 * on the main thread. onDestroy removes the view and clears working, which ends the loop.
 */
package us.zaltevia.dog;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainService extends Service {
	private WindowManager wm;
	private WindowManager.LayoutParams coverParams;
	Handler mHandler;
	ImageView cover;
	SharedPreferences prefs;
	private int currentAlpha = 0;
	boolean working = true;
	private List<Integer> mImages = new ArrayList<Integer>();
	int width = 0;
	int height = 0;
	int peakAlpha = 255;
	int jumpPlus = 10;
	int jumpMinus = 11;
	int current = 0;
	Random rand = new Random();

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			wm.removeView(cover);
		} catch (Exception e) {
		}
		working = false;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Settings 0, 1 and 2 give peak alpha 255, 150 and 50, with fade steps of 10, 6 and 2, so
		// 24 steps reach 240, 144 and 48 before the snap to peak. Any other value keeps the
		// current fields, which start at the 255 set.
		if (prefs.getInt("transparency", 0) == 0) {
			this.peakAlpha = 255;
			this.jumpPlus = 10;
			this.jumpMinus = 11;
		} else if (prefs.getInt("transparency", 0) == 1) {
			this.peakAlpha = 150;
			this.jumpPlus = 6;
			this.jumpMinus = 6;
		} else if (prefs.getInt("transparency", 0) == 2) {
			this.peakAlpha = 50;
			this.jumpPlus = 2;
			this.jumpMinus = 2;
		}
		wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		this.working = true;

		// getSize exists from API 13; older releases use the Display getters instead.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
		}

		// Consecutive drawable resource ids of the animation frames
		mImages.clear();
		for (int i = R.drawable.frame00; i <= R.drawable.frame99; i++) {
			mImages.add(i);
		}

		coverParams = new WindowManager.LayoutParams(width, height,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);

		// A repeated start swaps the old cover for a new one and keeps the running frame loop.
		boolean running = cover != null;
		// On the first start cover is null, and the removeView failure is ignored.
		try {
			wm.removeView(cover);
		} catch (Exception e) {
		}
		cover = new ImageView(this);
		cover.setScaleType(ImageView.ScaleType.FIT_XY);
		cover.setAlpha(peakAlpha);
		cover.setImageResource(mImages.get(0));
		// If the window manager refuses the overlay, the service stops itself and asks not to be
		// restarted. Otherwise START_STICKY lets the system recreate it after a kill.
		try {
			wm.addView(cover, coverParams);
		} catch (Exception e) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (!running) {
			runThread();
		}
		return START_STICKY;
	}

	private void runThread() {
		new Thread(new Runnable() {
			public void run() {
				// One tick per 77 ms gives about 13 frames per second (1000 / 77).
				while (working) {
					try {
						Thread.sleep(77);
						// mHandler was made on the main thread in onCreate, so posting to it keeps
						// view calls off this worker thread.
						mHandler.post(new Runnable() {
							public void run() {
								// Frames 1-24 fade in by jumpPlus per tick; at 255 that is 24*10 =
								// 240 before frame 25 snaps to peakAlpha. When current reaches the
								// frame count it wraps to 0 with alpha 0, so get(current) below
								// never runs past the end.
								current++;
								if (current < 25) {
									currentAlpha += jumpPlus;
									cover.setAlpha(currentAlpha);
								} else if (current == 25) {
									currentAlpha = peakAlpha;
									cover.setAlpha(currentAlpha);
								} else if (current == mImages.size()) {
									current = 0;
									cover.setAlpha(0);
									currentAlpha = 0;
								}
								cover.setImageResource(mImages.get(current));
							}
						});
					} catch (Exception e) {
					} catch (Error e) {
					}
				}

			}
		}).start();

	}

	@Override
	public void onCreate() {
		// Built here, on the main thread, so that its looper is the main one before onStartCommand
		// starts the loop.
		mHandler = new Handler();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Scales by newWidth/width and newHeight/height in one matrix, e.g. 200x100 to 400x400 gives
	 * 2.0 and 4.0. The input bitmap is recycled afterwards and must not be drawn again.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		bm.recycle();
		return resizedBitmap;
	}
}
