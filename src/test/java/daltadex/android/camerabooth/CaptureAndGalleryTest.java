/*
 * Checks capture and gallery through CamBooth's buttons. Robolectric's camera shadow plays the
 * autofocus and preview callbacks, and MediaStoreHost plays the phone's media store, registered
 * anew before each test. Capture runs from the button to an autofocus request; on success the
 * drawn overlay is saved as a JPEG in the ARTCAM folder of external storage, together with a media
 * row. Gallery picks the newest file in that folder, has the store scan it and opens the returned
 * uri in a viewer. The tests read the files on disk and the rows the host kept.
 */
package daltadex.android.camerabooth;

import static daltadex.android.camerabooth.CamBoothStart.deliverFrame;
import static daltadex.android.camerabooth.CamBoothStart.launch;
import static daltadex.android.camerabooth.CamBoothStart.overlay;
import static daltadex.android.camerabooth.CamBoothStart.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Capture and gallery, through CamBooth's buttons and the camera's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CaptureAndGalleryTest {

	/**
	 * Plays the phone's media store, the host's part: it keeps the rows it is given, answers an
	 * insert with the new row's uri, and MediaStore's scan call with the uri of the scanned file's
	 * row, adding a row when the file is new, as a scanner does.
	 */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Rows are kept in insert order, and the row at index i has the uri id i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Keeps a copy, so the caller's later changes to its values do not alter the kept row.
			rows.add(new ContentValues(values));
			// The id is the count after adding, so the first insert answers with id 1.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			int row = 0;
			// Scans linearly for the row whose DATA column equals the requested path.
			while (row < rows.size() && !path.equals(rows.get(row).getAsString(MediaStore.MediaColumns.DATA)))
				row++;
			// When the path is new, the inserted row lands at index rows.size() - 1, which equals
			// row. The id row + 1 below is therefore right in both cases; with no rows, row 0 is
			// inserted and answered as id 1.
			if (row == rows.size()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, path);
				insert(null, values);
			}
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM,
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row + 1));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MediaStoreHost media;

	@Before
	public void playTheMediaStore() {
		// Registering before each test gives every test an empty row list.
		media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
	}

	private static File folder() {
		// This is the folder where captures are saved and where the gallery looks.
		return new File(Environment.getExternalStorageDirectory(), "ARTCAM");
	}

	@Test
	public void captureSavesTheDrawnOverlayAsAJpegWithItsMediaEntry() {
		CamBooth activity = launch();
		DrawOnTop overlay = overlay(activity);
		Camera camera = preview(activity).mCamera;
		int w = overlay.mImageWidth, h = overlay.mImageHeight;
		// A vertical edge at x = 320, drawn as a white line at row 320.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			frame[i] = (byte) (i % w < 320 ? 16 : 235);
		deliverFrame(activity, frame);

		// The click only requests autofocus. Saving waits for the focus callback, which is
		// delivered by hand below, and the main looper is idled so that the posted saving work
		// runs.
		activity.findViewById(R.id.imgBtnCapture).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(Looper.getMainLooper()).idle();

		File[] saved = folder().listFiles();
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		// The JPEG has the overlay view's size, not the camera frame's.
		assertEquals(overlay.getWidth(), jpeg.getWidth());
		assertEquals(overlay.getHeight(), jpeg.getHeight());
		// (100, 320) lies on the drawn line and is bright; (100, 100) lies away from it and is
		// dark.
		assertTrue(Color.red(jpeg.getPixel(100, 320)) > 200);
		assertTrue(Color.red(jpeg.getPixel(100, 100)) < 50);
		ContentValues entry = media.rows.get(0);
		assertEquals("ArtCamera.jpg", entry.getAsString(MediaStore.Images.Media.TITLE));
		assertEquals("image/jpeg", entry.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(saved[0].getAbsolutePath(), entry.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

		// The preview is running again after the save, and a changed frame reaches the overlay's
		// buffer, so preview frames still flow to it.
		assertTrue(shadowOf(camera).isPreviewing());
		frame[0] = 99;
		deliverFrame(activity, frame);
		assertEquals(99, overlay.mYUVData[0]);
	}

	@Test
	public void aFailedFocusSavesNothingAndKeepsThePreviewForAnotherTry() {
		CamBooth activity = launch();
		Camera camera = preview(activity).mCamera;
		View capture = activity.findViewById(R.id.imgBtnCapture);

		capture.performClick();
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		// A failed focus leaves the camera open, creates no folder and adds no media row. The
		// preview keeps feeding the overlay, and a second click asks for focus again.
		assertFalse(shadowOf(camera).isReleased());
		assertFalse(folder().exists());
		assertTrue(media.rows.isEmpty());
		byte[] frame = new byte[overlay(activity).mImageWidth * overlay(activity).mImageHeight * 3 / 2];
		frame[0] = 99;
		deliverFrame(activity, frame);
		assertEquals(99, overlay(activity).mYUVData[0]);
		capture.performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	/**
	 * Writes a tiny valid JPEG and sets its modification time, so the gallery's choice depends on
	 * time rather than on name.
	 */
	private static void write(File file, long modified) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		file.setLastModified(modified);
	}

	@Test
	public void galleryOpensTheNewestPictureInAViewer() throws Exception {
		CamBooth activity = launch();
		folder().mkdirs();
		// art_b has the latest time even though art_c sorts last by name.
		File newer = new File(folder(), "art_b.jpg");
		write(new File(folder(), "art_a.jpg"), 1000000000L);
		write(newer, 2000000000L);
		write(new File(folder(), "art_c.jpg"), 1500000000L);

		activity.findViewById(R.id.imgBtnGallery).performClick();
		// The gallery's work runs on the background thread's looper, so it is idled before the
		// checks.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();

		// Only the newest file is scanned, and its path is stored in canonical form.
		assertEquals(1, media.rows.size());
		assertEquals(newer.getCanonicalPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The viewer opens the uri the host answered for that file's row, id 1.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
				viewer.getData());
		// The activity's connection field is null again once the picture has been handed to the
		// viewer.
		assertNull(ReflectionHelpers.getField(activity, "conn"));
	}

	@Test
	public void galleryWithoutPicturesSaysSo() throws Exception {
		CamBooth activity = launch();
		activity.findViewById(R.id.imgBtnGallery).performClick();

		// With no saved files, the gallery only shows a toast and starts nothing.
		assertEquals("No pictures taken yet.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A folder that cannot be made, as with the storage unavailable, also holds no pictures.
		folder().delete();
		// A plain file now stands where the folder would be made, so the folder cannot be created.
		new FileOutputStream(folder()).close();
		// Clearing earlier toasts means the check below sees only the toast from this click.
		ShadowToast.reset();
		activity.findViewById(R.id.imgBtnGallery).performClick();
		assertEquals("No pictures taken yet.", ShadowToast.getTextOfLatestToast());
	}
}
