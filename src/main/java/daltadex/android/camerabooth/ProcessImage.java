/*
 * Runs sobel.process() off the UI thread, passes sobel.output and the caller's rgb array with 90
 * to Native.rotateSimple, then draws rgb height wide and width tall on the canvas on the UI
 * thread.
 */
package daltadex.android.camerabooth;

import android.graphics.Canvas;
import android.os.AsyncTask;

public class ProcessImage extends AsyncTask<Object, Void, int[]> {
	int rgb[];
	Canvas canvas;
	int width;
	int height;
	Sobel sobel;

	@Override
	protected int[] doInBackground(Object... arg) {
		sobel = (Sobel) arg[0];
		canvas = (Canvas) arg[2];
		width = (Integer) arg[3];
		height = (Integer) arg[4];
		rgb = (int[]) arg[5];
		sobel.process();
		Native.rotateSimple(sobel.output, rgb, width, height, 90);
		
		return rgb;
	}

	@Override
	protected void onPostExecute(int[] result) {
		canvas.drawBitmap(result, 0, height, 0, 0, height, width, true, null);
		super.onPostExecute(result);
	}

}
