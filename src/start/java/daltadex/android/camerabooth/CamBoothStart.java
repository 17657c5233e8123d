package daltadex.android.camerabooth;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app on this machine, where Robolectric plays Android: CamBooth is created as a phone's
 * launcher creates it, the window system creates and sizes the preview surface, and the camera
 * delivers one NV21 preview frame, made from the image file named by -Dimage or from a made pattern.
 * The overlay draws the frame with the current effect, and a screenshot of the window is written to
 * target/cambooth.png.
 */
@RunWith(RobolectricTestRunner.class)
public class CamBoothStart {

	@Test
	public void start() throws Exception {
		CamBooth activity = launch();
		String image = System.getProperty("image");
		// BitmapFactory.decodeFile gives null for a file it cannot read or decode.
		Bitmap picture = image == null ? pattern() : BitmapFactory.decodeFile(image);
		if (picture == null)
			throw new IllegalArgumentException("Cannot read the image " + image);
		DrawOnTop overlay = overlay(activity);
		// The frame must have the overlay's image size, which is the size the preview callback
		// hands on.
		int w = overlay.mImageWidth, h = overlay.mImageHeight;
		int[] argb = new int[w * h];
		// Scaling to w x h lets an image of any size fill the frame exactly.
		Bitmap.createScaledBitmap(picture, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
		deliverFrame(activity, nv21(argb, w, h));

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File file = new File("target/cambooth.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** Creates CamBooth and plays the window system's part: the preview surface is created, then sized. */
	static CamBooth launch() {
		CamBooth activity = Robolectric.buildActivity(CamBooth.class).setup().get();
		createSurface(activity);
		return activity;
	}

	static void createSurface(CamBooth activity) {
		Preview preview = preview(activity);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each callback hears of the surface's creation before its size, in the window system's
		// order, and the size is the preview view's own.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		}
	}

	static Preview preview(CamBooth activity) {
		// Child 0 is the Preview and child 1 the overlay, as CamBoothTest checks.
		return (Preview) ((FrameLayout) activity.findViewById(R.id.frameLayout1)).getChildAt(0);
	}

	static DrawOnTop overlay(CamBooth activity) {
		return (DrawOnTop) ((FrameLayout) activity.findViewById(R.id.frameLayout1)).getChildAt(1);
	}

	/** Plays the camera's part: an NV21 frame of the preview size arrives at the preview callback. */
	static void deliverFrame(CamBooth activity, byte[] frame) {
		shadowOf(preview(activity).mCamera).invokePreviewCallback(frame);
		// Runs the work the preview callback posted to the main thread, so the overlay holds the
		// frame before anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** ARGB to NV21 (BT.601): the Y plane, then V,U of each 2x2 block's top-left pixel. */
	static byte[] nv21(int[] argb, int w, int h) {
		// The layout is a full-size Y plane, then w*h/2 bytes of interleaved V,U, one pair per 2x2
		// block; w and h are taken as even.
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// White gives ((220 * 255 + 128) >> 8) + 16 = 235, and black gives 16.
				yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) == 0 && (y & 1) == 0) {
					// Row y/2 of the chroma plane holds w bytes. For example, with w = h = 4,
					// pixel (2,2) puts V at 16 + 4 + 2 = 22 and U at 23.
					int uv = w * h + (y / 2) * w + x;
					yuv[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					yuv[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}

	/** A made scene for a start without an image: a few bright shapes on a dark ground. */
	static Bitmap pattern() {
		// The pattern is 640x480 and is scaled to the preview size like any image.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawColor(Color.rgb(30, 30, 60));
		paint.setColor(Color.rgb(240, 200, 40));
		canvas.drawCircle(200, 200, 120, paint);
		paint.setColor(Color.rgb(200, 40, 40));
		canvas.drawRect(380, 80, 600, 300, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(60, 360, 580, 420, paint);
		return bitmap;
	}
}
