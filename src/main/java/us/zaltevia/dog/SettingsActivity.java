/*
 * Edits the settings that the overlay uses, keeping them in the same SharedPreferences file that
 * MainService reads. Opening the screen stops MainService, applies a bundled font and loads the
 * saved values into the widgets. It then binds r1–r3 to "time", r4–r6 to "transparency" and the
 * checkbox to "hide". It also shows up to four promo tiles for entries of MainActivity.packs that
 * are not installed. Leaving by back or by tapping textView2 goes through checkCustomTime, which
 * saves a custom time and opens MainActivity.
 */
package us.zaltevia.dog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
	RadioButton r1;
	RadioButton r2;
	RadioButton r3;
	RadioButton r4;
	RadioButton r5;
	RadioButton r6;
	EditText e1;
	CheckBox c1;
	SharedPreferences prefs;
	Context context = this;
	private LinearLayout adLayout;
	Activity activity = this;

	private ImageView[] imgsViews = new ImageView[4];
	private ArrayList<String> packsNotInstalled = new ArrayList<String>();
	private ArrayList<Integer> imgsNotInstalled = new ArrayList<Integer>();

	private void ads() {
		StartAppAd.showAd(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The ad SDK is set up before the splash and before any showAd call from the listeners
		// below.
		StartAppSDK.init(this, MainActivity.StartApp, true);
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig().setTheme(SplashConfig.Theme.DEEP_BLUE));
		setContentView(R.layout.settings);
		// MainService reads transparency only in onStartCommand, so stopping it here means the new
		// settings take effect at its next start.
		try {
			Intent i = new Intent(context, MainService.class);
			stopService(i);

		} catch (Exception e) {
		}

		Typeface type = Typeface.createFromAsset(getAssets(), "font.otf");

		TextView show = (TextView) findViewById(R.id.textView1);
		show.setTypeface(type);

		TextView show2 = (TextView) findViewById(R.id.textView2);
		show2.setTypeface(type);

		TextView show4 = (TextView) findViewById(R.id.textView4);
		show4.setTypeface(type);

		show2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkCustomTime();
			}
		});

		r1 = (RadioButton) findViewById(R.id.radioButton1);
		r2 = (RadioButton) findViewById(R.id.radioButton2);
		r3 = (RadioButton) findViewById(R.id.radioButton3);

		r4 = (RadioButton) findViewById(R.id.radioButton4);
		r5 = (RadioButton) findViewById(R.id.radioButton5);
		r6 = (RadioButton) findViewById(R.id.radioButton6);

		e1 = (EditText) findViewById(R.id.editText1);
		r1.setTypeface(type);
		r2.setTypeface(type);
		r3.setTypeface(type);

		r4.setTypeface(type);
		r5.setTypeface(type);
		r6.setTypeface(type);

		e1.setTypeface(type);
		c1 = (CheckBox) findViewById(R.id.checkBox1);
		c1.setTypeface(type);
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		c1.setChecked(prefs.getBoolean("hide", false));

		c1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// commit writes synchronously, so the value is on disk before any later read.
				prefs.edit().putBoolean("hide", isChecked).commit();

			}
		});

		// Time 0 selects r1 and 10 selects r2. Any other value selects r3 and fills e1, e.g. 25
		// shows "25". A custom entry of 0 or 10 therefore reopens as r1 or r2.
		if (prefs.getInt("time", 0) == 0) {
			r1.setChecked(true);
			e1.setEnabled(false);
		} else if (prefs.getInt("time", 0) == 10) {
			r2.setChecked(true);
			e1.setEnabled(false);
		} else {
			r3.setChecked(true);
			e1.setText(prefs.getInt("time", 0) + "");
		}

		// Values outside 0–2 fall back to r4, matching the 255 peak that MainService keeps by
		// default.
		if (prefs.getInt("transparency", 0) == 0) {
			r4.setChecked(true);
		} else if (prefs.getInt("transparency", 0) == 1) {
			r5.setChecked(true);
		} else if (prefs.getInt("transparency", 0) == 2) {
			r6.setChecked(true);
		} else {
			r4.setChecked(true);
		}

		// The listeners are attached only after the initial setChecked calls, so loading the
		// screen writes no prefs and shows no ads. Each one clears the other two of its trio, so
		// only one stays checked.
		r1.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r2.setChecked(false);
					r3.setChecked(false);
					e1.setEnabled(false);
					prefs.edit().putInt("time", 0).commit();
					ads();
				}
			}
		});

		r2.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r1.setChecked(false);
					r3.setChecked(false);
					e1.setEnabled(false);
					prefs.edit().putInt("time", 10).commit();
					ads();
				}
			}
		});
		r3.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r2.setChecked(false);
					r1.setChecked(false);
					e1.setEnabled(true);
					// r3 stores 0 for now; checkCustomTime overwrites it with the number in e1
					// when the screen is left.
					prefs.edit().putInt("time", 0).commit();
					ads();
				}
			}
		});

		r4.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r5.setChecked(false);
					r6.setChecked(false);
					prefs.edit().putInt("transparency", 0).commit();
					ads();
				}
			}
		});
		r5.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r4.setChecked(false);
					r6.setChecked(false);
					prefs.edit().putInt("transparency", 1).commit();
					ads();
				}
			}
		});
		r6.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					r4.setChecked(false);
					r5.setChecked(false);
					prefs.edit().putInt("transparency", 2).commit();
					ads();
				}
			}
		});

		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		imgsViews[0] = (ImageView) findViewById(R.id.ad1);
		imgsViews[1] = (ImageView) findViewById(R.id.ad2);
		imgsViews[2] = (ImageView) findViewById(R.id.ad3);
		imgsViews[3] = (ImageView) findViewById(R.id.ad4);

		// packs and imgs are read at the same index, and the two lists stay aligned, so entry i of
		// each describes the same tile.
		for (int i = 0; i < MainActivity.packs.length; i++) {
			if (!isAppInstalled(MainActivity.packs[i])) {
				packsNotInstalled.add(MainActivity.packs[i]);
				imgsNotInstalled.add(MainActivity.imgs[i]);
			}
		}
		Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.animation);

		// The layout animation starts only when at least one entry is missing. Entries past the
		// fourth get no tile.
		for (int i = 0; i < packsNotInstalled.size(); i++) {
			if (i == 0) {
				adLayout.startAnimation(myAnim);
			}
			if (i < imgsViews.length) {
				imgsViews[i].setVisibility(View.VISIBLE);
				// k is a final copy of i for the click listener to capture.
				final int k = i;
				imgsViews[i].setImageResource(imgsNotInstalled.get(i));
				// An empty package name gets an ad click instead of a store link.
				if (packsNotInstalled.get(k).equals("")) {
					imgsViews[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							StartAppAd.showAd(context);
						}
					});
				} else {
					imgsViews[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ packsNotInstalled.get(k)));
								activity.startActivity(intent);
							} catch (Exception e) {
								StartAppAd.showAd(context);
							}
						}
					});
				}
			}
		}

	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package, which is reported as
	 * not installed.
	 */
	private boolean isAppInstalled(String packageName) {
		boolean installed = false;
		try {
			activity.getPackageManager().getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}


	/**
	 * super is not called, so back never just closes the screen; it always goes through the time
	 * check.
	 */
	@Override
	public void onBackPressed() {
		checkCustomTime();

	}

	@SuppressLint("NewApi")
	private void checkCustomTime() {
		// Integer.valueOf throws on empty, non-numeric or out-of-int-range text. The dialog then
		// appears and the screen stays open. A negative entry such as "-5" parses and is saved.
		if (r3.isChecked()) {
			try {

				prefs.edit()
						.putInt("time",
								Integer.valueOf(e1.getText().toString()))
						.commit();
				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				finish();
			} catch (Exception e) {
				new AlertDialog.Builder(context)
						.setTitle("Wrong input")
						.setMessage("Please enter correct number in seconds")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										StartAppAd.showAd(context);
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}

		} else {
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}
	}

}
