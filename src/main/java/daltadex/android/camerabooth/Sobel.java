/*
 * Runs per-frame image filters over a camera preview and writes each result as opaque ARGB ints
 * into output. The filters are Sobel edge detection on the luminance bytes in yuvInput or on the
 * color channels of the packed pixels in rgbInput, cel shading, grayscale and black-and-white
 * levels, a thermal palette and a minimum-channel filter. init must run first, because it sizes
 * the buffers and derives size and doubleWidth from the preview width and height. A frame is then
 * handed in with initYuvInput or initRgbInput, one process method is called, and output is read.
 * Every method keeps its working values in fields, including the position index and the counter
 * size, so calls on one instance must not overlap.
 */
package daltadex.android.camerabooth;

import android.graphics.Color;

public class Sobel {
	
	float[] direction;
	int lastgoodindex;
	/**
	 * Each count must equal the length of the matching level array below, because nearestLevel
	 * compares entries i and i+1 for i up to count-2.
	 */
	int HueLevCount = 6;
	int SatLevCount = 7;	
	int ValLevCount = 4;
	/**
	 * Hue bounds are in degrees, while saturation and value bounds run from 0 to 1, which are the
	 * ranges RGBtoHSV produces.
	 */
	float[] HueLevels = new float[]{ 0, 80, 160, 240, 320, 360 };
	float[] SatLevels = new float[]{ 0, 0.15f, 0.3f, 0.45f, 0.6f, 0.80f, 1f };
	float[] ValLevels = new float[]{ 0, 0.3f, 0.6f, 1 };
	/**
	 * RGBtoHSV and HSVtoRGB both convert these fields in place. Methods that declare their own r,
	 * g and b locals shadow them and leave them untouched.
	 */
	float r, g, b, h, s, v;
	/**
	 * Every loop reuses size as the count of pixels still to process, so it holds
	 * width*(height-2)-4 only until another method changes it. javaBytesToInt uses its current
	 * value as its bound, so it should run right after init.
	 */
	int width, height, size;
	int index,noise,progress;
	/**
	 * Window taps for the three neighbouring pixels handled in one step. a, b and c are the top
	 * row, d and f the left and right of the middle row, and g, h and i the bottom row. Letters
	 * ending in x feed the horizontal kernel and those ending in y the vertical one. Suffixes 2
	 * and 3 belong to the windows one and two pixels further right, and because the windows
	 * overlap, one read is often assigned to several names.
	 */
	int ay,ay2,ay3,ay4,ay5,ay6,by,by2,by3,cy,cy2,cy3,dy,gy,gy2,gy3,hy,hy2,hy3,iy,iy2,iy3;
	int ax,ax2,ax3,cx,cx2,cx3,dx,dx2,dx3,gx,gx2,gx3,ix,ix2,ix3;
	/**
	 * sumx and sumy hold each window's horizontal and vertical gradient, and sum holds its
	 * magnitude after clamping to 255.
	 */
	int ex,ey,fx,fx2,fx3,fy,sumx,sumx2,sumx3,sumy,sumy2,sumy3,sum,sum2,sum3;
	/**
	 * process and processSobelColorTest raise this to the largest magnitude seen, and none of
	 * these methods resets it. processCelShade uses a local threshold of the same name instead.
	 */
	int max;
	/**
	 * Offset from a pixel to the pixel two rows below it, which is the bottom row of its 3x3
	 * window.
	 */
	int doubleWidth;
	boolean skipFirst;
	
	
	/**
	 * Per-channel copies of the window taps used by processSobelColor. The R, G and B suffixes
	 * hold the red, green and blue value of each tap, and assignSobelRgbEdge and
	 * assignSobelRGBOutput read them.
	 */
	int axR, ayR,axR2, ayR2, axR3, ayR3, byR,byR2, byR3,cxR, cyR,cxR2, cyR2, cxR3, cyR3,dxR,dxR2,dxR3,fxR,fxR2,fxR3;
	int gxR, gyR,gxR2, gyR2, gxR3, gyR3, hyR,hyR2, hyR3,ixR, iyR,ixR2, iyR2, ixR3, iyR3;
	int sumxR,sumxR2, sumxR3,sumyR,sumyR2, sumyR3, sumR, sumR2, sumR3;
	int axG, ayG,axG2, ayG2, axG3, ayG3, byG,byG2, byG3,cxG, cyG,cxG2, cyG2, cxG3, cyG3,dxG,dxG2,dxG3,fxG,fxG2,fxG3;
	int gxG, gyG,gxG2, gyG2, gxG3, gyG3, hyG,hyG2, hyG3,ixG, iyG,ixG2, iyG2, ixG3, iyG3;
	int sumxG,sumxG2, sumxG3,sumyG,sumyG2, sumyG3, sumG, sumG2, sumG3;
	int axB, ayB,axB2, ayB2, axB3, ayB3, byB,byB2, byB3,cxB, cyB,cxB2, cyB2, cxB3, cyB3,dxB,dxB2,dxB3,fxB,fxB2,fxB3;
	int gxB, gyB,gxB2, gyB2, gxB3, gyB3, hyB,hyB2, hyB3,ixB, iyB,ixB2, iyB2, ixB3, iyB3;
	int sumxB,sumxB2, sumxB3,sumyB,sumyB2, sumyB3, sumB, sumB2, sumB3;
	
			
	// Image buffers.
	byte [] yuvInput;
	/**
	 * Packed ARGB pixels, one int per pixel in row order; only the color bits are read.
	 */
	int [] rgbInput;
	/**
	 * Result frame that every process method writes to. Pixels a method's loop does not reach keep
	 * whatever they held from earlier calls.
	 */
	int [] output;
	byte [] outputByte;
	/**
	 * Per-pixel magnitudes from the edge methods; processSobel also stores its clamped and sketch
	 * values here before coloring.
	 */
	int [] total;
	int [] yuvInputInt;
	
	/**
	 * Declared with a return type, so Java treats it as an ordinary method rather than a
	 * constructor, and it runs only when called explicitly.
	 */
	public void Sobel(){
		progress = 0;
	}
	
	/**
	 * Initializes buffers for the given preview size.
	 * @param _width width of camera preview
	 * @param _height height "
	 */
	public void init (int _width, int _height) {
		width = _width;
		height = _height;

	    // Each buffer holds one value per pixel. initYuvInput replaces yuvInput with the caller's
	    // frame, so this allocation only matters if no frame is handed in.
	    yuvInput = new byte [width * height];
	    rgbInput = new int [width * height];
	    output = new int [width * height];
	    total = new int [width * height];
	    yuvInputInt = new int [width * height];
		// The loops stop two rows and four pixels before the end, because each window reads up to
		// two rows below and up to four columns to the right of index.
		size = width*(height-2) - 4;	
		doubleWidth = width * 2;
	}
	
	
	/**
	 * Initializes yuvInput
	 * @param input frame of camera in YUV format
	 */
	public void initYuvInput(byte [] input){
		// Keeps a reference to the caller's array, not a copy, so the frame must not be refilled
		// while a process method reads it. Only the first width*height bytes are read, which in
		// the camera's YUV layouts is the luminance plane.
		this.yuvInput = input;
	}
	
	/**
	 * Initializes rgb input frame
	 * @param input frame of camera in RGB int array
	 */
	public void initRgbInput(int[] input)
	{
		// Also kept by reference, so when minRGB writes back into this array the caller's pixels
		// change too.
		this.rgbInput = input;
	}
	
	/**
	 * bytes in java are handled signed, to get unsigned values from bytes, 
	 * 
	 *   int anUnsignedByte = theOriginalByte & 0xff; 
	 * 
	 * is needed. This creates yuvInputInt from yuvInput. 
	 */
	public void javaBytesToInt(){
		// Converts only the first size entries, so the last two rows and four pixels of yuvInputInt
		// are not filled.
		for(int i = 0; i < size; i++)
			yuvInputInt[i] = (yuvInput[i] & 0xff);
	}
	
	
	/**
	 * Cel shading: edges are drawn in the given color, the rest either
	 * in clamped colors or in white.
	 */
	public void processCelShade(boolean showColor, int _r, int _g, int _b){
		// Needs yuvInput for the edges and rgbInput for the colors of the same frame, each holding
		// at least width*height values.
		progress = 0;
		   index =0;
		   // Threshold on the root magnitude: a value of 50 or more is drawn as outline. This
		   // local hides the field max, which stays unchanged.
		   int max = 50;
		   size = width*(height-2) - 4;	
		   
			// The first group has nothing to carry over, so all five columns of the top and bottom
			// rows are read here. This step writes the squared magnitude, clamped to 255, as gray
			// rather than cel colors.
			ay = ax = (yuvInput[index] & 0xff);
			ay2 = ax2 = by = (yuvInput[index+1] & 0xff);
			ay3 = ax3 = by2 = cx = cy = (yuvInput[index+2] & 0xff);
			by3 = cx2 = cy2 = (yuvInput[index+3] & 0xff);
			cx3 = cy3 = (yuvInput[index+4] & 0xff);
			gx = gy = (yuvInput[index+doubleWidth] & 0xff);
			gx2 = gy2 = hy = (yuvInput[index+doubleWidth+1] & 0xff);
			gx3 = gy3 = ix = hy2 = iy = (yuvInput[index+doubleWidth+2] & 0xff);
			ix2 = hy3 = iy2 = (yuvInput[index+doubleWidth+3] & 0xff);
			ix3 = iy3 = (yuvInput[index+doubleWidth+4] & 0xff);
			dx = (yuvInput[index+width] & 0xff);
			dx2 = (yuvInput[index+width+1] & 0xff);
			dx3 = (yuvInput[index+width+2] & 0xff);
			fx = (yuvInput[index+width+2] & 0xff);
			fx2 = (yuvInput[index+width+3] & 0xff);
			fx3 = (yuvInput[index+width+4] & 0xff);
		    
			sumy = ay+by*2+cy-gy-hy*2-iy;
			sumy2 = ay2+by2*2+cy2-gy2-hy2*2-iy2;
			sumy3 = ay3+by3*2+cy3-gy3-hy3*2-iy3;
			sumx = -ax+cx-dx*2+fx*2-gx+ix;
			sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
			sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
			total[index] = sumx*sumx+sumy*sumy;
			total[index+1] = sumx2*sumx2+sumy2*sumy2;
			total[index+2] = sumx3*sumx3+sumy3*sumy3;

			sum = total[index];
			sum2 = total[index+1];
			sum3 = total[index+2];
			if (sum>255) sum = 255;
			if (sum2>255) sum2 = 255;
			if (sum3>255) sum3 = 255;
			output[index] = 0xff000000 | (sum<<16) | (sum<<8) | sum;
			output[index+1] = 0xff000000 | (sum2<<16) | (sum2<<8) | sum2;
			output[index+2] = 0xff000000 | (sum3<<16) | (sum3<<8) | sum3;
		   // size counts down by the three pixels just written while index moves to the next
		   // group; the loop ends once size reaches zero or below.
		   size = size - 3;
		   index = index + 3;
		   while(size >0){
			   // Columns index+3 and index+4 of the previous step are columns index and index+1
			   // now, so only columns index+2 to index+4 are read fresh. The middle row is read
			   // again on every step.
			   ay = ax = by3;
				ay2 = ax2 = by = cy3;
				ay3 = ax3 = by2 = cx = cy = (yuvInput[index+2] & 0xff);
				by3 = cx2 = cy2 = (yuvInput[index+3] & 0xff);
				cx3 = cy3 = (yuvInput[index+4] & 0xff);
				gx = gy = hy3;
				gx2 = gy2 = hy = iy3;
				gx3 = gy3 = ix = hy2 = iy = (yuvInput[index+doubleWidth+2] & 0xff);
				ix2 = hy3 = iy2 = (yuvInput[index+doubleWidth+3] & 0xff);
				ix3 = iy3 = (yuvInput[index+doubleWidth+4] & 0xff);
				dx = (yuvInput[index+width] & 0xff);
				dx2 = (yuvInput[index+width+1] & 0xff);
				dx3 = (yuvInput[index+width+2] & 0xff);
				fx = (yuvInput[index+width+2] & 0xff);
				fx2 = (yuvInput[index+width+3] & 0xff);
				fx3 = (yuvInput[index+width+4] & 0xff);
			    
				// sumy has the opposite sign from the first step, which does not change the result
				// because only its square enters the magnitude.
				sumy = -ay-by*2-cy+gy+hy*2+iy;
				sumy2 = -ay2-by2*2-cy2+gy2+hy2*2+iy2;
				sumy3 = -ay3-by3*2-cy3+gy3+hy3*2+iy3;
				sumx = -ax+cx-dx*2+fx*2-gx+ix;
				sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
				sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
				// Example: a top row of 200 over a bottom row of 0 gives sumy of magnitude
				// 200+400+200=800 and sumx of 0, so sum is 800 and clamps to 255.
				sum = (int) Math.sqrt(sumx*sumx+sumy*sumy);
				sum2 = (int) Math.sqrt(sumx2*sumx2+sumy2*sumy2);
				sum3 = (int) Math.sqrt(sumx3*sumx3+sumy3*sumy3);
				if (sum>255) sum = 255;
				if (sum2>255) sum2 = 255;
				if (sum3>255) sum3 = 255;
				
				int r = ((rgbInput[index] & 0x00FF0000) >> 16);
				int g = ((rgbInput[index] & 0x0000FF00) >> 8);
				int b =  (rgbInput[index] & 0x000000FF);
				int r2 = ((rgbInput[index+1] & 0x00FF0000) >> 16);
				int g2 = ((rgbInput[index+1] & 0x0000FF00) >> 8);
				int b2 =  (rgbInput[index+1] & 0x000000FF);
				int r3 = ((rgbInput[index+2] & 0x00FF0000) >> 16);
				int g3 = ((rgbInput[index+2] & 0x0000FF00) >> 8);
				int b3 =  (rgbInput[index+2] & 0x000000FF);
				
				// Bands each channel to 0, 50, 125 or 200, so 120 becomes 125; this gives the flat
				// cel areas.
				r = clampedColor(r);
				g = clampedColor(g);
				b = clampedColor(b);
				r2 = clampedColor(r2);
				g2 = clampedColor(g2);
				b2 = clampedColor(b2);
				r3 = clampedColor(r3);
				g3 = clampedColor(g3);
				b3 = clampedColor(b3);
				
				// Example: a sum of 30 keeps the banded color or white, while a sum of 60 draws
				// _r, _g, _b. These are shifted in without masking, so each is expected in 0 to
				// 255.
				if(sum < max)
				{
					if (showColor)
						output[index] = 0xff000000 | (r<<16) | (g<<8) | b; // set color
					else
						output[index] = 0xff000000 | 255<<16 | 255<<8 | 255; // set white
				}
				else
					output[index] = 0xff000000 | (_r<<16) | (_g<<8) | _b; // draw lines in outline color
				
				if(sum2 < max)
				{
					if (showColor)
						output[index+1] = 0xff000000 | r2<<16 | g2<<8 | b2;
					else
						output[index+1] = 0xff000000 | 255<<16 | 255<<8 | 255;
				}
				else
					output[index+1] = 0xff000000 | _r<<16 | _g<<8 | _b;
				
				if(sum3 < max)
				{
					if (showColor)
						output[index+2] = 0xff000000 | r3<<16 | g3<<8 | b3;
					else
						output[index+2] = 0xff000000 | 255<<16 | 255<<8 | 255;
				}
				else
					output[index+2] = 0xff000000 | _r<<16 | _g<<8 | _b;
				
	           size = size - 3;
	           index = index + 3;
		   }
	}
	
	/**
	 * Only black and white
	 */
	public void process(){
		// Uses one 3x3 window per pixel and steps one pixel at a time, so its bound stops two
		// pixels from the end rather than four.
		progress = 0;
		   index =0;
		   size = width*(height-2) - 2;
		   
		   while(size >0){
				ay = (yuvInput[index] & 0xff);
				by = (yuvInput[index+1] & 0xff);
				cy = (yuvInput[index+2] & 0xff);
				gy = (yuvInput[index+doubleWidth] & 0xff);
				hy = (yuvInput[index+doubleWidth+1] & 0xff);
				iy = (yuvInput[index+doubleWidth+2] & 0xff);
				ax = (yuvInput[index] & 0xff);
				cx = (yuvInput[index+2] & 0xff);
				dx = (yuvInput[index+width] & 0xff);
				fx = (yuvInput[index+width+2] & 0xff);
				gx = (yuvInput[index+doubleWidth] & 0xff);
				ix = (yuvInput[index+doubleWidth+2] & 0xff);
			    
				sumy = ay+by*2+cy-gy-hy*2-iy;
				sumx = -ax+cx-dx*2+fx*2-gx+ix;
				total[index] = (int) Math.sqrt(sumx*sumx+sumy*sumy);
				
				// Records the magnitude before the 0 to 255 limits below are applied.
				if(max < total[index])
					max = total[index];
				
				if(total[index] < 0)
					total[index] = 0;
				if(total[index] > 255)
					total[index] = 255;

				// noise is set to -1 for every pixel, so the else branch below always advances by
				// one pixel.
				noise =-1;

				sum = total[index];
				output[index] = 0xff000000 | (sum<<16) | (sum<<8) | sum;

	           if(noise >0){
	           	 size = size - noise;
	           	 index = index + noise;
	           }else{
	           	 size--;
	           	 index++;
	           }
			}
		// getProgress reports 0 while this loop runs and width once it has finished.
		progress = width;
	}
	
	
	/**
	 * Used for Hue, Sat, Val levels
	 * 
	 * @param col value to quantize
	 * @param mode 0 = hue, 1 = sat, 2 = val
	 * @return upper bound of the level containing col, or 0 if none matches
	 */
	public float nearestLevel( float col, int mode){
		// Any mode other than 0, 1 or 2 leaves levCount at 0, so the loop does not run and 0 is
		// returned.
		int levCount = 0;
		float ret=0;

		if(mode == 0)
			levCount = HueLevCount;
		if(mode == 1)
			levCount = SatLevCount;
		if(mode == 2)
			levCount = ValLevCount;
		
		// Checks the intervals in order and returns the upper bound of the first one containing
		// col; a value on a boundary matches the lower interval. Example with hue: col 100 lies in
		// [80,160] and returns 160, col 80 returns 80, and col 400 matches nothing and returns 0.
		for(int i=0; i< levCount-1; i++)
		{
			if(mode == 0)
				if(col >= HueLevels[i] && col <= HueLevels[i+1])
				{
					ret = HueLevels[i+1];
					break;
				}

			if(mode == 1)
				if(col >= SatLevels[i] && col <= SatLevels[i+1])
				{
					ret = SatLevels[i+1];
					break;
				}

			if(mode == 2)
				if(col >= ValLevels[i] && col <= ValLevels[i+1])
				{
					ret = ValLevels[i+1];
					break;
				}
		}

		return ret;
	}
	
	public void celShade()
	{		
		 // Reads no neighbours, so it covers all width*height pixels of rgbInput.
		 size = width*height;
		 index =0;
			
		 while(index < size)
		 {
			int r = ((rgbInput[index] & 0x00FF0000) >> 16);
			int g = ((rgbInput[index] & 0x0000FF00) >> 8);
			int b =  (rgbInput[index] & 0x000000FF);
			
			r = clampedColor(r);
			g = clampedColor(g);
			b = clampedColor(b);
					
			this.output[index] = 0xFF000000 | (r<<16) | (g <<8) |  b ;
			
			index = index+1;
		 }
		
	}
	
	/**
	 * Returns a rounded color value 
	 * @param val Color value 
	 * @return Modified color value
	 */
	public int clampedColor(int val){
		
		// 0 stays 0, 1 to 75 becomes 50, 76 to 150 becomes 125 and 151 to 255 becomes 200. Values
		// outside 0 to 255 are returned unchanged.
		if(val > 0 && val <= 75) val = 50;
		else if(val > 75 && val <= 150) val = 125;
		else if(val > 150 && val <=255) val = 200;
		
		return val;
	}
	
	
	/**
	 * Clamps a gray value to a few levels and writes it as a gray pixel
	 * @param pos Pixelposition
	 */
	public void layeredGrayScale(int pos, int val)
	{
		// Uses the same bands as clampedColor, so a luminance of 160 is drawn as gray 200.
		if(val > 0 && val <= 75) val = 50;
		else if(val > 75 && val <= 150) val = 125;
		else if(val > 150 && val <=255) val = 200;
		
 		output[pos] = 0xFF000000 | (val<<16) | (val <<8) |  val ;
	}
	
	/**
	 * Writes a gray value as a grayscale pixel
	 * @param pos Pixelposition
	 */
	public void normalColor(int pos, int val){
		// val goes into all three channels without masking, so it must lie in 0 to 255;
		// processGrayScale passes masked bytes.
		output[pos] = 0xFF000000 | (val<<16) | (val <<8) |  val ;
	}
	
	/**
	 * Processes the luminance (Y) values of the YUV input into a grayscale image
	 * 
	 * @param layeredBlackWhite If enabled use only black and white
	 * @param layeredGrayScale If enabled use a few gray levels
	 */
	public void processGrayScale(boolean layeredBlackWhite, boolean layeredGrayScale){
		index = 0;
		// Handles three pixels per step and stops two rows and two pixels before the end, so the
		// last two rows stay untouched in output.
		size  = width*(height-2)- 2;
		  
		while(size >0){
			
			ay  = yuvInput[index] 	 & 0xFF; // & 0xff to get unsigned value
			ay2 = yuvInput[index+1]  & 0xFF;
			ay3 = yuvInput[index+2]  & 0xFF;
			
			// layeredGrayScale takes precedence, so layeredBlackWhite applies only when
			// layeredGrayScale is false.
			if(layeredGrayScale){
				layeredGrayScale(index,ay);
				layeredGrayScale(index+1,ay2);
				layeredGrayScale(index+2,ay3);
			}else if(layeredBlackWhite){
				layeredBlackWhite(index,ay);
				layeredBlackWhite(index+1,ay2);
				layeredBlackWhite(index+2,ay3);
			}else{
				normalColor(index,ay); // plain grayscale
				normalColor(index+1,ay2);
				normalColor(index+2,ay3);
			}
			
			size  = size - 3;
			index = index + 3;
		}
	}
	
	/**
	 * Converts a gray value to a black or white pixel
	 * @param pos
	 */
	public void layeredBlackWhite(int pos, int val){
			// Threshold at 128: 1 to 128 becomes black and 129 to 255 white, while 0 stays 0,
			// which is already black.
			if (val > 0 && val <= 128)
				val = 0;
			else if (val > 128 && val <= 255)
				val = 255;
			
			output[pos] = 0xFF000000 | (val<<16) | (val <<8) |  val ;		
	}
	
	/**
	 * (Edge detection) 
	 * The Sobel operator is a discrete differentiation operator. 
	 * It computes an approximation of the gradient of the image 
	 * intensity function. At each point in the image, the result of the 
	 * Sobel operator is the corresponding gradient vector or the norm of this vector.
	 * 
	 * @param grainy If enabled use the squared gradient magnitude
	 * @param sketch If enabled weak edges become light and strong edges black
	 */
	public void processSobel(int _r, int _g, int _b, boolean grainy, boolean sketch)
	{		
		progress = 0;
		   index =0;
		   size = width*(height-2) - 4;
			// First group: this does the same full read as processCelShade. It always writes the
			// clamped squared magnitude as gray, ignoring the grainy, sketch and color options.
			ay = ax = yuvInput[index] & 0xff;
			ay2 = ax2 = by = yuvInput[index+1] & 0xff;
			ay3 = ax3 = by2 = cx = cy = yuvInput[index+2] & 0xff;
			by3 = cx2 = cy2 = yuvInput[index+3] & 0xff;
			cx3 = cy3 = yuvInput[index+4] & 0xff;
			gy = gx = yuvInput[index+doubleWidth] & 0xff;
			gy2 = gx2 = hy = yuvInput[index+doubleWidth+1] & 0xff;
			gy3 = gx3 = ix = hy2 = iy = yuvInput[index+doubleWidth+2] & 0xff;
			hy3 = ix2 = iy2 = yuvInput[index+doubleWidth+3] & 0xff;
			ix3 = iy3 = yuvInput[index+doubleWidth+4] & 0xff;
			dx = yuvInput[index+width] & 0xff;
			dx2 = yuvInput[index+width+1] & 0xff;
			dx3 = yuvInput[index+width+2] & 0xff;
			fx = yuvInput[index+width+2] & 0xff;
			fx2 = yuvInput[index+width+3] & 0xff;
			fx3 = yuvInput[index+width+4] & 0xff;
		    
			sumy = ay+by*2+cy-gy-hy*2-iy;
			sumy2 = ay2+by2*2+cy2-gy2-hy2*2-iy2;
			sumy3 = ay3+by3*2+cy3-gy3-hy3*2-iy3;
			sumx = -ax+cx-dx*2+fx*2-gx+ix;
			sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
			sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
			total[index] = sumx*sumx+sumy*sumy;
			total[index+1] = sumx2*sumx2+sumy2*sumy2;
			total[index+2] = sumx3*sumx3+sumy3*sumy3;
	
			sum = total[index];
			sum2 = total[index+1];
			sum3 = total[index+2];
			if (sum>255) sum = 255;
			if (sum2>255) sum2 = 255;
			if (sum3>255) sum3 = 255;
			output[index] = 0xff000000 | (sum<<16) | (sum<<8) | sum;
			output[index+1] = 0xff000000 | (sum2<<16) | (sum2<<8) | sum2;
			output[index+2] = 0xff000000 | (sum3<<16) | (sum3<<8) | sum3;
		   size = size - 3;
		   index = index + 3;
		   while(size >0){
			   // Same carry-over as in processCelShade: the right two columns of the last step
			   // become the left two of this one.
			   ay = ax = by3;
				ay2 = ax2 = by = cy3;
				ay3 = ax3 = by2 = cx = cy = yuvInput[index+2] & 0xff;
				by3 = cx2 = cy2 = yuvInput[index+3] & 0xff;
				cx3 = cy3 = yuvInput[index+4] & 0xff;
				gy = gx = hy3;
				gy2 = gx2 = hy = iy3;
				gy3 = gx3 = ix = hy2 = iy = yuvInput[index+doubleWidth+2] & 0xff;
				hy3 = ix2 = iy2 = yuvInput[index+doubleWidth+3] & 0xff;
				ix3 = iy3 = yuvInput[index+doubleWidth+4] & 0xff;
				dx = yuvInput[index+width] & 0xff;
				dx2 = yuvInput[index+width+1] & 0xff;
				dx3 = yuvInput[index+width+2] & 0xff;
				fx = yuvInput[index+width+2] & 0xff;
				fx2 = yuvInput[index+width+3] & 0xff;
				fx3 = yuvInput[index+width+4] & 0xff;
			    
				sumy = -ay-by*2-cy+gy+hy*2+iy;
				sumy2 = -ay2-by2*2-cy2+gy2+hy2*2+iy2;
				sumy3 = -ay3-by3*2-cy3+gy3+hy3*2+iy3;
				
				sumx = -ax+cx-dx*2+fx*2-gx+ix;
				sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
				sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
				
				// Grainy uses the squared magnitude, otherwise |x|+|y| approximates it
				if (grainy)
				{
					// Squares exceed 255 from a magnitude of 16 on (16*16=256), so grainy output
					// saturates at weaker edges. For example, sumx 3 and sumy 4 give 25 here
					// against 7 below.
					total[index] = sumx*sumx+sumy*sumy;
					total[index+1] = sumx2*sumx2+sumy2*sumy2;
					total[index+2] = sumx3*sumx3+sumy3*sumy3;
				}
				else
				{
					// |x|+|y| needs no square root and is never below the true magnitude; for
					// example, 3 and 4 give 7 against 5.
					total[index] = (sumx>0? sumx: -sumx)+(sumy>0? sumy: -sumy);
					total[index+1] = (sumx2>0? sumx2: -sumx2)+(sumy2>0? sumy2: -sumy2);
					total[index+2] = (sumx3>0? sumx3: -sumx3)+(sumy3>0? sumy3: -sumy3);
				}
				
				if(total[index] > 255) total[index] = 255;
				if(total[index+1] > 255) total[index+1] = 255;
				if(total[index+2] > 255) total[index+2] = 255;
								
				// Sketch effect
				if(sketch)
				{
					// Example: a total of 10 becomes 190, a light pixel, while 17 or more becomes
					// 0, so strong edges end up black after coloring. Adding 180 keeps the results
					// in 180 to 196, within a byte.
					if(total[index] < 17) total[index] +=180;
					else total[index] = 0;
					
					if(total[index+1] < 17) total[index+1] +=180;
					else total[index+1] = 0;
					
					if(total[index+2] < 17) total[index+2] +=180;
					else total[index+2] = 0;
				}
				
				// Scales the 0 to 255 intensity by the chosen color. A total of 128 with _r of 200
				// gives 128*200/255 = 100 by integer division.
				int r = total[index]*_r/255;
				int g = total[index]*_g/255;
				int b = total[index]*_b/255;	
				
				int r2 = total[index+1]*_r/255;
				int g2 = total[index+1]*_g/255;
				int b2 = total[index+1]*_b/255;
				
				int r3 = total[index+2]*_r/255;
				int g3 = total[index+2]*_g/255;
				int b3 = total[index+2]*_b/255;
				output[index] = 0xff000000 | (r<<16) | (g<<8) | b;
				output[index+1] = 0xff000000 | (r2<<16) | (g2<<8) | b2;
				output[index+2] = 0xff000000 | (r3<<16) | (g3<<8) | b3;
			
	           size = size - 3;
	           index = index + 3;
		   }
	}	
	
	/**
	 * Computes the Sobel gradients separately for the red, green and blue channel
	 */
	public void assignSobelRgbEdge(){
			// Reads the R, G and B tap fields that processSobelColor has just loaded, so it must
			// run after each load and before assignSobelRGBOutput.
			sumyR = ayR+byR*2+cyR-gyR-hyR*2-iyR;
			sumyR2 = ayR2+byR2*2+cyR2-gyR2-hyR2*2-iyR2;
			sumyR3 = ayR3+byR3*2+cyR3-gyR3-hyR3*2-iyR3;
			sumxR = -axR+cxR-dxR*2+fxR*2-gxR+ixR;
			sumxR2 = -axR2+cxR2-dxR2*2+fxR2*2-gxR2+ixR2;
			sumxR3 = -axR3+cxR3-dxR3*2+fxR3*2-gxR3+ixR3;
			
			sumyG = ayG+byG*2+cyG-gyG-hyG*2-iyG;
			sumyG2 = ayG2+byG2*2+cyG2-gyG2-hyG2*2-iyG2;
			sumyG3 = ayG3+byG3*2+cyG3-gyG3-hyG3*2-iyG3;
			sumxG = -axG+cxG-dxG*2+fxG*2-gxG+ixG;
			sumxG2 = -axG2+cxG2-dxG2*2+fxG2*2-gxG2+ixG2;
			sumxG3 = -axG3+cxG3-dxG3*2+fxG3*2-gxG3+ixG3;
			
			sumyB = ayB+byB*2+cyB-gyB-hyB*2-iyB;
			sumyB2 = ayB2+byB2*2+cyB2-gyB2-hyB2*2-iyB2;
			sumyB3 = ayB3+byB3*2+cyB3-gyB3-hyB3*2-iyB3;
			sumxB = -axB+cxB-dxB*2+fxB*2-gxB+ixB;
			sumxB2 = -axB2+cxB2-dxB2*2+fxB2*2-gxB2+ixB2;
			sumxB3 = -axB3+cxB3-dxB3*2+fxB3*2-gxB3+ixB3;
	}
	
	/** 
	 * Creates the rgb output pixels
	 */
	public void assignSobelRGBOutput(){
		// Each channel's magnitude becomes that channel of the output, so an edge only in red
		// comes out red. For example, sumxR 300 with sumyR 0 clamps to 255.
		sumR =  (int) Math.sqrt(sumxR*sumxR+sumyR*sumyR);	
		sumR2 =  (int) Math.sqrt(sumxR2*sumxR2+sumyR2*sumyR2);	
		sumR3 =  (int) Math.sqrt(sumxR3*sumxR3+sumyR3*sumyR3);
		sumG =  (int) Math.sqrt(sumxG*sumxG+sumyG*sumyG);	
		sumG2 =  (int) Math.sqrt(sumxG2*sumxG2+sumyG2*sumyG2);	
		sumG3 =  (int) Math.sqrt(sumxG3*sumxG3+sumyG3*sumyG3);
		sumB =  (int) Math.sqrt(sumxB*sumxB+sumyB*sumyB);	
		sumB2 =  (int) Math.sqrt(sumxB2*sumxB2+sumyB2*sumyB2);	
		sumB3 =  (int) Math.sqrt(sumxB3*sumxB3+sumyB3*sumyB3);
		
		if (sumR>255) sumR = 255;
		if (sumR2>255) sumR2 = 255;
		if (sumR3>255) sumR3 = 255;
		if (sumG>255) sumG = 255;
		if (sumG2>255) sumG2 = 255;
		if (sumG3>255) sumG3 = 255;
		if (sumB>255) sumB = 255;
		if (sumB2>255) sumB2 = 255;
		if (sumB3>255) sumB3 = 255;
		
		// Writes at the current field index, the left pixel of the step, so index must not move
		// between loading the taps and this call.
		output[index] = 0xff000000 | (sumR<<16) | (sumG<<8) | sumB;
		output[index+1] = 0xff000000 | (sumR2<<16) | (sumG2<<8) | sumB2;
		output[index+2] = 0xff000000 | (sumR3<<16) | (sumG3<<8) | sumB3;
	}
	
	/**
	 * Implementation of a thermal vision 
	 */
	public void thermalVision(){		
		 // Covers all width*height pixels, reading rgbInput without changing it.
		 size = width*height;
		 index =0;
		 int redTemp = 0xFFFF0000;
		 int yellowTemp = 0xFFFFFF00;

		 while(index < size)
		 {
			float r = Color.red(rgbInput[index]);
			float g = Color.green(rgbInput[index]);
			float b = Color.blue(rgbInput[index]);
			
			// luminance is the channel average scaled to 0 to 1.
			float luminance = (r+b+g)/3/255;
			float result;
			
			if(luminance < 0.5)
			{
				// Luminance is 0...0.5
				g = (r+b+g)/3*2;
				r = g;
				b = 255-r;
				
				result = 0xFF000000 | ((int) r << 16) | (int) g << 8 | (int) b;
			}else
			{
				// Luminance is between 0.5 and 1
				luminance = (float) ((luminance-0.5)/0.5);
				// Blend from yellow towards red. The two differ only in green, so only green is
				// blended, from 255 down to 0.
				result = redTemp | (int) ((1-luminance)*Color.green(yellowTemp)) << 8;
			}
			
			this.output[index] = 0xFF000000 | (int) result;
			
			index = index+1;
		 }	 
	}
	
	/**
	 * Keeps only the channel that is strictly the smallest and sets the
	 * other two channels to 0. The result is written back to rgbInput.
	 */
	public void minRGB(){
		 size = width*height;
		 index =0;

		 while(index < size)
		 {
			int r = ((rgbInput[index] & 0x00FF0000) >> 16);
			int g = ((rgbInput[index] & 0x0000FF00) >> 8);
			int b =  (rgbInput[index] & 0x000000FF);
			
			// Ties for the smallest value match no branch, so r = g = 10 with b = 50 keeps all
			// three channels. Example: r 10, g 50, b 90 becomes (10, 0, 0).
			if ( (r < b) && (r < g) ) 	{
				g = b = 0;
			}else if ( (g < b) && (g < r) )
			{
				r = b = 0;
			} else if ( (b < r) && (b < g) )
			{
				r = g = 0;
			} 

			// Forces alpha to FF and writes back into rgbInput, so any later method on this frame
			// sees the filtered colors.
			this.rgbInput[index] = 0xFF000000 | (r<<16) | (g <<8) |  b ;
			
			index = index+1;
		 }
	}
	
	/**
	 * Color image using the sobel algorithm on each rgb channel
	 */
	public void processSobelColor(){		
		progress = 0;
		index = 0;
		size = width*(height-2) - 4;
		

		
		// First group: every tap is read from the frame for each channel, then the two helpers
		// compute and write the three pixels.
		ayR = axR = (rgbInput[index] & 0x00FF0000) >> 16;
		ayR2= byR = axR2 = (rgbInput[index+1] & 0x00FF0000) >> 16;
		ayR3= axR3= cxR  =byR2= cyR = (rgbInput[index+2] & 0x00FF0000) >> 16;
		byR3= cxR2= cyR2 = (rgbInput[index+3] & 0x00FF0000) >> 16;
		cxR3 = cyR3 = (rgbInput[index+4] & 0x00FF0000) >> 16;
		gyR = gxR = (rgbInput[index+doubleWidth] & 0x00FF0000) >> 16;
		gyR2= gxR2= hyR = (rgbInput[index+doubleWidth+1] & 0x00FF0000) >> 16;
		gyR3= gxR3= ixR = hyR2 = iyR = (rgbInput[index+doubleWidth+2] & 0x00FF0000) >> 16;
		hyR3= ixR2= iyR2 =(rgbInput[index+doubleWidth+3] & 0x00FF0000) >> 16;
		ixR3= iyR3 =(rgbInput[index+doubleWidth+4] & 0x00FF0000) >> 16;
		dxR = (rgbInput[index+width] & 0x00FF0000) >> 16;
		dxR2 = (rgbInput[index+width+1] & 0x00FF0000) >> 16;
		dxR3 = (rgbInput[index+width+2] & 0x00FF0000) >> 16;
		fxR = (rgbInput[index+width+2] & 0x00FF0000) >> 16;
		fxR2 = (rgbInput[index+width+3] & 0x00FF0000) >> 16;
		fxR3 = (rgbInput[index+width+4] & 0x00FF0000) >> 16;
		
		ayG = axG = (rgbInput[index] & 0x0000FF00) >> 8;
		ayG2 =byG= axG2 = (rgbInput[index+1] & 0x0000FF00) >> 8;
		ayG3= axG3= cxG  =byG2= cyG = (rgbInput[index+2] & 0x0000FF00) >> 8;
		byG3= cxG2= cyG2 = (rgbInput[index+3] & 0x0000FF00) >> 8;
		cxG3 = cyG3 = (rgbInput[index+4] & 0x0000FF00) >> 8;
		gyG = gxG = (rgbInput[index+doubleWidth] & 0x0000FF00) >> 8;
		gyG2= gxG2= hyG = (rgbInput[index+doubleWidth+1] & 0x0000FF00) >> 8;
		gyG3= gxG3= ixG = hyG2= iyG = (rgbInput[index+doubleWidth+2] & 0x0000FF00) >> 8;
		hyG3= ixG2= iyG2 =(rgbInput[index+doubleWidth+3] & 0x0000FF00) >> 8;
		ixG3= iyG3 =(rgbInput[index+doubleWidth+4] & 0x0000FF00) >> 8;
		dxG = (rgbInput[index+width] & 0x0000FF00) >> 8;
		dxG2 = (rgbInput[index+width+1] & 0x0000FF00) >> 8;
		dxG3 = (rgbInput[index+width+2] & 0x0000FF00) >> 8;
		fxG = (rgbInput[index+width+2] & 0x0000FF00) >> 8;
		fxG2 = (rgbInput[index+width+3] & 0x0000FF00) >> 8;
		fxG3 = (rgbInput[index+width+4] & 0x0000FF00) >> 8;
		
		ayB = axB = (rgbInput[index] & 0x000000FF);
		ayB2 =byB= axB2 = (rgbInput[index+1] & 0x000000FF);
		ayB3= axB3= cxB  =byB2= cyB = (rgbInput[index+2] & 0x000000FF);
		byB3= cxB2= cyB2 = (rgbInput[index+3] & 0x000000FF);
		cxB3 = cyB3 = (rgbInput[index+4] & 0x000000FF);
		gyB = gxB = (rgbInput[index+doubleWidth] & 0x000000FF);
		gyB2= gxB2= hyB = (rgbInput[index+doubleWidth+1] & 0x000000FF);
		gyB3= gxB3= ixB = hyB2= iyB = (rgbInput[index+doubleWidth+2] & 0x000000FF);
		hyB3= ixB2= iyB2 =(rgbInput[index+doubleWidth+3] & 0x000000FF);
		ixB3= iyB3 =(rgbInput[index+doubleWidth+4] & 0x000000FF);
		dxB = (rgbInput[index+width] & 0x000000FF);
		dxB2 = (rgbInput[index+width+1] & 0x000000FF);
		dxB3 = (rgbInput[index+width+2] & 0x000000FF);
		fxB = (rgbInput[index+width+2] & 0x000000FF);
		fxB2 = (rgbInput[index+width+3] & 0x000000FF);
		fxB3 = (rgbInput[index+width+4] & 0x000000FF);
		
		this.assignSobelRgbEdge();
		this.assignSobelRGBOutput();

		size = size - 3;
		index = index + 3;
	   while(size >0){
		   
		    // Per channel, the right two columns of the last step become the left two, so only
		    // columns index+2 to index+4 of the top and bottom rows are read.
		    ayR = axR = byR3;
		 	ayR2= byR = axR2 = cyR3;
		 	ayR3= axR3= cxR  =byR2= cyR = (rgbInput[index+2] & 0x00FF0000) >> 16;
		 	byR3= cxR2= cyR2 = (rgbInput[index+3] & 0x00FF0000) >> 16;
		 	cxR3 = cyR3 = (rgbInput[index+4] & 0x00FF0000) >> 16;
		 	gyR = gxR = hyR3;
		 	gyR2= gxR2= hyR = iyR3;
		 	gyR3= gxR3= ixR = hyR2 = iyR = (rgbInput[index+doubleWidth+2] & 0x00FF0000) >> 16;
		 	hyR3= ixR2= iyR2 =(rgbInput[index+doubleWidth+3] & 0x00FF0000) >> 16;
		 	ixR3= iyR3 =(rgbInput[index+doubleWidth+4] & 0x00FF0000) >> 16;
		 	dxR = (rgbInput[index+width] & 0x00FF0000) >> 16;
		 	dxR2 = (rgbInput[index+width+1] & 0x00FF0000) >> 16;
		 	dxR3 = (rgbInput[index+width+2] & 0x00FF0000) >> 16;
		 	fxR = (rgbInput[index+width+2] & 0x00FF0000) >> 16;
		 	fxR2 = (rgbInput[index+width+3] & 0x00FF0000) >> 16;
		 	fxR3 = (rgbInput[index+width+4] & 0x00FF0000) >> 16;
		 	
		 	ayG = axG = byG3;
		 	ayG2 =byG= axG2 = cyG3;
			ayG3= axG3= cxG  =byG2= cyG = (rgbInput[index+2] & 0x0000FF00) >> 8;
			byG3= cxG2= cyG2 = (rgbInput[index+3] & 0x0000FF00) >> 8;
			cxG3 = cyG3 = (rgbInput[index+4] & 0x0000FF00) >> 8;
			gyG = gxG = hyG3;
			gyG2= gxG2= hyG = iyG3;
			gyG3= gxG3= ixG = hyG2= iyG = (rgbInput[index+doubleWidth+2] & 0x0000FF00) >> 8;
			hyG3= ixG2= iyG2 =(rgbInput[index+doubleWidth+3] & 0x0000FF00) >> 8;
			ixG3= iyG3 =(rgbInput[index+doubleWidth+4] & 0x0000FF00) >> 8;
			dxG = (rgbInput[index+width] & 0x0000FF00) >> 8;
			dxG2 = (rgbInput[index+width+1] & 0x0000FF00) >> 8;
			dxG3 = (rgbInput[index+width+2] & 0x0000FF00) >> 8;
			fxG = (rgbInput[index+width+2] & 0x0000FF00) >> 8;
			fxG2 = (rgbInput[index+width+3] & 0x0000FF00) >> 8;
			fxG3 = (rgbInput[index+width+4] & 0x0000FF00) >> 8;
			 
			ayB = axB = byB3;
			ayB2 =byB= axB2 = cyB3;
			ayB3= axB3= cxB  =byB2= cyB = (rgbInput[index+2] & 0x000000FF);
			byB3= cxB2= cyB2 = (rgbInput[index+3] & 0x000000FF);
			cxB3 = cyB3 = (rgbInput[index+4] & 0x000000FF);
			gyB = gxB = hyB3;
			gyB2= gxB2= hyB = iyB3;
			gyB3= gxB3= ixB = hyB2= iyB = (rgbInput[index+doubleWidth+2] & 0x000000FF);
			hyB3= ixB2= iyB2 =(rgbInput[index+doubleWidth+3] & 0x000000FF);
			ixB3= iyB3 =(rgbInput[index+doubleWidth+4] & 0x000000FF);
			dxB = (rgbInput[index+width] & 0x000000FF);
			dxB2 = (rgbInput[index+width+1] & 0x000000FF);
			dxB3 = (rgbInput[index+width+2] & 0x000000FF);
			fxB = (rgbInput[index+width+2] & 0x000000FF);
			fxB2 = (rgbInput[index+width+3] & 0x000000FF);
			fxB3 = (rgbInput[index+width+4] & 0x000000FF);
			
			// Order matters: the gradients must be computed from the freshly loaded taps before
			// the output helper reads them.
			this.assignSobelRgbEdge();
			this.assignSobelRGBOutput();
			
           size = size - 3;
           index = index + 3;
	   }
	}	
	
	// ------------------ begin of test methods -------------------------
	
	public void processSobelColorTest(){		
		// Applies the same kernels to the packed ARGB ints as whole numbers, without separating
		// channels, and writes the magnitude as gray.
		progress = 0;
		index = 0;
		size = width*(height-2) - 4;
		
		ay = ax = (rgbInput[index]);
		ay2 = by = ax2 = (rgbInput[index+1]);
		ay3 = ax3 = cx  = by2 = cy = (rgbInput[index+2]);
		by3 = cx2 = cy2 = (rgbInput[index+3]);
		cx3 = cy3 = (rgbInput[index+4]);
		gy = gx = (rgbInput[index+doubleWidth]);
		gy2 = gx2 = hy = (rgbInput[index+doubleWidth+1]);
		gy3 = gx3 = ix = hy2 = iy = (rgbInput[index+doubleWidth+2]);
		hy3 = ix2 = iy2 =(rgbInput[index+doubleWidth+3]);
		ix3 = iy3 =(rgbInput[index+doubleWidth+4]);
		dx = (rgbInput[index+width]);
		dx2 = (rgbInput[index+width+1]);
		dx3 = (rgbInput[index+width+2]);
		fx = (rgbInput[index+width+2]);
		fx2 = (rgbInput[index+width+3]);
		fx3 = (rgbInput[index+width+4]);
		
		sumy = ay+by*2+cy-gy-hy*2-iy;
		sumy2 = ay2+by2*2+cy2-gy2-hy2*2-iy2;
		sumy3 = ay3+by3*2+cy3-gy3-hy3*2-iy3;
		sumx = -ax+cx-dx*2+fx*2-gx+ix;
		sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
		sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
		total[index] = sumx*sumx+sumy*sumy;
		total[index+1] = sumx2*sumx2+sumy2*sumy2;
		total[index+2] = sumx3*sumx3+sumy3*sumy3;
		sum = total[index];
		sum2 = total[index+1];
		output[index] = 0xff000000 | (sum<<16) | (sum<<8) | sum;
		output[index+1] = 0xff000000 | (sum2<<16) | (sum2<<8) | sum2;
		size = size - 3;
		index = index + 3;
		while(size > 0){
			ay = ax = by3;
			ay2 = ax2 = by = cy3;
			ay3 = ax3 = by2 = cx = cy = (rgbInput[index+2]);
			by3 = cx2 = cy2 = (rgbInput[index+3]);
			cx3 = cy3 = (rgbInput[index+4]);
			gy = gx = hy3;
			gy2 = gx2 = hy = iy3;
			gy3 = gx3 = ix = hy2 = iy = (rgbInput[index+doubleWidth+2]);
			hy3 = ix2 = iy2 = (rgbInput[index+doubleWidth+3]);
			ix3 = iy3 = (rgbInput[index+doubleWidth+4]);
			dx = (rgbInput[index+width]);
			dx2 = (rgbInput[index+width+1]);
			dx3 = (rgbInput[index+width+2]);
			fx = (rgbInput[index+width+2]);
			fx2 = (rgbInput[index+width+3]);
			fx3 = (rgbInput[index+width+4]);
			
			sumy = -ay-by*2-cy+gy+hy*2+iy;
			sumy2 = -ay2-by2*2-cy2+gy2+hy2*2+iy2;
			sumy3 = -ay3-by3*2-cy3+gy3+hy3*2+iy3;
			sumx = -ax+cx-dx*2+fx*2-gx+ix;
			sumx2 = -ax2+cx2-dx2*2+fx2*2-gx2+ix2;
			sumx3 = -ax3+cx3-dx3*2+fx3*2-gx3+ix3;
			total[index] = (int) Math.sqrt(sumx*sumx+sumy*sumy);
			total[index+1] = (int) Math.sqrt(sumx2*sumx2+sumy2*sumy2);
			total[index+2] = (int) Math.sqrt(sumx3*sumx3+sumy3*sumy3);
			// Raises the field max to the larger of this step's first two magnitudes.
			max = Math.max(max, Math.max(total[index],total[index+1]));
			
			sum = total[index];
			sum2 = total[index+1];
			sum3 = total[index+2];
			if (sum>255) sum = 255;
			if (sum2>255) sum2 = 255;
			if (sum3>255) sum3 = 255;
			output[index] = 0xff000000 | (sum<<16) | (sum<<8) | sum;
			output[index+1] = 0xff000000 | (sum2<<16) | (sum2<<8) | sum2;
			output[index+2] = 0xff000000 | (sum3<<16) | (sum3<<8) | sum3;
			size = size - 3;
			index	= index + 3;
		}
}	
	
	// ---------------------------------------------------- end of test methods------------------------------------------
	
	public float[] getDirection() {
		return direction;
	}
	
	/**
	 * The edge methods set this to 0 when they start; only process sets it to width, after its
	 * loop.
	 */
	public int getProgress() {
		return progress;
	}
	
	/**
	 * Converts r, g and b to h, s and v
	 */
	void RGBtoHSV()
	{
		// Expects r, g and b in 0 to 255 and leaves them scaled to 0 to 1. v and s come out in 0
		// to 1 and h in degrees.
		r /= 255;
		b /= 255;
		g /= 255;
		float min = Math.min( Math.min(r,g),b );
		float max = Math.max( Math.max(r,g),b );
		
		v = max;
		float delta = max - min;
				
		if (max!= 0)
			s = delta / max;
		else {
			// r = g = b = 0 // s = 0, v is undefined
			s = 0;
			// h = -1 marks black, which has no hue.
			h = -1;
			return;
		}
		
		if( r == max ) h = ( g - b ) / delta; // between yellow & magenta
		else if( g == max ) h = 2 + ( b - r ) / delta; // between cyan & yellow
		else h = 4 + ( r - g ) / delta; // between magenta & cyan
		
		// Example: pure green (0, 1, 0) takes the g branch, giving h = 2 + 0 = 2, and 2 times 60
		// is 120; pure red gives 0.
		h *= 60; // degrees
		
		// The red branch can give a negative ratio: r 1, g 0, b 0.5 gives -0.5, that is -30
		// degrees, which becomes 330 here.
		if( h < 0 ) h += 360;
				
	}
	
	/**
	 * Converts h, s and v to normal rgb
	 */
	void HSVtoRGB()
	{
		// Without saturation, we only have grey
		if (s == 0)	{
			r = g = b = v * 255;
		} else {

			// h is expected in degrees and is left divided by 60 afterwards. i is the sector, 0 to
			// 5 for h below 360, and f is how far h lies into that sector.
			h /= 60; // sector of the hue hexagon
		    int i = (int) Math.floor( h );
		    float f = h - i; // fraction of hue
		    // p is the lowest channel value in the sector, q falls and t rises as f grows.
		    float p = v * ( 1 - s );
		    float q = v * ( 1 - s*f );
		    float t = v * ( 1 - s*(1-f) );
		    
		    switch( i )
		    {
			    // Example: h 120, s 1, v 1 gives sector 2 with f 0, p 0 and t 0, so r 0, g 1, b 0,
			    // which scales to (0, 255, 0).
			    case 0: // first "pair"
				    r = v; g = t; b = p;
				    break;
			    case 1: // second
				    r = q; g = v; b = p;
				    break;
			    case 2: // third "pair"
				    r = p; g = v; b = t;
				    break;
			    case 3: // fourth
				    r = p; g = q; b = v;
				    break;
			    case 4: // fifth "pair"
				    r = t; g = p; b = v;
				    break;
			    // Sector 5, and any other value of i, lands here.
			    default: // last pair
				    r = v; g = p; b = q;
				    break;
			}
			
			// The results are scaled back to 0 to 255, as grey is above.
			r *= 255;
			g *= 255;
			b *= 255;
		}
	}
	
}
