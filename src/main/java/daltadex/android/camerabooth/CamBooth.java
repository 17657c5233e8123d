/*
 * Runs the camera screen: a live Preview with a DrawOnTop overlay stacked above it, and the
 * overlay receives the chosen effect and a strength value from the vertical seek bar. An effect is
 * chosen in one of two ways. Tapping the preview steps through the 22 cases of changeEffect in
 * turn. Picking a row in CamBoothEffect returns a result code that onActivityResult turns back
 * into a case number. The gallery button finds the newest entry in the ARTCAM folder, has the
 * media scanner index it and opens a viewer from the scan callback, while launches are counted in
 * private preferences so a rating dialog can appear on the third.
 */
package daltadex.android.camerabooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import daltadex.android.camerabooth.VerticalSeekBar.OnSeekBarChangeListener;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobfox.sdk.MobFoxView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The activity is its own media scanner client, so the scan callbacks below arrive here and share
 * conn and SCAN_PATH with the gallery button.
 */
public class CamBooth extends Activity implements
		MediaScannerConnectionClient {
	private Preview mPreview;
	private ImageButton imgButtonCapture, imgButtonEffect, imgButtonFlash,
			imgButtonGallery, imgButtonShare;
	private MobFoxView mobFoxView;
	private FrameLayout frmLayout;
	/**
	 * Listing of the ARTCAM folder from the last gallery tap, sorted newest first.
	 */
	private File[] allFiles;
	private File scanFile;
	/**
	 * Absolute path for the scanner, set before connect so that onMediaScannerConnected reads the
	 * file chosen by the current tap.
	 */
	private String SCAN_PATH;
	private VerticalSeekBar vSeekBar;
	private SharedPreferences mPrefs;
	/**
	 * Rating choice kept in preferences under "do": "ask" lets the dialog appear, "never" keeps it
	 * from appearing.
	 */
	private String doReview;
	/**
	 * Launch counter kept in preferences under "times"; the dialog shows when the value read is 3.
	 */
	private int times;
	protected GoogleAnalyticsTracker tracker;
	private static final String FILE_TYPE = "*/*";
	/**
	 * Open scanner connection, or null when no scan is pending; it is replaced on each gallery tap
	 * and cleared when a scan completes.
	 */
	private MediaScannerConnection conn;
	private DrawOnTop mDrawOnTop;
	private int effectNumber;
	/**
	 * Flash state for the toggle; it starts false, so the first tap turns the flash on.
	 */
	private boolean flash;
	private Effect effect;
	private boolean scanReady;
	/**
	 * Next case for a preview tap; it counts up only on taps and stays as it is when an effect
	 * comes from the list screen.
	 */
	private int currentEffect;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setContentView below, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Toast.makeText(
				getBaseContext(),
				"SWIPE SCREEN TO CHANGE EFFECT OR USE SETTINGS BUTTON, HAVE FUN. :)",
				Toast.LENGTH_LONG).show();

		mDrawOnTop = new DrawOnTop(this);
		mPreview = new Preview(this, mDrawOnTop);
		mPreview.contentResolver = getContentResolver();

		setContentView(R.layout.main);
		tracker = GoogleAnalyticsTracker.getInstance();

		tracker.setProductVersion("ARTCAM", "1.5.3");

		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/ARTCAM");
		tracker.dispatch();

		frmLayout = (FrameLayout) findViewById(R.id.frameLayout1);
		// FrameLayout draws its children in the order they are added, so the overlay added second
		// sits above the camera preview.
		frmLayout.addView(mPreview, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		frmLayout.addView(mDrawOnTop, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		imgButtonCapture = (ImageButton) findViewById(R.id.imgBtnCapture);
		imgButtonEffect = (ImageButton) findViewById(R.id.imgBtnEffect);
		imgButtonGallery = (ImageButton) findViewById(R.id.imgBtnGallery);
		imgButtonShare = (ImageButton) findViewById(R.id.imgBtnShare);
		imgButtonFlash = (ImageButton) findViewById(R.id.imgBtnFlash);
		mobFoxView = (MobFoxView) findViewById(R.id.webview);

		askReview();
		vSeekBar = (VerticalSeekBar) findViewById(R.id.skBar);
		// These starting values match the range and value that case 0 of changeEffect sets.
		vSeekBar.setMax(20);
		vSeekBar.setProgress(1);
		vSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			}

			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}

			public void onProgressChanged(VerticalSeekBar seekBar,
					int progress, boolean fromUser) {
				// Progress 0 is raised to 1, so the weight is never below 1; a bar at 0 on the 0
				// to 20 range still gives weight 1.
				int i = progress;
				if (i == 0)
					i = 1;
				mDrawOnTop.weight = i;
			}
		});

		// Tapping the preview cycles through the effects
		mPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// currentEffect starts at 0, so the first tap selects case 0. After 21 the
				// counter reaches 22 and wraps back to 0, so every round goes through all 22 cases.
				if (currentEffect > 21)
					currentEffect = 0;
				getThis().changeEffect(currentEffect++);
			}
		});

		imgButtonEffect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The chosen row id comes back in the result code in onActivityResult.
				startActivityForResult(new Intent(CamBooth.this,
						CamBoothEffect.class), 0);
			}
		});

		imgButtonFlash.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (flash) {
					mPreview.flashOff();
					flash = false;
				} else {
					mPreview.flashOn();
					flash = true;
				}
			}

		});

		imgButtonShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(Intent.EXTRA_TEXT,
								"https://market.android.com/details?id=daltadex.android.camerabooth");
				startActivity(Intent.createChooser(shareIntent, "Share with"));
			}
		});

		// Add a listener to the Gallery button
		imgButtonGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The folder is created if it is absent. If it cannot be created, as when the
				// storage is unavailable, listFiles returns null, which counts as no pictures.
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/ARTCAM");
				if (!f.isDirectory()) {
					f.mkdir();
				}
				allFiles = f.listFiles();
				if (allFiles == null)
					allFiles = new File[0];

				// Newest files first
				Arrays.sort(allFiles, new Comparator() {
					public int compare(Object o1, Object o2) {

						if (((File) o1).lastModified() > ((File) o2)
								.lastModified()) {
							return -1;
						} else if (((File) o1).lastModified() < ((File) o2)
								.lastModified()) {
							return +1;
						} else {
							return 0;
						}
					}

				});

				boolean isThere = false;
				if (allFiles.length > 0)
					isThere = true;
				if (isThere) {
					int index;
					// Takes the first entry that is a file and skips folders; the loop stops one
					// short of the end, so when none of the earlier entries is a file the last
					// entry is used whatever it is.
					for (index = 0; index < allFiles.length - 1; index++) {
						if (allFiles[index].isFile()) {
							break;
						}
					}
					scanFile = new File(
							Environment.getExternalStorageDirectory()
									.toString()
									+ "/ARTCAM/" + allFiles[index].getName());

					SCAN_PATH = scanFile.getAbsolutePath();
					// A scan still pending from an earlier tap is disconnected before conn is
					// replaced, so one connection is open at a time.
					if (conn != null) {
						conn.disconnect();
					}
					conn = new MediaScannerConnection(getThis()
							.getApplicationContext(), getThis());
					// connect returns at once, and the scan only starts in onMediaScannerConnected
					// after the service is bound.
					conn.connect();
				} else {
					Toast.makeText(getBaseContext(), "No pictures taken yet.",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Add a listener to the Capture button
		imgButtonCapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPreview.takePicture();
			}
		});

	}

	/**
	 * Gives listeners the activity, since inside an anonymous listener this refers to the
	 * listener.
	 */
	public CamBooth getThis() {
		return this;
	}

	public void takePicture() {

	}

	@Override
	public void onPause() {
		super.onPause();
		mobFoxView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mobFoxView.resume();
	}

	public void askReview() {
		mPrefs = getPreferences(MODE_PRIVATE);

		times = mPrefs.getInt("times", 1);
		doReview = mPrefs.getString("do", "ask");

		// The stored count is read as 1, 2, then 3 on successive launches, so the dialog appears
		// on the third launch while doReview is still "ask".
		if (times == 3 && doReview.equalsIgnoreCase("ask")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rate Instagram Camera Effects?");
			builder.setMessage("Would you like to rate Instagram Camera Effects and possibly give some feedback? \n\nYou help us create the best possible experience for our users by giving us constructive feedback.");

			// Set the positive button
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Yes and Never both store "never", so the condition above fails from
							// then on; No keeps "ask".
							doReview = "never";
							times = 1;

							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putInt("times", times);
							editor.putString("do", doReview);
							editor.commit();
							String url = "market://details?id=daltadex.android.camerabooth";
							Intent i = new Intent(Intent.ACTION_VIEW);
							Uri u = Uri.parse(url);
							i.setData(u);
							try {
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getThis(),
										"Market application not found", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
			// Set the neutral/cancel button
			builder.setNeutralButton("No",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							doReview = "ask";
							times = 1;

							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putInt("times", times);
							editor.putString("do", doReview);
							editor.commit();
						}
					});

			// Set the negative button
			builder.setNegativeButton("Never",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							doReview = "never";
							times = 1;

							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putInt("times", times);
							editor.putString("do", doReview);
							editor.commit();
						}

					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Cancelling stores doReview as it was read, which is always "ask" when the
					// dialog is showing, so the prompt can come back once the count reaches 3
					// again.
					times = 1;

					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("times", times);
					editor.putString("do", doReview);
					editor.commit();
				}

			});

			// Display the alert
			builder.show();

		}

		// show does not wait for an answer, so this step runs first and stores 4 on the third
		// launch; a later button press or cancel overwrites it with 1 and the count starts again.
		times++;

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("times", times);
		editor.putString("do", doReview);
		editor.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mobFoxView.pause();
		mobFoxView.resume();

	}

	@Override
	public void onDestroy() {

		if (mPreview != null)
			mPreview.stopCamera();
		// Stop the tracker when it is no longer needed.
		tracker.stop();
		super.onDestroy();
	}

	/**
	 * Sets the effect for a case number together with the seek bar's range and starting value. The
	 * same value is written straight to the overlay weight, so the weight matches the bar without
	 * depending on the bar's listener. Case numbers follow their own order, not the ordinal of
	 * Effect. A number outside 0 to 21 matches no case, so the effect stays as it was while
	 * effectNumber still records the number.
	 */
	protected void changeEffect(int number) {
		switch (number) {
			case 0 :
				effect = Effect.CELSHADE;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 1 :
				effect = Effect.SOBEL;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 2 :
				effect = Effect.INVERTEDSOBEL;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 3 :
				effect = Effect.THERMAL;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(51);
				mDrawOnTop.weight = 51;
				break;
			case 4 :
				effect = Effect.CELSHADECLEAN;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 5 :
				effect = Effect.BLACKWHITE;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(50);
				mDrawOnTop.weight = 50;
				break;
			case 6 :
				effect = Effect.GRAINY;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 7 :
				effect = Effect.PENCIL;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 8 :
				effect = Effect.SOBELCOLOR;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 9 :
				effect = Effect.COLORLETTERS;
				vSeekBar.setMax(3);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 10 :
				effect = Effect.CHALK;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(50);
				mDrawOnTop.weight = 50;
				break;
			case 11 :
				effect = Effect.DARKDIMENSION;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 12 :
				effect = Effect.SILVERSURFER;
				vSeekBar.setMax(10);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 13 :
				effect = Effect.BLACKLIGHT;
				vSeekBar.setMax(255);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 14 :
				effect = Effect.GOLDEN;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 15 :
				effect = Effect.OLDSTYLEBW;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 16 :
				effect = Effect.RGB;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 17 :
				effect = Effect.COLDSIGHT;
				vSeekBar.setMax(255);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;
			case 18 :
				effect = Effect.POSTERIZE;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(30);
				mDrawOnTop.weight = 30;
				break;
			case 19 :
				effect = Effect.DARKCORNERS;
				vSeekBar.setMax(20);
				vSeekBar.setProgress(10);
				mDrawOnTop.weight = 10;
				break;
			case 20 :
				effect = Effect.BRYSCALE;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(50);
				mDrawOnTop.weight = 50;
				break;
			case 21 :
				effect = Effect.COOLRED;
				vSeekBar.setMax(100);
				vSeekBar.setProgress(1);
				mDrawOnTop.weight = 1;
				break;

		}
		effectNumber = number;
		mDrawOnTop.effect = effect;

	}

	/**
	 * Example: tapping the picture in row 18 returns RESULT_FIRST_USER + 18, and the subtraction
	 * gives back 18, which selects POSTERIZE; requestCode is not checked because only one request
	 * is made.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is RESULT_FIRST_USER plus the row id set by CamBoothEffect. Leaving that
		// screen without a choice yields RESULT_CANCELED and keeps the current effect.
		if (resultCode != RESULT_CANCELED)
			changeEffect(resultCode - RESULT_FIRST_USER);

	}

	public void onMediaScannerConnected() {
		// Runs once the scanner service is bound; a null MIME type lets the scanner infer the type
		// from the file extension.
		conn.scanFile(SCAN_PATH, null);
	}

	/**
	 * uri is null when the scan produced no entry, and then no viewer opens. The finally block
	 * disconnects and clears conn even if starting the viewer throws, so the next gallery tap
	 * opens a fresh connection.
	 */
	@Override	public void onScanCompleted(String path, Uri uri) {
		try {

		if(uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(uri, null);

			startActivity(intent);

		}
		} finally
			{
			conn.disconnect();
			conn = null;
			}
	}
	/**
	 * changeEffect picks these constants by name, so reordering them does not change which case
	 * gives which effect.
	 */
	enum Effect {
		SOBEL, INVERTEDSOBEL, GRAINY, COLORLETTERS, CHALK, SOBELCOLOR, CELSHADE, PENCIL, BLACKWHITE, THERMAL, CELSHADECLEAN, POSTERIZE, COLDSIGHT, GOLDEN, OLDSTYLEBW, DARKDIMENSION, SILVERSURFER, BLACKLIGHT, RGB, DARKCORNERS, BRYSCALE, COOLRED
	}
}
