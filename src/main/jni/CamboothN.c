/*
 * CamboothN: the C side of daltadex.android.camerabooth.Native.
 *
 * Every filter reads an NV21 frame of imgw x imgh (the Y plane, then one V,U pair per 2x2 block),
 * decodes it into pixelsR where it needs colour, and writes the frame turned 90 degrees clockwise
 * into pixelsFinal: the pixel (x,y) goes to pixelsFinal[x*imgh + (imgh-1-y)], which is how
 * DrawOnTop draws it. Channels are clamped to 0..255, alpha is 0xff, and each call returns 0.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>

typedef struct {
	JNIEnv *env;
	jbyteArray yuvArray;
	jintArray rgbArray, outArray;
	unsigned char *yuv;
	jint *rgb, *out;
	int w, h;
} Frame;

#define EACH_PIXEL(f) for (y = 0; y < (f).h; y++) for (x = 0; x < (f).w; x++)
#define R(c) (((c) >> 16) & 0xff)
#define G(c) (((c) >> 8) & 0xff)
#define B(c) ((c) & 0xff)
#define FILTER(name, ...) JNIEXPORT jint JNICALL \
	Java_daltadex_android_camerabooth_Native_##name(JNIEnv *env, jclass cls, jbyteArray pixels, \
	jint imgw, jint imgh, jintArray pixelsR, jintArray pixelsFinal, __VA_ARGS__)
#define OPEN(f) open_frame(&(f), env, pixels, imgw, imgh, pixelsR, pixelsFinal)

/* The shift that makes sample() read the Y plane instead of a colour channel. */
#define LUMA (-1)

static const float hueLevels[] = { 0, 80, 160, 240, 320, 360 };
static const float satLevels[] = { 0, 0.15f, 0.3f, 0.45f, 0.6f, 0.80f, 1 };
static const float valLevels[] = { 0, 0.3f, 0.6f, 1 };

static void open_frame(Frame *f, JNIEnv *env, jbyteArray yuv, jint w, jint h, jintArray rgb,
		jintArray out)
{
	f->env = env;
	f->yuvArray = yuv;
	f->rgbArray = rgb;
	f->outArray = out;
	f->w = w;
	f->h = h;
	f->yuv = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	f->rgb = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);
	f->out = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
}

static jint close_frame(Frame *f)
{
	JNIEnv *env = f->env;
	(*env)->ReleasePrimitiveArrayCritical(env, f->outArray, f->out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, f->rgbArray, f->rgb, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, f->yuvArray, f->yuv, JNI_ABORT);
	return 0;
}

static int clamp(int c)
{
	return c < 0 ? 0 : (c > 255 ? 255 : c);
}

/* Writes (x,y) turned upright, as DrawOnTop draws the result. */
static void put(Frame *f, int x, int y, int r, int g, int b)
{
	f->out[x * f->h + (f->h - 1 - y)] = (jint) (0xff000000u | (clamp(r) << 16) | (clamp(g) << 8)
			| clamp(b));
}

static int luma(const Frame *f, int x, int y)
{
	return f->yuv[y * f->w + x];
}

/* The fixed-point NV21 to ARGB decode of DrawOnTop.decodeYUV420SP, into pixelsR. */
static void decode(Frame *f)
{
	int x, y, u = 0, v = 0;
	for (y = 0; y < f->h; y++) {
		const unsigned char *uv = f->yuv + f->w * f->h + (y >> 1) * f->w;
		for (x = 0; x < f->w; x++) {
			int l = luma(f, x, y) - 16, r, g, b;
			if (l < 0)
				l = 0;
			if ((x & 1) == 0) {
				v = uv[x] - 128;
				u = uv[x + 1] - 128;
			}
			l *= 1192;
			r = l + 1634 * v;
			g = l - 833 * v - 400 * u;
			b = l + 2066 * u;
			r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
			g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
			b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
			f->rgb[y * f->w + x] = (jint) (0xff000000u | ((r << 6) & 0xff0000)
					| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
		}
	}
}

static int sample(const Frame *f, int x, int y, int shift)
{
	return shift < 0 ? luma(f, x, y) : (f->rgb[y * f->w + x] >> shift) & 0xff;
}

/* The 3x3 kernels of Sobel.java on Y (shift LUMA) or on one colour channel; 0 on the border. */
static void gradient(const Frame *f, int x, int y, int shift, int *gx, int *gy)
{
	*gx = *gy = 0;
	if (x == 0 || y == 0 || x == f->w - 1 || y == f->h - 1)
		return;
	*gy = sample(f, x - 1, y - 1, shift) + 2 * sample(f, x, y - 1, shift)
			+ sample(f, x + 1, y - 1, shift) - sample(f, x - 1, y + 1, shift)
			- 2 * sample(f, x, y + 1, shift) - sample(f, x + 1, y + 1, shift);
	*gx = -sample(f, x - 1, y - 1, shift) + sample(f, x + 1, y - 1, shift)
			- 2 * sample(f, x - 1, y, shift) + 2 * sample(f, x + 1, y, shift)
			- sample(f, x - 1, y + 1, shift) + sample(f, x + 1, y + 1, shift);
}

/* Sobel.clampedColor */
static int clamped_color(int c)
{
	if (c > 0 && c <= 75)
		return 50;
	if (c > 75 && c <= 150)
		return 125;
	if (c > 150 && c <= 255)
		return 200;
	return c;
}

/* Sobel.nearestLevel: the upper bound of the first level interval holding col, else 0. */
static float nearest_level(float col, int mode)
{
	const float *levels = mode == 0 ? hueLevels : (mode == 1 ? satLevels : valLevels);
	int i, count = mode == 0 ? 6 : (mode == 1 ? 7 : 4);
	for (i = 0; i < count - 1; i++)
		if (col >= levels[i] && col <= levels[i + 1])
			return levels[i + 1];
	return 0;
}

/* Sobel.RGBtoHSV: r, g, b of 0..255 to h in degrees (-1 for black), s and v of 0..1. */
static void rgb_to_hsv(float r, float g, float b, float *h, float *s, float *v)
{
	float min, max, delta;
	r /= 255;
	g /= 255;
	b /= 255;
	min = fminf(fminf(r, g), b);
	max = fmaxf(fmaxf(r, g), b);
	delta = max - min;
	*v = max;
	if (max == 0) {
		*s = 0;
		*h = -1;
		return;
	}
	*s = delta / max;
	if (r == max)
		*h = (g - b) / delta;
	else if (g == max)
		*h = 2 + (b - r) / delta;
	else
		*h = 4 + (r - g) / delta;
	*h *= 60;
	if (*h < 0)
		*h += 360;
}

/* Sobel.HSVtoRGB: h in degrees, s and v of 0..1, to r, g and b of 0..255; no saturation is grey. */
static void hsv_to_rgb(float h, float s, float v, int *r, int *g, int *b)
{
	float fr, fg, fb, fh, p, q, t;
	int i;
	if (s == 0) {
		fr = fg = fb = v * 255;
	} else {
		fh = h / 60;
		i = (int) floorf(fh);
		fh -= i;
		p = v * (1 - s);
		q = v * (1 - s * fh);
		t = v * (1 - s * (1 - fh));
		switch (i) {
		case 0: fr = v; fg = t; fb = p; break;
		case 1: fr = q; fg = v; fb = p; break;
		case 2: fr = p; fg = v; fb = t; break;
		case 3: fr = p; fg = q; fb = v; break;
		case 4: fr = t; fg = p; fb = v; break;
		default: fr = v; fg = p; fb = q; break;
		}
		fr *= 255;
		fg *= 255;
		fb *= 255;
	}
	*r = (int) fr;
	*g = (int) fg;
	*b = (int) fb;
}

/* Sobel.processCelShade: outlines where sqrt(gx^2+gy^2)*padding >= 50, else the fill. */
static void cel_shade(Frame *f, int padding, int inter, int clean, int hue, int saturation,
		int value)
{
	int x, y, gx, gy, outR, outG, outB, r, g, b;
	float h, s, v;
	hsv_to_rgb(hue, saturation / 100.0f, value / 100.0f, &outR, &outG, &outB);
	decode(f);
	EACH_PIXEL(*f) {
		jint c = f->rgb[y * f->w + x];
		gradient(f, x, y, LUMA, &gx, &gy);
		if (sqrt((double) gx * gx + (double) gy * gy) * padding >= 50) {
			put(f, x, y, outR, outG, outB);
		} else if (clean) {
			rgb_to_hsv(R(c), G(c), B(c), &h, &s, &v);
			hsv_to_rgb(nearest_level(h, 0), nearest_level(s, 1), nearest_level(v, 2),
					&r, &g, &b);
			put(f, x, y, r, g, b);
		} else if (inter) {
			put(f, x, y, clamped_color(R(c)), clamped_color(G(c)), clamped_color(B(c)));
		} else {
			put(f, x, y, 255, 255, 255);
		}
	}
}

FILTER(sobel, jint weight, jint red, jint green, jint blue, jboolean brightBackGround,
		jboolean blackOverlay)
{
	Frame f;
	int x, y, gx, gy;
	OPEN(f);
	EACH_PIXEL(f) {
		long long m;
		gradient(&f, x, y, LUMA, &gx, &gy);
		m = blackOverlay ? gx * gx + gy * gy : (gx < 0 ? -gx : gx) + (gy < 0 ? -gy : gy);
		m = m * weight > 255 ? 255 : m * weight;
		if (brightBackGround)
			m = 255 - m;
		put(&f, x, y, m * red / 255, m * green / 255, m * blue / 255);
	}
	return close_frame(&f);
}

FILTER(invertedSobel, jint weight, jint red, jint green, jint blue)
{
	Frame f;
	int x, y, gx, gy, m;
	OPEN(f);
	EACH_PIXEL(f) {
		gradient(&f, x, y, LUMA, &gx, &gy);
		m = ((gx < 0 ? -gx : gx) + (gy < 0 ? -gy : gy)) * weight;
		if (m > 255)
			m = 255;
		put(&f, x, y, 255 - m * red / 255, 255 - m * green / 255, 255 - m * blue / 255);
	}
	return close_frame(&f);
}

FILTER(cellShade, jint padding, jboolean inter, jint hue, jint saturation, jint value)
{
	Frame f;
	OPEN(f);
	cel_shade(&f, padding, inter, 0, hue, saturation, value);
	return close_frame(&f);
}

FILTER(cellShadeClean, jint padding, jint hue, jint saturation, jint value)
{
	Frame f;
	OPEN(f);
	cel_shade(&f, padding, 1, 1, hue, saturation, value);
	return close_frame(&f);
}

/* Sobel.thermalVision with its 0.5 split moved to the scale: blue to yellow, then yellow to red. */
FILTER(thermalVision, jfloat scale)
{
	Frame f;
	int x, y;
	float t = scale < 0.01f ? 0.01f : (scale > 0.99f ? 0.99f : scale);
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		float l = (R(c) + G(c) + B(c)) / 765.0f;
		if (l < t) {
			int k = (int) (255 * l / t);
			put(&f, x, y, k, k, 255 - k);
		} else {
			put(&f, x, y, 255, (int) (255 * (1 - (l - t) / (1 - t))), 0);
		}
	}
	return close_frame(&f);
}

FILTER(grayScale, jint weight, jboolean invert, jboolean darken)
{
	Frame f;
	int x, y, g, threshold = weight * 255 / 100;
	OPEN(f);
	EACH_PIXEL(f) {
		g = luma(&f, x, y);
		if (invert)
			g = g < threshold ? 255 : 0;
		else if (darken && g < threshold)
			g /= 2;
		put(&f, x, y, g, g, g);
	}
	return close_frame(&f);
}

FILTER(posterize, jint weight)
{
	Frame f;
	int x, y, step = 1 + 2 * weight;
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		put(&f, x, y, R(c) / step * step, G(c) / step * step, B(c) / step * step);
	}
	return close_frame(&f);
}

/* DrawOnTop.convertNone, the kept channel raised by weight; a tie keeps the pixel. */
FILTER(maxrgb, jint weight)
{
	Frame f;
	int x, y, r, g, b;
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		r = R(c);
		g = G(c);
		b = B(c);
		if (r > g && r > b)
			put(&f, x, y, r + weight, 0, 0);
		else if (g > r && g > b)
			put(&f, x, y, 0, g + weight, 0);
		else if (b > r && b > g)
			put(&f, x, y, 0, 0, b + weight);
		else
			put(&f, x, y, r, g, b);
	}
	return close_frame(&f);
}

/* Clearly red pixels keep their colour, the rest turn a cool gray. */
FILTER(coolRed, jint weight)
{
	Frame f;
	int x, y, l, margin = (100 - weight) / 2;
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		int others = G(c) > B(c) ? G(c) : B(c);
		l = luma(&f, x, y);
		if (R(c) - others > margin)
			put(&f, x, y, R(c), G(c), B(c));
		else
			put(&f, x, y, 3 * l / 4, 3 * l / 4, l);
	}
	return close_frame(&f);
}

/* Sobel.processSobelColor: the gradient length of each colour channel, times weight. */
FILTER(sobelColor, jint weight)
{
	Frame f;
	int x, y, i, gx, gy, channel[3];
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		for (i = 0; i < 3; i++) {
			double m;
			gradient(&f, x, y, 16 - 8 * i, &gx, &gy);
			m = sqrt((double) gx * gx + (double) gy * gy) * weight;
			channel[i] = m > 255 ? 255 : (int) m;
		}
		put(&f, x, y, channel[0], channel[1], channel[2]);
	}
	return close_frame(&f);
}

/* A faded gray with a fixed grain of +-weight from a hash of the position. */
FILTER(oldStyleBW, jint weight)
{
	Frame f;
	int x, y, g;
	OPEN(f);
	EACH_PIXEL(f) {
		uint32_t hash = ((uint32_t) x * 73856093u) ^ ((uint32_t) y * 19349663u);
		g = 40 + luma(&f, x, y) * 175 / 255
				+ (int) (hash % (uint32_t) (2 * weight + 1)) - weight;
		put(&f, x, y, g, g, g);
	}
	return close_frame(&f);
}

FILTER(darkDimension, jint weight)
{
	Frame f;
	int x, y;
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		put(&f, x, y, 255 - R(c) - 8 * weight, 255 - G(c) - 8 * weight,
				255 - B(c) - 8 * weight);
	}
	return close_frame(&f);
}

/* Chrome bands: the brightness folded back and forth weight times. */
FILTER(silverSurfer, jint weight)
{
	Frame f;
	int x, y, s;
	OPEN(f);
	EACH_PIXEL(f) {
		s = luma(&f, x, y) * 2 * weight % 510 - 255;
		if (s < 0)
			s = -s;
		put(&f, x, y, s, s, s + 30);
	}
	return close_frame(&f);
}

/* Warm gold tones, the mirror of coldSight: weight raises red and green. */
FILTER(golden, jint weight)
{
	Frame f;
	int x, y, l;
	OPEN(f);
	EACH_PIXEL(f) {
		l = luma(&f, x, y);
		put(&f, x, y, l + weight, l * 13 / 16 + weight / 2, l / 4);
	}
	return close_frame(&f);
}

FILTER(blackLight, jint weight)
{
	Frame f;
	int x, y, g;
	OPEN(f);
	EACH_PIXEL(f) {
		g = luma(&f, x, y);
		g += g * weight / 64;
		put(&f, x, y, g / 2, 0, g);
	}
	return close_frame(&f);
}

FILTER(coldSight, jint weight)
{
	Frame f;
	int x, y, l;
	OPEN(f);
	EACH_PIXEL(f) {
		l = luma(&f, x, y);
		put(&f, x, y, l / 4, l / 2 + weight / 2, l + weight);
	}
	return close_frame(&f);
}

/* Blue to red below the split, red to yellow above it. */
FILTER(BRYScale, jint weight)
{
	Frame f;
	int x, y, l, u, split = weight * 255 / 100;
	if (split < 1)
		split = 1;
	if (split > 254)
		split = 254;
	OPEN(f);
	EACH_PIXEL(f) {
		l = luma(&f, x, y);
		if (l < split) {
			u = l * 255 / split;
			put(&f, x, y, u, 0, 255 - u);
		} else {
			u = (l - split) * 255 / (255 - split);
			put(&f, x, y, 255, u, 0);
		}
	}
	return close_frame(&f);
}

/* A vignette: the colour fades with the squared distance from the centre, faster with weight. */
FILTER(darkCorners, jint weight)
{
	Frame f;
	int x, y;
	long long dx, dy, corner = (long long) (imgw / 2) * (imgw / 2)
			+ (long long) (imgh / 2) * (imgh / 2);
	OPEN(f);
	decode(&f);
	EACH_PIXEL(f) {
		jint c = f.rgb[y * f.w + x];
		long long fade;
		dx = x - imgw / 2;
		dy = y - imgh / 2;
		fade = 256 - 256 * (dx * dx + dy * dy) * weight / (20 * corner);
		if (fade < 0)
			fade = 0;
		put(&f, x, y, R(c) * fade / 256, G(c) * fade / 256, B(c) * fade / 256);
	}
	return close_frame(&f);
}

JNIEXPORT jint JNICALL Java_daltadex_android_camerabooth_Native_rotateSimple(JNIEnv *env,
		jclass cls, jintArray srcArray, jintArray dstArray, jint width, jint height, jint angle)
{
	int x, y;
	jint *src = (*env)->GetPrimitiveArrayCritical(env, srcArray, NULL);
	jint *dst = (*env)->GetPrimitiveArrayCritical(env, dstArray, NULL);
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			jint c = src[y * width + x];
			if (angle == 90)
				dst[x * height + (height - 1 - y)] = c;
			else if (angle == 180)
				dst[(height - 1 - y) * width + (width - 1 - x)] = c;
			else if (angle == 270)
				dst[(width - 1 - x) * height + y] = c;
			else
				dst[y * width + x] = c;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, dstArray, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, srcArray, src, JNI_ABORT);
	return 0;
}
