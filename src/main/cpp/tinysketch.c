/*
 * TinySketch: the native side of util.Native.
 * Layers are 1-bit buffers, rows w / 8 bytes apart, pixel (x, y) at bit 7 - x % 8 of byte
 * y * (w / 8) + x / 8; a set bit is ink.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "util_Native.h"

#define BIT(buf, stride, x, y) (((buf)[(y) * (stride) + ((x) >> 3)] >> (7 - ((x) & 7))) & 1)

static jfieldID fieldPixels, fieldColor, fieldVisible;
static jmethodID listSize, listGet;

/* 4x4 ordered dither, thresholds 0..100 */
static const int BAYER[4][4] = {
    {0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}
};

static int threshold(int x, int y) {
    return BAYER[y & 3][x & 3] * 100 / 16;
}

static void plot(jbyte *buf, int w, int h, int x, int y, jboolean draw) {
    if (x < 0 || y < 0 || x >= w || y >= h) return;
    int i = y * (w / 8) + (x >> 3);
    jbyte mask = (jbyte) (0x80 >> (x & 7));
    if (draw) buf[i] |= mask; else buf[i] &= (jbyte) ~mask;
}

/* The buffer of a w x h layer, or NULL when the array is null or too short. */
static jbyte *layerBuffer(JNIEnv *env, jbyteArray arr, int w, int h) {
    if (arr == NULL || w <= 0 || h <= 0) return NULL;
    if ((*env)->GetArrayLength(env, arr) < (w / 8) * h) return NULL;
    return (*env)->GetByteArrayElements(env, arr, NULL);
}

static void release(JNIEnv *env, jbyteArray arr, jbyte *buf) {
    (*env)->ReleaseByteArrayElements(env, arr, buf, 0);
}

JNIEXPORT jboolean JNICALL Java_util_Native_nativeClassInit(JNIEnv *env, jclass clazz) {
    jclass res = (*env)->FindClass(env, "jp/gr/java_conf/syou/tinysketch2/Sketch$Resouce");
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    if (res == NULL || list == NULL) return JNI_FALSE;
    fieldPixels = (*env)->GetFieldID(env, res, "pixels", "[B");
    fieldColor = (*env)->GetFieldID(env, res, "color", "I");
    fieldVisible = (*env)->GetFieldID(env, res, "visible", "Z");
    listSize = (*env)->GetMethodID(env, list, "size", "()I");
    listGet = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    return fieldPixels && fieldColor && fieldVisible && listSize && listGet;
}

/* ---------------------------------------------------------------- layers and bitmaps */

typedef struct {
    int count;
    jbyteArray *arrays;
    jbyte **pixels;
    int *colors;
} Layers;

/* The visible layers, bottom first; -1 when the list or a layer buffer is unusable. */
static int openLayers(JNIEnv *env, jobject list, int w, int h, Layers *ls) {
    if (list == NULL || w <= 0 || h <= 0) return -1;
    int n = (*env)->CallIntMethod(env, list, listSize);
    ls->count = 0;
    ls->arrays = calloc(n + 1, sizeof(jbyteArray));
    ls->pixels = calloc(n + 1, sizeof(jbyte *));
    ls->colors = calloc(n + 1, sizeof(int));
    for (int i = 0; i < n; i++) {
        jobject layer = (*env)->CallObjectMethod(env, list, listGet, i);
        if (layer == NULL || !(*env)->GetBooleanField(env, layer, fieldVisible)) continue;
        jbyteArray arr = (jbyteArray) (*env)->GetObjectField(env, layer, fieldPixels);
        jbyte *px = layerBuffer(env, arr, w, h);
        if (px == NULL) continue;
        ls->arrays[ls->count] = arr;
        ls->pixels[ls->count] = px;
        ls->colors[ls->count] = 0xff000000 | (*env)->GetIntField(env, layer, fieldColor);
        ls->count++;
    }
    return 0;
}

static void closeLayers(JNIEnv *env, Layers *ls) {
    for (int i = 0; i < ls->count; i++) {
        (*env)->ReleaseByteArrayElements(env, ls->arrays[i], ls->pixels[i], JNI_ABORT);
    }
    free(ls->arrays);
    free(ls->pixels);
    free(ls->colors);
}

/* The colour of the highest inked layer at (x, y), or 0 where no layer has ink. */
static int composite(const Layers *ls, int w, int x, int y) {
    for (int i = ls->count - 1; i >= 0; i--) {
        if (BIT(ls->pixels[i], w / 8, x, y)) return ls->colors[i];
    }
    return 0;
}

static int bitmapInt(JNIEnv *env, jobject bitmap, const char *name) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, name, "()I"));
}

/* Reads (get true) or writes the ARGB ints of a rectangle of the bitmap. */
static void bitmapPixels(JNIEnv *env, jobject bitmap, jintArray arr, int x, int y, int w, int h,
                         int get) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, c, get ? "getPixels" : "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, arr, 0, w, x, y, w, h);
}

JNIEXPORT jint JNICALL Java_util_Native_drawScreen2(JNIEnv *env, jclass clazz, jobject list,
        jint w, jint h, jobject bitmap, jint left, jint top, jint right, jint bottom,
        jfloat scale, jint offsetX, jint offsetY) {
    Layers ls;
    if (bitmap == NULL || scale <= 0 || openLayers(env, list, w, h, &ls) < 0) return -1;
    int bw = bitmapInt(env, bitmap, "getWidth"), bh = bitmapInt(env, bitmap, "getHeight");
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > bw) right = bw;
    if (bottom > bh) bottom = bh;
    if (left < right && top < bottom) {
        int rw = right - left, rh = bottom - top;
        int *cols = malloc(rw * sizeof(int));
        jint *out = malloc((size_t) rw * rh * sizeof(jint));
        for (int i = 0; i < rw; i++) {
            cols[i] = (int) floorf((left + i - offsetX) / scale);
        }
        for (int j = 0; j < rh; j++) {
            int cy = (int) floorf((top + j - offsetY) / scale);
            for (int i = 0; i < rw; i++) {
                int cx = cols[i];
                out[j * rw + i] = (cx >= 0 && cy >= 0 && cx < w && cy < h)
                        ? composite(&ls, w, cx, cy) : 0;
            }
        }
        jintArray arr = (*env)->NewIntArray(env, rw * rh);
        (*env)->SetIntArrayRegion(env, arr, 0, rw * rh, out);
        bitmapPixels(env, bitmap, arr, left, top, rw, rh, 0);
        (*env)->DeleteLocalRef(env, arr);
        free(out);
        free(cols);
    }
    closeLayers(env, &ls);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_convert2Bitmap(JNIEnv *env, jclass clazz, jobject list,
        jint w, jint h, jobject bitmap) {
    Layers ls;
    if (bitmap == NULL || openLayers(env, list, w, h, &ls) < 0) return -1;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    bitmapPixels(env, bitmap, arr, 0, 0, w, h, 1);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int c = composite(&ls, w, x, y);
            if (c) px[y * w + x] = c;
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmapPixels(env, bitmap, arr, 0, 0, w, h, 0);
    closeLayers(env, &ls);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_convert2ScaledBitmap(JNIEnv *env, jclass clazz,
        jobject list, jint w, jint h, jobject bitmap, jdouble ratio, jboolean smooth) {
    Layers ls;
    int r = (int) ratio;
    if (bitmap == NULL || r < 1 || openLayers(env, list, w, h, &ls) < 0) return -1;
    int bw = w / r, bh = h / r;
    jintArray arr = (*env)->NewIntArray(env, bw * bh);
    bitmapPixels(env, bitmap, arr, 0, 0, bw, bh, 1);
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int by = 0; by < bh; by++) {
        for (int bx = 0; bx < bw; bx++) {
            jint *dst = &px[by * bw + bx];
            if (!smooth) {
                int c = composite(&ls, w, bx * r, by * r);
                if (c) *dst = c;
                continue;
            }
            unsigned long sum[4] = {0, 0, 0, 0};
            for (int y = by * r; y < by * r + r; y++) {
                for (int x = bx * r; x < bx * r + r; x++) {
                    unsigned int c = (unsigned int) composite(&ls, w, x, y);
                    if (!c) c = (unsigned int) *dst;
                    for (int k = 0; k < 4; k++) sum[k] += (c >> (8 * k)) & 0xff;
                }
            }
            unsigned int avg = 0;
            for (int k = 0; k < 4; k++) avg |= (unsigned int) (sum[k] / (r * r)) << (8 * k);
            *dst = (jint) avg;
        }
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmapPixels(env, bitmap, arr, 0, 0, bw, bh, 0);
    closeLayers(env, &ls);
    return 0;
}

/* ---------------------------------------------------------------- lines and shapes */

static void line(jbyte *buf, int w, int h, int x0, int y0, int x1, int y1, jboolean draw) {
    int dx = abs(x1 - x0), dy = -abs(y1 - y0);
    int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
    int err = dx + dy;
    for (;;) {
        plot(buf, w, h, x0, y0, draw);
        if (x0 == x1 && y0 == y1) break;
        int e2 = 2 * err;
        if (e2 >= dy) { err += dy; x0 += sx; }
        if (e2 <= dx) { err += dx; y0 += sy; }
    }
}

JNIEXPORT jint JNICALL Java_util_Native_Line___3BIIIIIIZ(JNIEnv *env, jclass clazz,
        jbyteArray arr, jint w, jint h, jint x0, jint y0, jint x1, jint y1, jboolean draw) {
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return -1;
    line(buf, w, h, x0, y0, x1, y1, draw);
    release(env, arr, buf);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_Line___3BII_3I_3IZ(JNIEnv *env, jclass clazz,
        jbyteArray arr, jint w, jint h, jintArray xs, jintArray ys, jboolean draw) {
    if (xs == NULL || ys == NULL) return -1;
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return -1;
    int n = (*env)->GetArrayLength(env, xs);
    int m = (*env)->GetArrayLength(env, ys);
    if (m < n) n = m;
    jint *px = (*env)->GetIntArrayElements(env, xs, NULL);
    jint *py = (*env)->GetIntArrayElements(env, ys, NULL);
    for (int i = 0; i < n; i++) {
        int j = i > 0 ? i - 1 : 0;
        line(buf, w, h, px[j], py[j], px[i], py[i], draw);
    }
    (*env)->ReleaseIntArrayElements(env, xs, px, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ys, py, JNI_ABORT);
    release(env, arr, buf);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_drawFillRect(JNIEnv *env, jclass clazz, jbyteArray arr,
        jint w, jint h, jint left, jint top, jint right, jint bottom, jboolean draw, jint style) {
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return -1;
    double cx = (left + right) * 0.5, cy = (top + bottom) * 0.5;
    double rx = (right - left) * 0.5, ry = (bottom - top) * 0.5;
    int x0 = left < 0 ? 0 : left, y0 = top < 0 ? 0 : top;
    int x1 = right > w ? w : right, y1 = bottom > h ? h : bottom;
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
            if (style == 1) {
                double u = (x + 0.5 - cx) / rx, v = (y + 0.5 - cy) / ry;
                if (u * u + v * v > 1) continue;
            }
            plot(buf, w, h, x, y, draw);
        }
    }
    release(env, arr, buf);
    return 0;
}

/* ---------------------------------------------------------------- spots along a path */

JNIEXPORT jfloat JNICALL Java_util_Native_SpotPath(JNIEnv *env, jclass clazz, jbyteArray arr,
        jint w, jint h, jobject measure, jfloat start, jfloat p0, jfloat p1, jint radius,
        jdouble interval, jboolean draw, jint density, jboolean fixedSize, jboolean fixedDensity,
        jint softness, jintArray boxArr) {
    if (measure == NULL || boxArr == NULL || (*env)->GetArrayLength(env, boxArr) < 4) return start;
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return start;
    jclass c = (*env)->GetObjectClass(env, measure);
    jmethodID getLength = (*env)->GetMethodID(env, c, "getLength", "()F");
    jmethodID getPosTan = (*env)->GetMethodID(env, c, "getPosTan", "(F[F[F)Z");
    float len = (*env)->CallFloatMethod(env, measure, getLength);
    float step = 1;
    jfloatArray posArr = (*env)->NewFloatArray(env, 2);
    jfloat pos[2] = {0, 0};
    int box[4] = {0, 0, 0, 0};
    int stamped = 0;
    float d = start;
    for (; d <= len; d += step) {
        if (!(*env)->CallBooleanMethod(env, measure, getPosTan, d, posArr, NULL)) continue;
        (*env)->GetFloatArrayRegion(env, posArr, 0, 2, pos);
        float p = len > start ? p0 + (p1 - p0) * (d - start) / (len - start) : p1;
        float r = fixedSize ? radius : fmaxf(0.5f, radius * p);
        step = fmaxf(1, (float) (2 * r * interval));
        float dens = fixedDensity ? density : density * p;
        float inner = r * (1 - softness / 10.0f);
        int left = (int) floorf(pos[0] - r), top = (int) floorf(pos[1] - r);
        int right = (int) floorf(pos[0] + r) + 1, bottom = (int) floorf(pos[1] + r) + 1;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                float dist = hypotf(x + 0.5f - pos[0], y + 0.5f - pos[1]);
                int centre = x == (int) floorf(pos[0]) && y == (int) floorf(pos[1]);
                if (dist > r && !centre) continue;
                float local = dens;
                if (softness > 0 && dist > inner) local = dens * (r - dist) / (r - inner);
                if (threshold(x, y) < local) plot(buf, w, h, x, y, draw);
            }
        }
        if (!stamped || left < box[0]) box[0] = left;
        if (!stamped || top < box[1]) box[1] = top;
        if (!stamped || right > box[2]) box[2] = right;
        if (!stamped || bottom > box[3]) box[3] = bottom;
        stamped = 1;
    }
    if (!stamped) {
        (*env)->CallBooleanMethod(env, measure, getPosTan, len, posArr, NULL);
        (*env)->GetFloatArrayRegion(env, posArr, 0, 2, pos);
        box[0] = box[2] = (int) pos[0];
        box[1] = box[3] = (int) pos[1];
        d = start;
    }
    (*env)->SetIntArrayRegion(env, boxArr, 0, 4, box);
    release(env, arr, buf);
    return d;
}

/* ---------------------------------------------------------------- screen tones */

static double frac(double v) {
    return v - floor(v);
}

/* Whether the tone marks (x, y); density in percent. */
static int toneAt(int x, int y, int size, double angle, double density, int toneId) {
    double d = density / 100.0;
    if (d <= 0) return 0;
    if (d >= 1) return 1;
    if (toneId == 5) {
        unsigned int k = (unsigned int) x * 73856093u ^ (unsigned int) y * 19349663u;
        k ^= k >> 13;
        k *= 0x5bd1e995u;
        k ^= k >> 15;
        return (int) (k % 100) < density;
    }
    double s = size < 2 ? 2 : size;
    double cs = cos(angle), sn = sin(angle);
    double u = ((x + 0.5) * cs + (y + 0.5) * sn) / s;
    double v = (-(x + 0.5) * sn + (y + 0.5) * cs) / s;
    double fu = frac(u) - 0.5, fv = frac(v) - 0.5;
    switch (toneId) {
        case 1:
            return fabs(fv) < d / 2;
        case 2: {
            double a = 1 - sqrt(1 - d);
            return fabs(fu) < a / 2 || fabs(fv) < a / 2;
        }
        case 3: {
            double a = floor(sqrt(d) * s + 0.5) / s;
            return frac(u) < a && frac(v) < a;
        }
        case 4: {
            double k = d <= 0.5 ? sqrt(d / 2) : 1 - sqrt((1 - d) / 2);
            return fabs(fu) + fabs(fv) <= k;
        }
        default: {
            if (d <= 0.5) return fu * fu + fv * fv <= d / M_PI;
            double gu = 0.5 - fabs(fu), gv = 0.5 - fabs(fv);
            return gu * gu + gv * gv > (1 - d) / M_PI;
        }
    }
}

/* Tones [left, right) x [top, bottom), the density running from d0 on the top row to d1 on the
 * bottom row; only pixels set in mask (when given) are touched. */
static void tone(jbyte *buf, const jbyte *mask, int w, int h, int left, int top, int right,
                 int bottom, int size, double angle, int d0, int d1, int toneId, jboolean draw) {
    int x0 = left < 0 ? 0 : left, y0 = top < 0 ? 0 : top;
    int x1 = right > w ? w : right, y1 = bottom > h ? h : bottom;
    int rows = bottom - top - 1;
    for (int y = y0; y < y1; y++) {
        double dens = rows > 0 ? d0 + (double) (d1 - d0) * (y - top) / rows : d0;
        for (int x = x0; x < x1; x++) {
            if (mask != NULL && !BIT(mask, w / 8, x, y)) continue;
            if (toneAt(x, y, size, angle, dens, toneId)) plot(buf, w, h, x, y, draw);
        }
    }
}

JNIEXPORT jint JNICALL Java_util_Native_drawTone(JNIEnv *env, jclass clazz, jbyteArray arr,
        jint w, jint h, jint left, jint top, jint right, jint bottom, jint size, jdouble angle,
        jint density, jint toneId, jboolean draw) {
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return -1;
    tone(buf, NULL, w, h, left, top, right, bottom, size, angle, density, density, toneId, draw);
    release(env, arr, buf);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_drawToneGrad(JNIEnv *env, jclass clazz, jbyteArray arr,
        jint w, jint h, jint left, jint top, jint right, jint bottom, jint size, jdouble angle,
        jint density0, jint density1, jint toneId, jboolean draw) {
    jbyte *buf = layerBuffer(env, arr, w, h);
    if (buf == NULL) return -1;
    tone(buf, NULL, w, h, left, top, right, bottom, size, angle, density0, density1, toneId, draw);
    release(env, arr, buf);
    return 0;
}

/* ---------------------------------------------------------------- closed regions */

/* Marks in out the 4-connected area around (x, y) whose pixels in src equal (x, y)'s; box gets
 * its bounding box. */
static void region(jbyte *out, const jbyte *src, int w, int h, int x, int y, int box[4]) {
    int stride = w / 8;
    int value = BIT(src, stride, x, y);
    int cap = 1024, n = 0;
    int *stack = malloc(cap * 2 * sizeof(int));
    box[0] = box[2] = x;
    box[1] = box[3] = y;
    stack[n++] = x;
    stack[n++] = y;
    while (n > 0) {
        int py = stack[--n], px = stack[--n];
        if (BIT(out, stride, px, py) || BIT(src, stride, px, py) != value) continue;
        int l = px, r = px;
        while (l > 0 && !BIT(out, stride, l - 1, py) && BIT(src, stride, l - 1, py) == value) l--;
        while (r < w - 1 && !BIT(out, stride, r + 1, py) && BIT(src, stride, r + 1, py) == value) r++;
        for (int i = l; i <= r; i++) plot(out, w, h, i, py, 1);
        if (l < box[0]) box[0] = l;
        if (r > box[2]) box[2] = r;
        if (py < box[1]) box[1] = py;
        if (py > box[3]) box[3] = py;
        for (int dy = -1; dy <= 1; dy += 2) {
            int ny = py + dy;
            if (ny < 0 || ny >= h) continue;
            for (int i = l; i <= r; i++) {
                if (BIT(out, stride, i, ny) || BIT(src, stride, i, ny) != value) continue;
                if (n + 2 > cap * 2) {
                    cap *= 2;
                    stack = realloc(stack, cap * 2 * sizeof(int));
                }
                stack[n++] = i;
                stack[n++] = ny;
                while (i + 1 <= r && BIT(src, stride, i + 1, ny) == value) i++;
            }
        }
    }
    free(stack);
    box[2]++;
    box[3]++;
}

/* Both region calls: out gets the area itself, or when toned its tone (as drawToneGrad). */
static jint closedRegion(JNIEnv *env, jbyteArray outArr, jbyteArray srcArr, int w, int h, int x,
                         int y, jintArray boxArr, int toned, int size, double angle, int density0,
                         int density1, int toneId) {
    if (boxArr == NULL || (*env)->GetArrayLength(env, boxArr) < 4) return -1;
    if (x < 0 || y < 0 || x >= w || y >= h) return -1;
    jbyte *out = layerBuffer(env, outArr, w, h);
    if (out == NULL) return -1;
    jbyte *src = layerBuffer(env, srcArr, w, h);
    if (src == NULL) {
        release(env, outArr, out);
        return -1;
    }
    int box[4];
    if (toned) {
        jbyte *area = calloc((size_t) (w / 8) * h, 1);
        region(area, src, w, h, x, y, box);
        tone(out, area, w, h, box[0], box[1], box[2], box[3], size, angle, density0, density1,
             toneId, 1);
        free(area);
    } else {
        region(out, src, w, h, x, y, box);
    }
    (*env)->SetIntArrayRegion(env, boxArr, 0, 4, box);
    (*env)->ReleaseByteArrayElements(env, srcArr, src, JNI_ABORT);
    release(env, outArr, out);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_searchClosedRegion(JNIEnv *env, jclass clazz,
        jbyteArray outArr, jbyteArray srcArr, jint w, jint h, jint x, jint y, jboolean checkEdge,
        jintArray boxArr, jint unused) {
    return closedRegion(env, outArr, srcArr, w, h, x, y, boxArr, 0, 0, 0, 0, 0, 0);
}

JNIEXPORT jint JNICALL Java_util_Native_drawToneClosedRegion(JNIEnv *env, jclass clazz,
        jbyteArray outArr, jbyteArray srcArr, jint w, jint h, jint x, jint y, jintArray boxArr,
        jint size, jdouble angle, jint density0, jint density1, jint toneId) {
    return closedRegion(env, outArr, srcArr, w, h, x, y, boxArr, 1, size, angle, density0,
                        density1, toneId);
}

/* ---------------------------------------------------------------- the floating copy */

typedef struct {
    const jbyte *data;
    int w, h, bitOffset, stride;
    double cs, sn, scale;
    int cx, cy, flip;
} Copy;

/* The copy's pixel under target pixel (tx, ty): 1 ink, 0 blank, -1 outside the copy. */
static int copyAt(const Copy *c, int tx, int ty) {
    double u = tx - c->cx, v = ty - c->cy;
    double x = (u * c->cs + v * c->sn) / c->scale + c->w / 2;
    double y = (-u * c->sn + v * c->cs) / c->scale + c->h / 2;
    int dx = (int) floor(x + 0.5), dy = (int) floor(y + 0.5);
    if (dx < 0 || dy < 0 || dx >= c->w || dy >= c->h) return -1;
    if (c->flip) dx = c->w - 1 - dx;
    int bit = c->bitOffset + dx;
    return (c->data[dy * c->stride + (bit >> 3)] >> (7 - (bit & 7))) & 1;
}

/* The target rectangle that can hold the placed copy, clipped to tw x th; 0 when empty. */
static int copyBounds(const Copy *c, int tw, int th, int r[4]) {
    double reach = c->scale * hypot(c->w / 2 + 1, c->h / 2 + 1) + 1;
    r[0] = (int) fmax(0, floor(c->cx - reach));
    r[1] = (int) fmax(0, floor(c->cy - reach));
    r[2] = (int) fmin(tw, ceil(c->cx + reach) + 1);
    r[3] = (int) fmin(th, ceil(c->cy + reach) + 1);
    return r[0] < r[2] && r[1] < r[3];
}

static int openCopy(JNIEnv *env, Copy *c, jbyteArray arr, int w, int h, int bitOffset,
                    int strideBits, float rotation, float scale, int cx, int cy, int flip) {
    if (arr == NULL || w <= 0 || h <= 0 || scale <= 0 || bitOffset < 0) return -1;
    c->stride = strideBits / 8;
    if (bitOffset + w > strideBits || (*env)->GetArrayLength(env, arr) < c->stride * h) return -1;
    c->data = (*env)->GetByteArrayElements(env, arr, NULL);
    c->w = w;
    c->h = h;
    c->bitOffset = bitOffset;
    c->cs = cos(rotation);
    c->sn = sin(rotation);
    c->scale = scale;
    c->cx = cx;
    c->cy = cy;
    c->flip = flip;
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_drawByteDateToScreen(JNIEnv *env, jclass clazz,
        jbyteArray arr, jint w, jint h, jint bitOffset, jint strideBits, jint color,
        jobject bitmap, jfloat rotation, jfloat scale, jint cx, jint cy, jboolean flip) {
    Copy c;
    if (bitmap == NULL) return -1;
    if (openCopy(env, &c, arr, w, h, bitOffset, strideBits, rotation, scale, cx, cy, flip) < 0) {
        return -1;
    }
    int r[4];
    if (copyBounds(&c, bitmapInt(env, bitmap, "getWidth"), bitmapInt(env, bitmap, "getHeight"), r)) {
        int rw = r[2] - r[0], rh = r[3] - r[1];
        jintArray pixels = (*env)->NewIntArray(env, rw * rh);
        bitmapPixels(env, bitmap, pixels, r[0], r[1], rw, rh, 1);
        jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                if (copyAt(&c, r[0] + x, r[1] + y) == 1) px[y * rw + x] = color;
            }
        }
        (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
        bitmapPixels(env, bitmap, pixels, r[0], r[1], rw, rh, 0);
    }
    (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) c.data, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_drawByteDateToByteDate(JNIEnv *env, jclass clazz,
        jbyteArray arr, jint w, jint h, jint bitOffset, jint strideBits, jbyteArray layerArr,
        jint lw, jint lh, jint layerStrideBits, jfloat rotation, jfloat scale, jint cx, jint cy,
        jboolean flip, jintArray dirtyArr) {
    Copy c;
    if (dirtyArr == NULL || (*env)->GetArrayLength(env, dirtyArr) < 4) return -1;
    jbyte *layer = layerBuffer(env, layerArr, layerStrideBits, lh);
    if (layer == NULL) return -1;
    if (openCopy(env, &c, arr, w, h, bitOffset, strideBits, rotation, scale, cx, cy, flip) < 0) {
        release(env, layerArr, layer);
        return -1;
    }
    int r[4], dirty[4] = {0, 0, 0, 0}, changed = 0;
    if (copyBounds(&c, lw, lh, r)) {
        for (int y = r[1]; y < r[3]; y++) {
            for (int x = r[0]; x < r[2]; x++) {
                if (copyAt(&c, x, y) != 1 || BIT(layer, layerStrideBits / 8, x, y)) continue;
                plot(layer, layerStrideBits, lh, x, y, 1);
                if (!changed || x < dirty[0]) dirty[0] = x;
                if (!changed || y < dirty[1]) dirty[1] = y;
                if (!changed || x + 1 > dirty[2]) dirty[2] = x + 1;
                if (!changed || y + 1 > dirty[3]) dirty[3] = y + 1;
                changed = 1;
            }
        }
    }
    (*env)->SetIntArrayRegion(env, dirtyArr, 0, 4, dirty);
    (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) c.data, JNI_ABORT);
    release(env, layerArr, layer);
    return 0;
}

/* ---------------------------------------------------------------- byte arrays */

static jint byteOp(JNIEnv *env, jbyteArray a, jbyteArray b, int op) {
    if (a == NULL || b == NULL) return -1;
    int n = (*env)->GetArrayLength(env, a), m = (*env)->GetArrayLength(env, b);
    if (m < n) n = m;
    jbyte *pa = (*env)->GetByteArrayElements(env, a, NULL);
    jbyte *pb = (*env)->GetByteArrayElements(env, b, NULL);
    for (int i = 0; i < n; i++) {
        pa[i] = op == 0 ? pa[i] | pb[i] : op == 1 ? pa[i] & pb[i] : pa[i] ^ pb[i];
    }
    (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, a, pa, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_notOpByteArray(JNIEnv *env, jclass clazz, jbyteArray a) {
    if (a == NULL) return -1;
    int n = (*env)->GetArrayLength(env, a);
    jbyte *pa = (*env)->GetByteArrayElements(env, a, NULL);
    for (int i = 0; i < n; i++) pa[i] = (jbyte) ~pa[i];
    (*env)->ReleaseByteArrayElements(env, a, pa, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_util_Native_orOpByteArray(JNIEnv *env, jclass clazz, jbyteArray a,
        jbyteArray b) {
    return byteOp(env, a, b, 0);
}

JNIEXPORT jint JNICALL Java_util_Native_andOpByteArray(JNIEnv *env, jclass clazz, jbyteArray a,
        jbyteArray b) {
    return byteOp(env, a, b, 1);
}

JNIEXPORT jint JNICALL Java_util_Native_xorOpByteArray(JNIEnv *env, jclass clazz, jbyteArray a,
        jbyteArray b) {
    return byteOp(env, a, b, 2);
}
