/*
 * Static bitmap transforms: RenderScript blend, curve and blur-style passes, matrix flips and
 * rotations, and conversion between bitmaps and per-pixel HSV arrays. Each RenderScript method
 * creates its own context and uploads bitmaps into allocations. It then runs custom scripts or the
 * blur intrinsic and copies the result into a mutable copy of a source bitmap. Every allocation,
 * script and context is destroyed before it returns. The HSV pair works on row-major pixel arrays
 * read with getPixels, with one HsvPixel per pixel.
 */
package app.renderscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import app.hsv.HsvPixel;

import app.script.BlendScript;
import app.script.CurveScript;
import app.script.IntensityScript;
import app.script.ToneCurveScript;

public class ImageFilters {

    public static Bitmap applyBlend(Activity activity, Bitmap base, Bitmap blend, float mix) {
        // The result and output take blend's config and type, so base must match blend's size and
        // element format.
        Bitmap newBitmap = blend.copy(blend.getConfig(), true);
        RenderScript rs = RenderScript.create(activity);
        Allocation input0 = Allocation.createFromBitmap(rs, base);
        Allocation input1 = Allocation.createFromBitmap(rs, blend);
        Allocation output = Allocation.createTyped(rs, input1.getType());
        BlendScript blendScript = new BlendScript(rs);
        blendScript.setSecondInput(input1);
        blendScript.setMix(mix);
        // base is the script's main input and blend its second input, with mix passed as a script
        // parameter.
        blendScript.apply(input0, output);
        output.copyTo(newBitmap);
        // Allocations, scripts and the context are destroyed explicitly to release their native
        // RenderScript memory at once.
        input0.destroy();
        input1.destroy();
        output.destroy();
        blendScript.destroy();
        rs.destroy();
        return newBitmap;
    }

    public static Bitmap applyCurve(Activity activity, Bitmap input, int power, int shift) {
        Bitmap newBitmap = input.copy(input.getConfig(), true);
        int[] curve = new int[256];

        // The table adds a half-sine bump to the identity, truncated toward zero; with power 40,
        // entry 51 is (int)(51 + sin(π/5)·40) = (int)74.5 = 74, and entry 0 stays 0. No clamping
        // is done here, so large power can push entries past 255.
        for (int i = 0; i < curve.length; i++) {
            curve[i] = (int) (i + Math.sin(Math.PI * i / 255.0) * power);
        }

        RenderScript rs = RenderScript.create(activity);
        Allocation inputAllocation = Allocation.createFromBitmap(rs, input);
        Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
        CurveScript curveScript = new CurveScript(rs);
        curveScript.setCurve(curve);
        curveScript.setShift(shift);
        curveScript.apply(inputAllocation, outputAllocation);
        outputAllocation.copyTo(newBitmap);
        inputAllocation.destroy();
        outputAllocation.destroy();
        curveScript.destroy();
        rs.destroy();
        return newBitmap;
    }

    public static Bitmap blurBitmap(Activity activity, Bitmap input) {
        RenderScript rs = RenderScript.create(activity);
        ToneCurveScript curveScript = new ToneCurveScript(rs);
        Allocation inputAllocation = Allocation.createFromBitmap(rs, input);
        Allocation curvedAllocation = Allocation.createTyped(rs, inputAllocation.getType());
        Allocation output = Allocation.createTyped(rs, inputAllocation.getType());
        int[] curve = new int[256];

        // Same half-sine lift as applyCurve with a fixed power of 70; entry 51 becomes (int)(51 +
        // 0.5878·70) = 92.
        for (int i = 0; i < curve.length; i++) {
            curve[i] = (int) (i + Math.sin(Math.PI * i / 255.0) * 70.0);
        }

        curveScript.setCurve(curve);
        curveScript.apply(inputAllocation, curvedAllocation);
        // The blur reads the curved image, not the original. Radius 5 lies within the intrinsic's
        // limit of 25.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        IntensityScript intensityScript = new IntensityScript(rs);
        Allocation blurredAllocation = Allocation.createTyped(rs, inputAllocation.getType());
        blurScript.setInput(curvedAllocation);
        blurScript.setRadius(5.0f);
        blurScript.forEach(blurredAllocation);
        // The intensity pass takes the curved image as main input and the blurred copy as second
        // input, with intensity 7.
        intensityScript.setInput(blurredAllocation);
        intensityScript.setIntensity(7.0f);
        intensityScript.apply(curvedAllocation, output);
        // Copying input gives a bitmap of matching size and config, so the output allocation can
        // copy into it.
        Bitmap newBitmap = input.copy(input.getConfig(), true);
        output.copyTo(newBitmap);
        inputAllocation.destroy();
        output.destroy();
        curvedAllocation.destroy();
        blurredAllocation.destroy();
        curveScript.destroy();
        blurScript.destroy();
        intensityScript.destroy();
        rs.destroy();
        return newBitmap;
    }

    public static Bitmap flipBitmap(Bitmap input, int mode) {
        Matrix matrix = new Matrix();

        // Mode 1 mirrors left to right and mode 2 top to bottom; any other mode returns input
        // itself rather than a copy.
        if (mode == 1) {
            matrix.preScale(-1.0f, 1.0f);
        }
        else {
            if (mode != 2) {
                return input;
            }
            matrix.preScale(1.0f, -1.0f);
        }

        return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
    }

    public static Bitmap fromHsvArray(HsvPixel[] input, Bitmap image) {
        int height = image.getHeight();
        int width = image.getWidth();
        // input must hold at least width×height entries in the same row-major order as image's
        // pixels.
        int size = height * width;
        int[] colors = new int[size];
        image.getPixels(colors, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];

        for (int i = 0; i < size; i++) {
            hsv[0] = input[i].hue;
            hsv[1] = input[i].saturation;
            // Brightness comes from the red channel of image's own pixel rather than input's value
            // field; red 128 gives 128/255 ≈ 0.502.
            hsv[2] = Color.red(colors[i]) / 255.0f;
            // HSVToColor returns a fully opaque color, so the source pixel's alpha is dropped.
            colors[i] = Color.HSVToColor(hsv);
        }

        // The result is always ARGB_8888, whatever image's config.
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        // createBitmap sizes the result to the rotated bounds, so a 90-degree turn swaps width and
        // height.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static HsvPixel[] toHsvArray(Bitmap input) {
        int height = input.getHeight();
        int width = input.getWidth();
        int[] colors = new int[height * width];
        HsvPixel[] hsvPixels = new HsvPixel[colors.length];

        input.getPixels(colors, 0, width, 0, 0, width, height);

        float[] hsv = new float[3];

        for (int i = 0; i < colors.length; i++) {
            // colorToHSV yields hue in 0–360 and saturation and value in 0–1; alpha is not kept.
            Color.colorToHSV(colors[i], hsv);
            // The hsv scratch array is reused, so each pixel gets its own HsvPixel holding copied
            // values.
            hsvPixels[i] = new HsvPixel(hsv[0], hsv[1], hsv[2]);
        }

        return hsvPixels;
    }
}
