/*
 * Renders the live camera preview through a chosen filter on a custom Android view. When onDraw
 * runs and mBitmap is non-null, drawEffect calls convertEffect. convertEffect runs the native
 * filter picked by effect over the YUV frame in mYUVData and writes ARGB pixels into
 * mRGBDataFinal. drawEffect then blits that buffer, or for COLORLETTERS draws a grid of green
 * letters from it. The frame fields and buffers must be sized and filled before a draw. Static
 * helpers convert between YUV420SP and ARGB in Java and build per-channel histograms, and the
 * convert* methods rewrite mRGBData in place.
 */
package daltadex.android.camerabooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.text.TextPaint;
import android.view.View;

class DrawOnTop extends View {

	float fps = 0;
	/**
	 * Filter strength passed to every native call in convertEffect; THERMAL divides it by 100, so
	 * 150 becomes a scale of 1.5f.
	 */
	public int weight = 1;
	/**
	 * Selects the filter; drawEffect and convertEffect both switch on it, and a value listed in
	 * neither draws nothing.
	 */
	CamBooth.Effect effect = CamBooth.Effect.SOBEL;

	int p;
	int ratio = 4;

	Sobel sobel = new Sobel();

	Object[] params = new Object[6];

	Paint mPaintRed = new Paint();
	Paint mPaintGreen;
	Paint mPaintYellow;
	Paint mPaintBlue;

	/**
	 * mRGBDataFinal is drawn in rows of mImageHeight pixels, with width and height swapped, so it
	 * needs at least mImageWidth * mImageHeight entries.
	 */
	int[] mRGBDataFinal, mBlueHistogram, mRedHistogram, mFrameSobel;
	int[] mGreenHistogram;
	int mImageHeight, mImageWidth, threadCount;
	Bitmap bmp;
	Bitmap sobelBmp;
	Paint paintBlack, paint;
	Canvas canvas;
	Camera.Size mFrameSize;
	byte[] mYUVData;
	TextPaint textPaint;
	/**
	 * Acts only as the gate in onDraw: while it is null, nothing is drawn.
	 */
	Bitmap mBitmap = null;
	int[] mRGBData = null;
	double mBinSquared[];
	int counter;
	LinearGradient gradient;
	long oldTime;

	public DrawOnTop(Context context) {
		super(context);
		mPaintRed.setStyle(Paint.Style.FILL);
		mPaintRed.setColor(Color.RED);
		mPaintRed.setTextSize(25);
		this.setDrawingCacheEnabled(true);
		this.setDrawingCacheQuality(100);
	}

	/**
	 * Replaces each pixel with its per-channel difference from the next pixel. If all three
	 * differences exceed 1000, each channel becomes 250000 minus its difference; otherwise it is
	 * just the difference. Example: red 200 beside red 100 gives 204800 - 102400 = 102400, and if
	 * green and blue also differ enough, red becomes 147600, stored as 144. Working upward in
	 * place is sound because pixel i+1 is still unmodified when pixel i reads it. The last pixel
	 * keeps its colour.
	 */
	public void convertBlackWhite() {
		for (int i = 0; i < this.mRGBData.length; i++) {
			// These shifts put each 8-bit channel at bits 10..17, the same 18-bit scale
			// decodeYUV420SP uses, and the packing at the end of the loop reverses them.
			int red = (this.mRGBData[i] & 0x00ff0000) >> 6;
			int green = (this.mRGBData[i] & 0x0000ff00) << 2;
			int blue = (this.mRGBData[i] & 0x000000ff) << 10;

			if (i + 1 < this.mRGBData.length) {
				int redT = (this.mRGBData[i + 1] & 0x00ff0000) >> 6;
				int greenT = (this.mRGBData[i + 1] & 0x0000ff00) << 2;
				int blueT = (this.mRGBData[i + 1] & 0x000000ff) << 10;

				if (Math.abs(red - redT) > 1000
						&& Math.abs(green - greenT) > 1000
						&& Math.abs(blue - blueT) > 1000) {
					red = 250000 - Math.abs(red - redT);
					green = 250000 - Math.abs(green - greenT);
					blue = 250000 - Math.abs(blue - blueT);
				} else {
					red = Math.abs(red - redT);
					green = Math.abs(green - greenT);
					blue = Math.abs(blue - blueT);
				}
			}
			this.mRGBData[i] = (0xff000000) | ((red << 6) & 0x00ff0000)
					| ((green >> 2) & 0x0000ff00) | ((blue >> 10) & 0x000000ff);
		}
	}

	/**
	 * Darkens every pixel to about a fifth of each channel, so 200 becomes 204800 / 5 = 40960,
	 * stored as 40.
	 */
	public void convertWireFrame(Canvas _canvas, int w, int h) {
		for (int i = 0; i < this.mRGBData.length; i++) {
			int red = (this.mRGBData[i] & 0x00ff0000) >> 6;
			int green = (this.mRGBData[i] & 0x0000ff00) << 2;
			int blue = (this.mRGBData[i] & 0x000000ff) << 10;

			red = red / 5;
			green = green / 5;
			blue = blue / 5;

			this.mRGBData[i] = (0xff000000) | ((red << 6) & 0x00ff0000)
					| ((green >> 2) & 0x0000ff00) | ((blue >> 10) & 0x000000ff);
		}
	}

	/**
	 * Keeps only a pixel's strictly largest channel and zeroes the other two, so (200, 100, 50)
	 * becomes (200, 0, 0). If two channels tie for the maximum, no test passes and the pixel keeps
	 * its colour, as with (100, 100, 50). Once one branch fires, the later tests fail because the
	 * other channels are now zero.
	 */
	public void convertNone() {
		for (int i = 0; i < this.mRGBData.length; i++) {
			int red = (this.mRGBData[i] >> 16) & 0xff;
			int green = (this.mRGBData[i] >> 8) & 0xff;
			int blue = (this.mRGBData[i]) & 0xff;

			if ((red > green) && (red > blue)) {
				green = 0;
				blue = 0;
			}

			if ((green > red) && (green > blue)) {
				red = 0;
				blue = 0;
			}

			if ((blue > red) && (blue > green)) {
				red = 0;
				green = 0;
			}

			this.mRGBData[i] = Color.argb(0xff, red, green, blue);
		}
	}

	/**
	 * Pulls channels toward a middle level on the 18-bit scale. A value above 125000 drops by
	 * 125000 plus a thousandth of itself, and the second test then sees the lowered value, so it
	 * may be raised again. Example: 50 is 51200, raised by 124949 to 176149 and stored as 172. 255
	 * is 261120, lowered to 135859, which stays above 125000 and is stored as 132.
	 */
	public void convertThermalView(Canvas _canvas, int w, int h) {
		for (int i = 0; i < this.mRGBData.length; i++) {
			int red = (this.mRGBData[i] & 0x00ff0000) >> 6;
			int green = (this.mRGBData[i] & 0x0000ff00) << 2;
			int blue = (this.mRGBData[i] & 0x000000ff) << 10;

			if (Math.abs(red) > 125000) {
				red -= (125000 + (red / 1000));
			}
			if (Math.abs(blue) > 125000) {
				blue -= (125000 + (blue / 1000));
			}
			if (Math.abs(green) > 125000) {
				green -= (125000 + (green / 1000));
			}

			if (Math.abs(red) < 125000) {
				red += (125000 - (red / 1000));
			}
			if (Math.abs(blue) < 125000) {
				blue += (125000 - (blue / 1000));
			}
			if (Math.abs(green) < 125000) {
				green += (125000 - (green / 1000));
			}
			this.mRGBData[i] = (0xff000000) | ((red << 6) & 0x00ff0000)
					| ((green >> 2) & 0x0000ff00) | ((blue >> 10) & 0x000000ff);
		}
	}

	/**
	 * Clears to black and paints tiny green X glyphs where a sampled value exceeds 12. The grid
	 * steps six pixels each way and samples three points per cell at diagonal offsets 0, 2 and 4.
	 * The index i * mImageHeight + j follows the swapped layout, which is why text goes to x = j,
	 * y = i.
	 */
	protected void drawArtBitmap(Canvas _canvas) {

		paintBlack = new Paint();
		_canvas.drawColor(Color.BLACK);
		textPaint = new TextPaint();
		textPaint.setColor(Color.GREEN);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(5);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Stops drawing once a sample runs past the end of the frame
		try {
			for (int i = 0; i < mImageWidth; i += 6) {
				for (int j = 0; j < mImageHeight; j += 6) {
					// By Java precedence this is (final >> 16) & ((raw >> 8) + 0xff) & (final +
					// 0xff) & 0xff, so tmp lies in 0..255.
					int tmp = mRGBDataFinal[i * mImageHeight + j] >> 16
							& (mRGBData[i * mImageHeight + j] >> 8) + 0xff
							& mRGBDataFinal[i * mImageHeight + j] + 0xff & 0xff;
					if (tmp > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j, i, textPaint);
					}
					tmp = mRGBDataFinal[(i + 2) * mImageHeight + (j + 2)] >> 16
							& (mRGBData[(i + 2) * mImageHeight + (j + 2)] >> 8) + 0xff
							& mRGBDataFinal[(i + 2) * mImageHeight + (j + 2)] + 0xff
							& 0xff;
					if (tmp > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j + 2, i + 2, textPaint);
					}
					tmp = mRGBDataFinal[(i + 4) * mImageHeight + (j + 4)] >> 16
							& (mRGBData[(i + 4) * mImageHeight + (j + 4)] >> 8) + 0xff
							& mRGBDataFinal[(i + 4) * mImageHeight + (j + 4)] + 0xff
							& 0xff;
					if (tmp > 12) {
						textPaint.setColor(Color.GREEN);
						_canvas.drawText("X", j + 4, i + 4, textPaint);
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {

		}

	}

	/**
	 * Maps effect to one native filter, passing the YUV source, size, an intermediate int buffer
	 * and the output buffer. Several effects share a routine and differ only by flags: CELSHADE
	 * and PENCIL by inter, and CHALK and BLACKWHITE swap the two grayScale flags. COLORLETTERS
	 * reads the fields instead of the parameters, which hold the same data when called from
	 * drawEffect. Any other effect leaves the buffers as they were.
	 */
	protected void convertEffect(byte[] _mYUVData, int _mImageWidth,
			int _mImageHeight, int[] _mRGBData, int[] _mRGBDataFinal, int weight) {

		switch (this.effect) {
		case SOBEL:
			Native.sobel(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, 255, 255, 255, false, false);
			break;
		case INVERTEDSOBEL:
			Native.invertedSobel(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight, 255, 255, 255);
			break;
		case GRAINY:
			Native.sobel(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, 255, 255, 255, false, true);
			break;
		case COLORLETTERS:
			Native.sobel(mYUVData, mImageWidth, mImageHeight, mRGBData,
					mRGBDataFinal, weight, 255, 255, 255, false, false);
			break;
		case CHALK:
			Native.grayScale(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, false, true);
			break;
		case SOBELCOLOR:
			Native.sobelColor(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case CELSHADE:
			Native.cellShade(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, true, 0, 0, 0);
			break;
		case PENCIL:
			Native.cellShade(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, false, 0, 0, 0);
			break;
		case BLACKWHITE:
			Native.grayScale(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight, true, false);
			break;

		case THERMAL:
			Native.thermalVision(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight / 100.0f);
			break;
		case CELSHADECLEAN:
			Native.cellShadeClean(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight, 0, 0, 0);
			break;
		case POSTERIZE:
			Native.posterize(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case COLDSIGHT:
			Native.coldSight(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);

			break;
		case GOLDEN:
			Native.golden(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case OLDSTYLEBW:
			Native.oldStyleBW(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case DARKDIMENSION:
			Native.darkDimension(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight);

			break;
		case SILVERSURFER:
			Native.silverSurfer(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight);

			break;
		case BLACKLIGHT:
			Native.blackLight(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);

			break;
		case RGB:
			Native.maxrgb(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case DARKCORNERS:
			Native.darkCorners(_mYUVData, _mImageWidth, _mImageHeight,
					_mRGBData, _mRGBDataFinal, weight);
			break;
		case BRYSCALE:
			Native.BRYScale(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		case COOLRED:
			Native.coolRed(_mYUVData, _mImageWidth, _mImageHeight, _mRGBData,
					_mRGBDataFinal, weight);
			break;
		default:
			break;
		}
	}

	/**
	 * Filters the current frame and draws it. drawBitmap receives mImageHeight as both stride and
	 * width and mImageWidth as height, so a 640x480 frame is drawn 480 across and 640 down.
	 */
	protected void drawEffect(Canvas _canvas) {
		switch (effect) {
		case SOBEL:
		case INVERTEDSOBEL:
		case GRAINY:
		case SOBELCOLOR:
		case CHALK:
		case CELSHADE:
		case PENCIL:
		case BLACKWHITE:
		case THERMAL:
		case CELSHADECLEAN:
		case POSTERIZE:
		case COLDSIGHT:
		case GOLDEN:
		case OLDSTYLEBW:
		case DARKDIMENSION:
		case SILVERSURFER:
		case BLACKLIGHT:
		case RGB:
		case DARKCORNERS:
		case BRYSCALE:
		case COOLRED:
			convertEffect(mYUVData, mImageWidth, mImageHeight, mRGBData,
					mRGBDataFinal, weight);
			_canvas.drawBitmap(mRGBDataFinal, 0, mImageHeight, 0, 0,
					mImageHeight, mImageWidth, false, null);

			break;
		case COLORLETTERS:
			convertEffect(mYUVData, mImageWidth, mImageHeight, mRGBData,
					mRGBDataFinal, weight);
			drawArtBitmap(_canvas);
			break;

		}
	}

	/**
	 * The effect is drawn before super.onDraw, so anything the base View paints lands on top of
	 * it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {

			drawEffect(canvas);
		}
		super.onDraw(canvas);
	}

	/**
	 * Computes the Y (luminance) plane from RGB pixels.
	 */
	static public void populateYUVLuminanceFromRGB(int[] rgb, byte[] yuv420sp,
			int width, int height) {
		// Writes only the first width*height bytes, the Y plane, with BT.601 studio-range weights,
		// so black maps to 16 and white to 235; bytes after the Y plane are left untouched.
		for (int i = 0; i < width * height; i++) {
			float r = ((rgb[i] >> 16) & 0xff);
			float g = ((rgb[i] >> 8) & 0xff);
			float b = (rgb[i] & 0xff);
			int y = (int) ((0.257f * r) + (0.504f * g) + (0.098f * b) + 16);

			yuv420sp[i] = (byte) (y & 0xff);
		}
	}

	/**
	 * Convert from RGB to YUV420SP
	 */
	static public void encodeYUV420SP(byte[] yuv420sp, int[] rgba, int width,
			int height) {
		// Output layout is NV21-style: width*height luma bytes, then one V,U byte pair for each
		// 2x2 block, as decodeYUV420SP reads them. width and height must be even, or the 2x2 reads
		// run past U and V.
		final int frameSize = width * height;

		// Per-pixel U and V are kept at full resolution so the second pass can average each 2x2
		// block; each array holds frameSize ints and is allocated on every call.
		int[] U, V;
		U = new int[frameSize];
		V = new int[frameSize];
		final int uvwidth = width / 2;

		int r, g, b, y, u, v;
		for (int j = 0; j < height; j++) {
			int index = width * j;
			for (int i = 0; i < width; i++) {
				r = (rgba[index] & 0xff0000) >> 16;
				g = (rgba[index] & 0xff00) >> 8;
				b = rgba[index] & 0xff;

				// rgb to yuv
				y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
				u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
				v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

				// clip y
				yuv420sp[index] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
				U[index] = u;
				V[index++] = v;
			}
		}

		for (int j = 0; j < height; j += 2) {
			// Each chroma row starts width bytes after the last, so a 640x480 frame puts the first
			// pair at 307200 and the second chroma row at 307840.
			int index = frameSize + (j >> 1) * uvwidth * 2;

			int indexN = j * width;
			for (int i = 0; i < width; i += 2) {
				u = U[indexN];
				u += U[indexN + 1];
				u += U[indexN + width];
				u += U[indexN + width + 1];
				// Shifting by 2 divides the four-sample sum by 4, truncating.
				u = u >> 2;

				v = V[indexN];
				v += V[indexN + 1];
				v += V[indexN + width];
				v += V[indexN + width + 1];
				v = v >> 2;

				indexN += 2;

				u = (u < 0) ? 0 : ((u > 255) ? 255 : u);
				v = (v < 0) ? 0 : ((v > 255) ? 255 : v);

				yuv420sp[index++] = (byte) v;
				yuv420sp[index++] = (byte) u;

			}
		}
	}

	/**
	 * Converts YUV420SP frame data to ARGB pixels.
	 */
	static public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width,
			int height) {
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// Each chroma row serves two luma rows, hence (j >> 1) * width. A V,U pair is read on
			// every even column and reused for the odd one.
			int uvp = frameSize + (j >> 1) * width, u2 = 0, y = 0, y1192 = 0, v2 = 0;
			for (int i = 0; i < width; i++, yp++) {
				y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v2 = (0xff & yuv420sp[uvp++]) - 128;
					u2 = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Fixed-point BT.601 with 10 fraction bits: 1192, 1634, 833, 400 and 2066 are the
				// standard coefficients times 1024. Results are clamped to 0..262143, and bits
				// 10..17 go into each ARGB byte. Example: Y 235 with U = V = 128 gives 1192 * 219
				// = 261048, stored as 254.
				y1192 = 1192 * y;
				int r = y1192 + 1634 * v2;
				int g = y1192 - 833 * v2 - 400 * u2;
				int b = y1192 + 2066 * u2;

				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/* A complete grayscale conversion */
	static public void decodeYUV420SPGrayscale(int[] rgba, byte[] yuv420sp,
			int width, int height) {
		// Uses only the Y plane minus its 16 offset, so Y 16 becomes black and Y 235 becomes 219
		// in each channel.
		final int frameSize = width * height;

		for (int pix = 0; pix < frameSize; pix++) {
			int pixVal = (0xff & yuv420sp[pix]) - 16;
			if (pixVal < 0)
				pixVal = 0;
			if (pixVal > 255)
				pixVal = 255;

			rgba[pix] = 0xff000000 | (pixVal << 16) | (pixVal << 8) | pixVal;
		}

	}

	/**
	 * Clears the first 256 bins, then counts one channel from every third pixel: component 0 is
	 * red, 1 is green and any other value is blue. The histogram needs at least 256 entries. For a
	 * 10-pixel frame, only pixels 0, 3, 6 and 9 are counted.
	 */
	static public void calculateIntensityHistogram(int[] rgb, int[] histogram,
			int width, int height, int component) {
		for (int i = 0; i < 256; i++) {
			histogram[i] = 0;
		}

		if (component == 0) {
			for (int pix = 0; pix < width * height; pix += 3) {
				int pixVal = (rgb[pix] >> 16) & 0xff;
				histogram[pixVal]++;

			}
		} else if (component == 1) {
			for (int pix = 0; pix < width * height; pix += 3) {
				int pixVal = (rgb[pix] >> 8) & 0xff;
				histogram[pixVal]++;
			}
		} else {
			for (int pix = 0; pix < width * height; pix += 3) {
				int pixVal = rgb[pix] & 0xff;
				histogram[pixVal]++;
			}
		}
	}

}
