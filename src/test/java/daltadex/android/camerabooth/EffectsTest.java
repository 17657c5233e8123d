package daltadex.android.camerabooth;

import static daltadex.android.camerabooth.CamBoothStart.deliverFrame;
import static daltadex.android.camerabooth.CamBoothStart.launch;
import static daltadex.android.camerabooth.CamBoothStart.overlay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live effects (through the overlay), the frame tools, and the rules of the native filters. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	/** An NV21 frame with the given Y plane and neutral chroma. */
	private static byte[] frame(int w, int h, int... luma) {
		byte[] frame = new byte[w * h * 3 / 2];
		// Chroma 128 is neutral, so the frame decodes to grays; luma bytes past those given stay
		// 128.
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < luma.length; i++)
			frame[i] = (byte) luma[i];
		return frame;
	}

	private static int gray(int g) {
		return Color.rgb(g, g, g);
	}

	@Test
	public void aPreviewFrameIsDrawnWithTheEffectTurnedUpright() {
		CamBooth activity = launch();
		DrawOnTop overlay = overlay(activity);
		int w = overlay.mImageWidth, h = overlay.mImageHeight;
		int[] luma = new int[w * h];
		for (int i = 0; i < luma.length; i++)
			luma[i] = i % w < w / 2 ? 16 : 235;
		deliverFrame(activity, frame(w, h, luma));

		// The bitmap is h wide and w high, the frame's size turned upright.
		Bitmap drawn = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(drawn));
		// The frame's vertical edge at x = w/2 is a horizontal white line at row w/2 when drawn.
		assertEquals(Color.WHITE, drawn.getPixel(h / 2, w / 2));
		assertEquals(Color.WHITE, drawn.getPixel(h / 2, w / 2 - 1));
		assertEquals(Color.BLACK, drawn.getPixel(h / 2, w / 4));
	}

	@Test
	public void everyEffectDrawsAFrame() {
		CamBooth activity = launch();
		DrawOnTop overlay = overlay(activity);
		deliverFrame(activity, frame(overlay.mImageWidth, overlay.mImageHeight, 16, 200, 90));
		Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.mImageHeight, overlay.mImageWidth,
				Bitmap.Config.ARGB_8888));
		for (int effect = 0; effect <= 21; effect++) {
			activity.changeEffect(effect);
			// The output is zeroed first, so an opaque pixel 0 shows that this effect wrote it.
			Arrays.fill(overlay.mRGBDataFinal, 0);
			overlay.draw(canvas);
			assertEquals("effect " + effect, 0xff, overlay.mRGBDataFinal[0] >>> 24);
		}
	}

	@Test
	public void processImageDrawsTheTurnedEdgeImage() throws Exception {
		// Columns 0..3 are 0 and 4..7 are 200: Sobel.process writes each 3x3 window's result at the
		// window's top-left, so columns 2 and 3 of the first rows hold the edge, 4*200 cut to 255.
		int w = 8, h = 6;
		byte[] yuv = new byte[w * h];
		for (int i = 0; i < yuv.length; i++)
			yuv[i] = (byte) (i % w < 4 ? 0 : 200);
		Sobel sobel = new Sobel();
		sobel.init(w, h);
		sobel.initYuvInput(yuv);
		Bitmap drawn = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

		// get() waits for the background work; the idle then runs what it posts to the main
		// thread, which draws onto the canvas.
		new ProcessImage().execute(sobel, null, new Canvas(drawn), w, h, new int[w * h]).get();
		shadowOf(Looper.getMainLooper()).idle();
		// (x, y) is drawn at column h-1-y, row x.
		assertEquals(gray(255), drawn.getPixel(h - 1, 2));
		assertEquals(gray(255), drawn.getPixel(h - 2, 3));
		assertEquals(Color.BLACK, drawn.getPixel(h - 1, 5));
		assertEquals(Color.BLACK, drawn.getPixel(h - 1, 0));
	}

	@Test
	public void sobelsGrayScaleAndThermalPassesFollowTheirLevels() {
		Sobel sobel = new Sobel();
		sobel.init(4, 4);
		sobel.initYuvInput(new byte[] { 0, 60, 100, (byte) 200, (byte) 128, (byte) 129, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 });
		// Bytes are read unsigned: (byte) 200 counts as 200, not -56.
		sobel.processGrayScale(false, true);
		assertArrayEquals(new int[] { gray(0), gray(50), gray(125), gray(200), gray(125), gray(125) },
				Arrays.copyOf(sobel.output, 6));
		sobel.processGrayScale(true, false);
		// Above 128 turns white; 128 and below turn black.
		assertArrayEquals(new int[] { gray(0), gray(0), gray(0), gray(255), gray(0), gray(255) },
				Arrays.copyOf(sobel.output, 6));

		// Below half brightness red and green rise with twice the average and blue falls.
		sobel.initRgbInput(new int[16]);
		sobel.rgbInput[0] = Color.rgb(30, 60, 90);
		sobel.thermalVision();
		// The average is 60, and twice that is 120; blue is 255 - 120 = 135.
		assertEquals(Color.rgb(120, 120, 135), sobel.output[0]);
		// Above half brightness only green falls, from yellow towards red.
		sobel.rgbInput[1] = Color.rgb(200, 200, 201);
		sobel.thermalVision();
		assertEquals(Color.rgb(255, 109, 0), sobel.output[1]);

		// A grey keeps its level through HSV.
		sobel.r = sobel.g = sobel.b = 128;
		sobel.RGBtoHSV();
		sobel.HSVtoRGB();
		// The tolerance allows for float rounding through HSV.
		assertEquals(128, sobel.g, 0.01);

		// The three-pixel windows stay inside a frame of luma bytes alone; flat is white.
		sobel.init(5, 4);
		sobel.initYuvInput(new byte[20]);
		sobel.processCelShade(false, 0, 0, 0);
		assertEquals(Color.WHITE, sobel.output[3]);
	}

	@Test
	public void encodeYUV420SPWritesAFrameThatDecodesBackToItsColours() {
		// Two rows of red over two rows of blue, so each 2x2 block has one colour.
		int[] rgb = { Color.RED, Color.RED, Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.BLUE,
				Color.BLUE };
		byte[] yuv = new byte[2 * 4 * 3 / 2];
		// The arguments are width 2 and height 4.
		DrawOnTop.encodeYUV420SP(yuv, rgb, 2, 4);
		int[] back = new int[8];
		DrawOnTop.decodeYUV420SP(back, yuv, 2, 4);
		// The tolerance of 8 allows for rounding through YUV.
		assertEquals(255, Color.red(back[0]), 8);
		assertEquals(0, Color.green(back[0]), 8);
		assertEquals(0, Color.blue(back[0]), 8);
		assertEquals(0, Color.red(back[7]), 8);
		assertEquals(0, Color.green(back[7]), 8);
		assertEquals(255, Color.blue(back[7]), 8);
	}

	@Test
	public void filtersWriteTheFrameTurnedUprightAndRotateSimpleTurnsByEachAngle() {
		int[] out = new int[6];
		Native.grayScale(frame(3, 2, 10, 20, 30, 40, 50, 60), 3, 2, new int[6], out, 50, false, false);
		// Frame (x,y) goes to out[x*h + (h-1-y)]; for example, (0,1) = 40 lands at out[0] and
		// (0,0) = 10 at out[1].
		assertArrayEquals(new int[] { gray(40), gray(10), gray(50), gray(20), gray(60), gray(30) }, out);

		int[] src = { 0, 1, 2, 3, 4, 5 };
		// A turn of 90 gives the same layout as the filters' upright output.
		Native.rotateSimple(src, out, 3, 2, 90);
		assertArrayEquals(new int[] { 3, 0, 4, 1, 5, 2 }, out);
		Native.rotateSimple(src, out, 3, 2, 180);
		assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, out);
		Native.rotateSimple(src, out, 3, 2, 270);
		assertArrayEquals(new int[] { 2, 5, 1, 4, 0, 3 }, out);
		// An angle of 0 copies the pixels unchanged.
		Native.rotateSimple(src, out, 3, 2, 0);
		assertArrayEquals(src, out);
	}

	/** The output at frame pixel (1,1) of a 4x4 frame. */
	private static int centre(int[] out) {
		// This is x*h + (h-1-y) with x = y = 1, that is index 6.
		return out[1 * 4 + (4 - 1 - 1)];
	}

	@Test
	public void sobelScalesByWeightAndHonoursBrightBackgroundAndBlackOverlay() {
		// Columns 16, 16, 19, 19: gx = 4 * 3 = 12 at (1,1), gy = 0.
		byte[] edge = frame(4, 4, 16, 16, 19, 19, 16, 16, 19, 19, 16, 16, 19, 19, 16, 16, 19, 19);
		int[] rgb = new int[16], out = new int[16];

		Native.sobel(edge, 4, 4, rgb, out, 1, 255, 128, 0, false, false);
		// Each channel is the gradient times the colour channel over 255: 12 * 128 / 255 = 6 for
		// green.
		assertEquals(Color.rgb(12, 12 * 128 / 255, 0), centre(out));
		// out[0] is frame pixel (0,3), on the border, and it stays black.
		assertEquals(Color.BLACK, out[0]);
		Native.sobel(edge, 4, 4, rgb, out, 2, 255, 255, 255, false, false);
		// Weight 2 doubles the gradient to 24; weight 30 gives 360, which is cut to 255.
		assertEquals(gray(24), centre(out));
		Native.sobel(edge, 4, 4, rgb, out, 30, 255, 255, 255, false, false);
		assertEquals(gray(255), centre(out));
		Native.sobel(edge, 4, 4, rgb, out, 1, 255, 255, 255, true, false);
		// A bright background turns the edge to 255 minus the gradient.
		assertEquals(gray(255 - 12), centre(out));
		Native.sobel(edge, 4, 4, rgb, out, 1, 255, 255, 255, false, true);
		assertEquals(gray(144), centre(out));
	}

	@Test
	public void cellShadeOutlinesFromFiftyAndFillsWithClampedColourOrWhite() {
		// Y 100 everywhere but 105 at (2,1): gx = 2 * 5 = 10 at (1,1); Y 100 decodes to gray 97.
		byte[] frame = frame(4, 4, 100, 100, 100, 100, 100, 100, 105, 100, 100, 100, 100, 100);
		Arrays.fill(frame, 12, 16, (byte) 100);
		int[] rgb = new int[16], out = new int[16];

		// Weight 5 brings the gradient 10 up to 50 and draws the outline; weight 4 gives 40 and
		// fills instead.
		Native.cellShade(frame, 4, 4, rgb, out, 5, true, 0, 100, 100);
		assertEquals(Color.RED, centre(out));
		assertEquals(gray(125), out[3]);
		Native.cellShade(frame, 4, 4, rgb, out, 4, true, 0, 100, 100);
		assertEquals(gray(125), centre(out));
		Native.cellShade(frame, 4, 4, rgb, out, 4, false, 0, 100, 100);
		// Without the colour flag, the fill is white.
		assertEquals(Color.WHITE, centre(out));
		Native.cellShade(frame, 4, 4, rgb, out, 5, false, 0, 0, 0);
		// An outline colour of 0,0,0 draws black.
		assertEquals(Color.BLACK, centre(out));
	}

	@Test
	public void grayScaleInvertsOrDarkensBelowTheWeightsThreshold() {
		// weight 50: threshold 127.
		byte[] frame = frame(2, 2, 100, 200, 100, 200);
		int[] out = new int[4];

		Native.grayScale(frame, 2, 2, new int[4], out, 50, true, false);
		// Entries 0 and 1 are frame column 0 (Y 100), and 2 and 3 are column 1 (Y 200). Inverting
		// makes values below the threshold white and values above it black.
		assertArrayEquals(new int[] { gray(255), gray(255), gray(0), gray(0) }, out);
		Native.grayScale(frame, 2, 2, new int[4], out, 50, false, true);
		// Darkening turns 100 into 50 and keeps 200.
		assertArrayEquals(new int[] { gray(50), gray(50), gray(200), gray(200) }, out);
	}

	@Test
	public void thermalVisionRunsBlueToWhiteBelowItsSplitAndYellowToRedAbove() {
		// Y 100 decodes to gray 97: l = 291 / 765 = 0.3804.
		byte[] frame = frame(2, 2, 100, 100, 100, 100);
		int[] out = new int[4];

		Native.thermalVision(frame, 2, 2, new int[4], out, 0.4f);
		// With l = 0.3804 below the split of 0.4, the pixel takes the blue-to-white side.
		assertEquals(Color.rgb(242, 242, 13), out[0]);
		Native.thermalVision(frame, 2, 2, new int[4], out, 0.2f);
		// With the split at 0.2, the same pixel lies above it and takes the yellow-to-red side.
		assertEquals(Color.rgb(255, 197, 0), out[0]);
	}

	@Test
	public void maxrgbRaisesTheStrictlyLargestChannelAndKeepsTies() {
		// The left 2x2 block has V 160: Y 100 decodes to (148, 71, 97); the right one stays gray 97.
		byte[] frame = frame(4, 2, 100, 100, 100, 100, 100, 100, 100, 100);
		// Index w*h = 8 is the V byte of the left 2x2 block; the right block's V at index 10 stays
		// 128.
		frame[8] = (byte) 160;
		int[] out = new int[8];

		Native.maxrgb(frame, 4, 2, new int[8], out, 10);
		// Out[1] is frame (0,0): red, strictly largest at 148, rises by the weight to 158, and the
		// other channels drop to 0.
		assertEquals(Color.rgb(158, 0, 0), out[1]);
		// Frame (3,0) has three equal channels, so no channel is raised and it stays gray.
		assertEquals(gray(97), out[3 * 2 + 1]);
	}
}
