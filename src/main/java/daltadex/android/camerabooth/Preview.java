/*
 * Runs a camera preview on a SurfaceView, copies each preview frame into a DrawOnTop overlay, and
 * saves that overlay as a JPEG when a picture is requested. The surface callbacks set the order of
 * calls: surfaceCreated opens the camera, surfaceChanged picks a preview size below maxSize,
 * installs the frame callback and starts the preview, and surfaceDestroyed only stops the preview.
 * A capture runs from takePicture through autofocus to the JPEG callback, which writes the file
 * under ARTCAM, registers it with MediaStore, and then restores the frame callback and the
 * preview. The takingPicture flag keeps captures from overlapping, and mFinished, set by
 * stopCamera, stops the frame copying.
 */
package daltadex.android.camerabooth;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/** A basic Camera preview class */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	Camera mCamera;
	DrawOnTop mDrawOnTop;
	/**
	 * Set only by stopCamera; once true, frames reaching the preview callback are dropped.
	 */
	boolean mFinished;
	/**
	 * True from takePicture until autofocus fails or the picture callback ends; while it is set,
	 * further takePicture calls do nothing.
	 */
	boolean takingPicture;
	Sobel sobel;
	YuvImage yuvImg;

	/**
	 * Exclusive upper bound on preview pixel count for getBestPreviewSize; surfaceChanged resets
	 * it to 10000000, and initCam lowers it by 50000 after each OutOfMemoryError.
	 */
	int maxSize = 400000;
	int pictureHeight;
	int pictureWidth;
	Camera.Size mFrameSize;
	File imgFile;
	ContentResolver contentResolver;
	int p;
	int ratio = 25;

	Preview(Context context, DrawOnTop drawOnTop) {
		super(context);
		mDrawOnTop = drawOnTop;
		mFinished = false;
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Torch mode keeps the flash lit. Both flash methods need an open camera, so call them only
	 * between surfaceCreated and stopCamera; outside that span mCamera is null.
	 */
	public void flashOn() {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		mCamera.setParameters(parameters);
	}

	public void flashOff() {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
	}

	/**
	 * A surface recreated after surfaceDestroyed reuses the camera that is still held. If the
	 * preview display cannot be set, the camera is released and mCamera stays null.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		if (mCamera == null) {
			mCamera = Camera.open();
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException exception) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	/**
	 * The third argument of takePicture is the JPEG callback, so pictureCallBack receives
	 * compressed image bytes.
	 */
	Camera.AutoFocusCallback autoFocusCallBack = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				camera.takePicture(null, null, pictureCallBack);
			} else {
				// On focus failure no picture is taken. takingPicture is cleared so the guard in
				// takePicture does not block later calls, and the preview callback removed in
				// takePicture is reinstalled.
				takingPicture = false;
				getThis().setPreviewCallback();
			}
		}
	};

	/**
	 * Whether saving succeeds or throws IOException, the end of this method clears takingPicture,
	 * reinstalls the frame callback and restarts the preview, which the camera stops after taking
	 * a picture.
	 */
	Camera.PictureCallback pictureCallBack = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Fixed to false, so the saved image is DrawOnTop's drawing cache, the overlay as it
			// is drawn on screen.
			boolean originalEffect = false;
			Bitmap bmpPicture;

			try {
				if (originalEffect) {
					// BItmaps are scaled down so the output picture is not as
					// big.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					bmpPicture = BitmapFactory.decodeByteArray(data, 0,
							data.length, options);
					final int pWidth = bmpPicture.getWidth();
					final int pHeight = bmpPicture.getHeight();
					final int[] pixels = new int[pWidth * pHeight];
					final int[] finalpixels = new int[pWidth * pHeight];
					final byte[] yuv = new byte[pWidth * pHeight];

					bmpPicture.getPixels(pixels, 0, pWidth, 0, 0, pWidth,
							pHeight);
					// Width and height are swapped, pHeight wide and pWidth tall, and setPixels
					// below uses pHeight as the row stride to match.
					Bitmap tBitmap = Bitmap.createBitmap(pHeight, pWidth,
							Bitmap.Config.RGB_565);

					DrawOnTop.populateYUVLuminanceFromRGB(pixels, yuv, pWidth,
							pHeight);

					mDrawOnTop.convertEffect(yuv, pWidth, pHeight, pixels,
							finalpixels, mDrawOnTop.weight);

					tBitmap.setPixels(finalpixels, 0, pHeight, 0, 0, pHeight,
							pWidth);
					bmpPicture = tBitmap;
				} else {
					bmpPicture = mDrawOnTop.getDrawingCache();
				}
				
				// The folder is created only when it is not already a directory.
				File f = new File(Environment.getExternalStorageDirectory() + "/ARTCAM");
		        if (!f.isDirectory())
		        	f.mkdir();
				// Each character listed in removeIllegalChars becomes '_', so a time shown as
				// 12:30:05 appears as 12_30_05 in the name.
				String fileName = "art_" + removeIllegalChars(Calendar.getInstance().getTime().toLocaleString()) + ".jpg";
				imgFile = new File(Environment.getExternalStorageDirectory() + "/ARTCAM/" + fileName);
				FileOutputStream picOut = new FileOutputStream(imgFile);
				
				bmpPicture.compress(Bitmap.CompressFormat.JPEG, 100, picOut);

				Toast.makeText(getContext(), "Image saved", Toast.LENGTH_LONG)
						.show();

				picOut.flush();
				picOut.close();
				
				// Runs after the stream is closed, so the SIZE column that saveMediaEntry reads
				// sees the finished file.
				getThis().saveMediaEntry(imgFile.getAbsolutePath(), "ArtCamera.jpg", "Image shot with Thermal Vision Camera", System.currentTimeMillis(), 0);

				mDrawOnTop.destroyDrawingCache();

			} catch (IOException e) {
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
			takingPicture = false;
			getThis().setPreviewCallback();
			mCamera.startPreview();
		}
	};

	/**
	 * Passing null clears the frame callback, so mYUVData is not overwritten while the camera
	 * focuses and captures.
	 */
	public void takePicture() {
		if (!takingPicture && mCamera != null) {
			mCamera.setOneShotPreviewCallback(null);
			takingPicture = true;
			mCamera.autoFocus(autoFocusCallBack);
		}
	}

	/**
	 * mFinished is set before the camera is touched, so frames already under way are dropped.
	 * Afterwards mCamera is null, so takePicture does nothing and the next surfaceCreated opens
	 * the camera again.
	 */
	public void stopCamera() {
		mFinished = true;
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The camera itself stays held until stopCamera releases it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	/**
	 * Gives the anonymous callbacks above a reference to the enclosing Preview.
	 */
	public Preview getThis() {
		return this;
	}

	/**
	 * Each listed character is replaced one for one, so the length stays the same; for example
	 * "a/b:c" becomes "a_b_c".
	 */
	public String removeIllegalChars(String _fileName) {
		final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f',
				'`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

		for (char c : ILLEGAL_CHARACTERS) {
			_fileName = _fileName.replace(c, '_');
		}

		return _fileName;
	}

	/**
	 * Returns the Uri from insert. The bucket columns come from the parent folder: bucket_id is
	 * the hash of its lowercased path and bucket_display_name is its lowercased name, so a file in
	 * ARTCAM is listed under artcam.
	 */
	public Uri saveMediaEntry(String imagePath, String name, String description, long dateTaken, int orientation) {
	    ContentValues v = new ContentValues();
	    v.put(MediaStore.Images.Media.TITLE, name); 
	    v.put(MediaStore.Images.Media.DISPLAY_NAME, name); 
	    v.put(MediaStore.Images.Media.DESCRIPTION, description); 
	    v.put(MediaStore.Images.Media.DATE_ADDED, dateTaken);
	    v.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
	    v.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken);
	    v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    v.put("orientation", orientation);
	    File f = new File(imagePath);
	    File parent = f.getParentFile();
	    String path = parent.toString().toLowerCase();
	    String bucketName = parent.getName().toLowerCase();
	    v.put("bucket_id", path.hashCode());
	    v.put("bucket_display_name", bucketName);
	    v.put(MediaStore.Images.Media.SIZE, f.length());
	    v.put(MediaStore.Images.Media.DATA, imagePath);
	    return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	
	/**
	 * Each frame is copied into mDrawOnTop.mYUVData, and invalidate makes the overlay redraw.
	 * While mBitmap is null, the bitmap and both int buffers are sized from the mImageWidth and
	 * mImageHeight that setParameters fills in, and the byte buffer is sized to the frame's
	 * length.
	 */
	public void setPreviewCallback() {
		mCamera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				if (mDrawOnTop != null && !mFinished) {
					if (mDrawOnTop.mBitmap == null) {
						// Initialize the draw-on-top companion
						mDrawOnTop.mBitmap = Bitmap.createBitmap(
								mDrawOnTop.mImageWidth, mDrawOnTop.mImageHeight,
								Bitmap.Config.ARGB_8888);
						mDrawOnTop.mRGBData = new int[mDrawOnTop.mImageWidth
								* mDrawOnTop.mImageHeight];
						mDrawOnTop.mRGBDataFinal = new int[mDrawOnTop.mImageWidth
						                           				* mDrawOnTop.mImageHeight];
						mDrawOnTop.mYUVData = new byte[data.length];
					}

					System.arraycopy(data, 0, mDrawOnTop.mYUVData, 0,
							data.length);
					mDrawOnTop.invalidate();
				}
			}
		});
	}

	/**
	 * Returns null when no supported size is below maxSize. Example: from 640x480 (307200),
	 * 800x600 (480000) and 1280x720 (921600), maxSize 10000000 picks 1280x720, and 400000 picks
	 * 640x480.
	 */
	private Camera.Size getBestPreviewSize(List<Camera.Size> list, int dstWidth,
			int dstHeight) {
		Camera.Size best = null;
		// Picks the largest preview size whose pixel count stays below maxSize.
		int oldMax = 0;
		for (Camera.Size size : list) {
			if (size.width * size.height > oldMax
					&& ((size.width * size.height) < maxSize)) {
				// Trial allocation: an OutOfMemoryError here makes initCam
				// retry with a smaller maxSize.
				int[] rgb = new int[size.width * size.height];
				oldMax = size.width * size.height;
				best = size;
			}
		}
		return best;
	}

	/**
	 * Retries setParameters, the preview display and the frame callback as one unit until they
	 * finish without OutOfMemoryError, for example going from 10000000 to 9950000 after one
	 * failure. The loop ends on success or once maxSize is no longer positive.
	 */
	public void initCam(SurfaceHolder holder, int w, int h) {
		boolean fitImage = true;
		while (maxSize > 0 && fitImage) {
			try {
				setParameters(w, h);
				try {
					// An IOException is only printed; the attempt still counts as a success.
					mCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				getThis().setPreviewCallback();
				fitImage = false;

			} catch (OutOfMemoryError e) {
				fitImage = true;
				maxSize = maxSize - 50000;
			}
		}
	}

	/**
	 * An OutOfMemoryError from the trial allocation in getBestPreviewSize leaves the camera
	 * unchanged, because mCamera.setParameters is the last step. The preview size stored in
	 * mDrawOnTop later sizes the frame buffers.
	 */
	public void setParameters(int w, int h) {
		Camera.Size size = null;
		// Now that the size is known, set up the camera parameters.
		Camera.Parameters parameters = mCamera.getParameters();
		size = getBestPreviewSize(parameters.getSupportedPreviewSizes(),w, h);

		parameters.setPreviewSize(size.width, size.height);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		pictureHeight = parameters.getPictureSize().height;
		pictureWidth = parameters.getPictureSize().width;
		mDrawOnTop.mImageWidth = parameters.getPreviewSize().width;
		mDrawOnTop.mImageHeight = parameters.getPreviewSize().height;
		requestLayout();

		mCamera.setParameters(parameters);
	}

	/**
	 * Resetting maxSize on each surface change keeps reductions from an earlier initCam from
	 * carrying over.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		maxSize = 10000000;

		initCam(holder, w, h);

		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
			// Preview start failures are ignored.
		}

	}
}
