/*
 * Declares JNI entry points whose bodies live in the native library loaded when the class is
 * initialized. Each filter method takes a YUV420SP source frame with its width and height, an
 * intermediate int[] buffer and an int[] output buffer, followed by filter-specific tuning values.
 * DrawOnTop.convertEffect calls one of them per frame and ignores the int it returns.
 */
package daltadex.android.camerabooth;

public class Native {

	static {
		// Runs once, when Native is first used; if System.loadLibrary cannot find the library it
		// throws UnsatisfiedLinkError, and class initialization fails.
		System.loadLibrary("CamboothN");
	}

	public native static int decodeYUV420SP(byte[] yuv420sp, int width,
			int height, int[] rgba, int[] tempb);

	public native static int encodeYUV420SP(byte[] yuv420sp, int[] rgba,
			int width, int height);

	/**
	 * SOBEL and COLORLETTERS pass white (255, 255, 255) with both flags false; GRAINY differs only
	 * by setting blackOverlay.
	 */
	public native static int sobel(byte[] yuv420sp, int width, int height,
			int[] rgba, int[] rgbFinal, int weight, int red, int green,
			int blue, boolean brightBackGround, boolean blackOverlay);

	public native static int invertedSobel(byte[] yuv420sp, int width,
			int height, int[] rgba, int[] rgbFinal, int weight, int red,
			int green, int blue);

	public native static int convertYUV2RGB(byte[] yuv420sp, int width,
			int height, int[] rgba);

	public native static int rotateSimple(int[] src, int[] dst, int width,
			int height, int angle);

	/**
	 * scale receives weight / 100.0f from DrawOnTop, the only float tuning value among these
	 * calls.
	 */
	public native static int thermalVision(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, float scale);

	/**
	 * DrawOnTop fills padding with its weight, uses inter to tell CELSHADE from PENCIL, and passes
	 * zero for hue, saturation and value.
	 */
	public native static int cellShade(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int padding, boolean inter,
			int hue, int saturation, int value);

	public native static int posterize(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int sobelTest(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int padding, int hue,
			int saturation, int value, boolean inter, boolean blackOverlay);

	public native static int coolRed(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int sobelColor(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int oldStyleBW(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int darkDimension(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int silverSurfer(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int golden(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int blackLight(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int colorFull(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int maxrgb(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int coldSight(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	public native static int BRYScale(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

	/**
	 * CHALK passes invert false and darken true; BLACKWHITE passes the reverse.
	 */
	public native static int grayScale(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight, boolean invert,
			boolean darken);

	public native static int cellShadeClean(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int padding, int hue,
			int saturation, int value);

	public native static int darkCorners(byte[] pixels, int imgw, int imgh,
			int[] pixelsR, int[] pixelsFinal, int weight);

}
