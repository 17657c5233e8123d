/*
 * Drives CamBooth under Robolectric and checks the main screen: what launch shows, how taps, the
 * effect list's result and seek bar touches change the overlay, and what the flash, share and
 * rating buttons and the lifecycle reach. CamBoothStart.launch plays the launcher and the window
 * system, and Robolectric's shadows stand in for the camera, toasts, dialogs, started activities
 * and the ad view. The assertions therefore read what the app asked for. The rating tests share
 * state with the app through the "CamBooth" preferences, where a "times" counter and a "do" answer
 * decide whether the rating dialog appears on a launch.
 */
package daltadex.android.camerabooth;

import static daltadex.android.camerabooth.CamBoothStart.launch;
import static daltadex.android.camerabooth.CamBoothStart.overlay;
import static daltadex.android.camerabooth.CamBoothStart.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobfox.sdk.MobFoxView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, through CamBooth as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class CamBoothTest {

	@Test
	public void startShowsTheFullScreenPreviewWithItsOverlayAndHint() {
		CamBooth activity = launch();

		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals("SWIPE SCREEN TO CHANGE EFFECT OR USE SETTINGS BUTTON, HAVE FUN. :)",
				ShadowToast.getTextOfLatestToast());
		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frameLayout1);
		// CamBoothStart.preview and overlay find their views by child index 0 and 1, so these
		// three checks also guard the helpers every other test uses.
		assertEquals(2, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof Preview);
		assertTrue(frame.getChildAt(1) instanceof DrawOnTop);
		// The preview's click listener is what the tap test below drives to change the effect.
		assertTrue(preview(activity).hasOnClickListeners());
		// Launch has already run surfaceCreated and surfaceChanged, so the camera shadow reports a
		// running preview.
		assertTrue(shadowOf(preview(activity).mCamera).isPreviewing());
		assertTrue(activity.tracker != null);
	}

	@Test
	public void tapsCycleTheEffectsAndWrapToCaseZero() {
		CamBooth activity = launch();
		DrawOnTop overlay = overlay(activity);

		// The first tap gives CELSHADE. After 22 taps the effect is COOLRED, and tap 23 gives
		// CELSHADE again, so the cycle holds 22 effects and COOLRED is the last before the wrap.
		preview(activity).performClick();
		assertEquals(CamBooth.Effect.CELSHADE, overlay.effect);
		for (int tap = 1; tap <= 21; tap++)
			preview(activity).performClick();
		assertEquals(CamBooth.Effect.COOLRED, overlay.effect);
		preview(activity).performClick();
		assertEquals(CamBooth.Effect.CELSHADE, overlay.effect);
	}

	@Test
	public void theEffectListReturnsTheTappedRowsIdToChangeEffect() {
		CamBooth activity = launch();
		// The effect button starts CamBoothEffect for a result, and the same intent is used below
		// to build that list activity and to route its result back.
		activity.findViewById(R.id.imgBtnEffect).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CamBoothEffect.class.getName(), request.getComponent().getClassName());

		CamBoothEffect list = Robolectric.buildActivity(CamBoothEffect.class, request).setup().get();
		ListView rows = list.getListView();
		// The 22 rows match the 22 effects the taps cycle through.
		assertEquals(22, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(3, null, rows);
		assertEquals("CHALK", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Grainy black white view",
				((TextView) row.findViewById(R.id.detail)).getText().toString());
		ImageView picture = (ImageView) row.findViewById(R.id.img);
		assertEquals(R.drawable.effect3, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// Tapping a row's picture finishes the list with RESULT_FIRST_USER plus the row's id,
		// which is 3 here.
		picture.performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER + 3, shadowOf(list).getResultCode());

		// The result code for row 3 selects THERMAL. The seek bar and the overlay weight both
		// become 51, so choosing an effect also sets its weight.
		shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), null);
		assertEquals(CamBooth.Effect.THERMAL, overlay(activity).effect);
		VerticalSeekBar bar = (VerticalSeekBar) activity.findViewById(R.id.skBar);
		assertEquals(100, bar.getMax());
		assertEquals(51, bar.getProgress());
		assertEquals(51, overlay(activity).weight);

		// The first row's id is 0, and its choice is not taken for backing out.
		list = Robolectric.buildActivity(CamBoothEffect.class, request).setup().get();
		rows = list.getListView();
		// Row 0 answers exactly RESULT_FIRST_USER, which is distinct from the cancel code, and it
		// maps to CELSHADE.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.img).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(list).getResultCode());
		shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), null);
		assertEquals(CamBooth.Effect.CELSHADE, overlay(activity).effect);
	}

	@Test
	public void theSeekBarSetsTheWeightAndRaisesZeroToOne() {
		CamBooth activity = launch();
		VerticalSeekBar bar = (VerticalSeekBar) activity.findViewById(R.id.skBar);

		// A touch at the top leaves the progress at 20, and the overlay's weight follows the bar's
		// progress.
		touch(bar, MotionEvent.ACTION_DOWN, 0);
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertEquals(20, bar.getProgress());
		assertEquals(20, overlay(activity).weight);

		// At the bottom VerticalSeekBar computes 100 - 100 * h / h = 0. The progress is 0, but the
		// weight the overlay receives is raised to 1.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight());
		assertEquals(0, bar.getProgress());
		assertEquals(1, overlay(activity).weight);
	}

	/**
	 * Sends the event through dispatchTouchEvent at the view's horizontal centre, so the bar's own
	 * touch handling and its listener run. ACTION_DOWN alone sets the progress because
	 * VerticalSeekBar's down case falls through to the move case.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
	}

	@Test
	public void theFlashButtonTurnsTheTorchOnThenOff() {
		CamBooth activity = launch();
		Camera camera = preview(activity).mCamera;
		View flash = activity.findViewById(R.id.imgBtnFlash);

		flash.performClick();
		// The flash mode is read back from the camera's parameters, so each click must have
		// written them to the camera.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}

	@Test
	public void shareOffersAChooserForTheStoreLink() {
		CamBooth activity = launch();
		activity.findViewById(R.id.imgBtnShare).performClick();

		// Share starts a chooser titled "Share with" that wraps a plain-text SEND carrying the
		// store page link.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://market.android.com/details?id=daltadex.android.camerabooth",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static SharedPreferences prefs() {
		// This is the private preferences file in which the app keeps its launch counter "times"
		// and the rating answer "do".
		return RuntimeEnvironment.getApplication().getSharedPreferences("CamBooth", Activity.MODE_PRIVATE);
	}

	private static void answer(int button) {
		// Idling the main looper lets work posted by the button's handler, such as a started
		// activity or a toast, run before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theThirdLaunchAsksForARatingAndYesOpensTheStore() {
		launch();
		launch();
		// No dialog appears after two launches. The third launch shows it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		CamBooth activity = launch();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answer(AlertDialog.BUTTON_POSITIVE);
		// After yes, "do" holds "never" and "times" is 1, and the store is opened with a VIEW
		// intent for the app's market page.
		assertEquals("never", prefs().getString("do", null));
		assertEquals(1, prefs().getInt("times", 0));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=daltadex.android.camerabooth", store.getDataString());
	}

	@Test
	public void theRatingAnswersAreKeptAndNeverStopsTheQuestion() {
		// Seeding "times" with 3 makes the very next launch ask.
		prefs().edit().putInt("times", 3).commit();
		launch();
		answer(AlertDialog.BUTTON_NEUTRAL);
		// Neutral keeps "ask" and leaves "times" at 1, so asking can happen again.
		assertEquals("ask", prefs().getString("do", null));
		assertEquals(1, prefs().getInt("times", 0));

		prefs().edit().putInt("times", 3).commit();
		launch();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("never", prefs().getString("do", null));

		// Clearing the last dialog means the null check sees only what this launch showed. With
		// "do" set to "never", seeding "times" no longer brings the question back.
		ShadowAlertDialog.reset();
		prefs().edit().putInt("times", 3).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void yesWithoutAStoreAppSaysSo() {
		// With checkActivities on, starting an activity that no installed app resolves fails, so
		// yes takes the path where no store app is found.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		prefs().edit().putInt("times", 3).commit();
		launch();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Market application not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseAndResumeReachTheAdViewAndDestroyReleasesTheCamera() {
		// The controller is kept so that pause, stop and destroy can be driven one by one. The
		// surface is created by hand, as launch would do.
		ActivityController<CamBooth> controller = Robolectric.buildActivity(CamBooth.class).setup();
		CamBooth activity = controller.get();
		CamBoothStart.createSurface(activity);
		Camera camera = preview(activity).mCamera;
		MobFoxView ad = (MobFoxView) activity.findViewById(R.id.webview);
		// After setup the ad view has been resumed but not paused.
		assertTrue(shadowOf(ad).wasOnResumeCalled());
		assertFalse(shadowOf(ad).wasOnPauseCalled());

		controller.pause();
		assertTrue(shadowOf(ad).wasOnPauseCalled());
		controller.stop().destroy();
		// Destroy releases the camera and clears the preview's reference to it.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview(activity).mCamera);
	}

	@Test
	public void aConfigurationChangeKeepsTheActivityAndRestartsTheAdView() {
		ActivityController<CamBooth> controller = Robolectric.buildActivity(CamBooth.class).setup();
		CamBooth activity = controller.get();
		MobFoxView ad = (MobFoxView) activity.findViewById(R.id.webview);

		controller.configurationChange(new Configuration());
		// The controller still holds the same instance, so the change did not recreate the
		// activity. The ad view was still paused during the change.
		assertSame(activity, controller.get());
		assertTrue(shadowOf(ad).wasOnPauseCalled());
	}
}
