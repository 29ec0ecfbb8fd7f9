/*
 * Runs a per-channel formula over every pixel on the CPU. apply copies the input allocation into
 * an int array through a bitmap and asks the subclass's channel method for red, green and blue. It
 * then copies the rebuilt pixels into the output allocation. Subclasses keep their extra inputs as
 * arrays that share the input's pixel index.
 */
package app.script;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Per-pixel kernel over U8_4 allocations. Alpha is always taken from the input, and each red,
 * green and blue result is rounded and clamped to 0..255.
 */
public abstract class PixelScript {

    public PixelScript(RenderScript rs) {
    }

    /**
     * New value of one channel of pixel i, whose input colour is color; shift is 16 for red, 8 for
     * green and 0 for blue.
     */
    protected abstract float channel(int i, int color, int shift);

    public void apply(Allocation in, Allocation out) {
        int width = in.getType().getX();
        int height = in.getType().getY();
        // The array is rewritten in place. pixels[i] is stored only after all three channel calls,
        // so each call sees the original colour.
        int[] pixels = pixelsOf(in);

        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            pixels[i] = Color.argb(Color.alpha(color), clamp(channel(i, color, 16)),
                    clamp(channel(i, color, 8)), clamp(channel(i, color, 0)));
        }

        // The bitmap has the input's width and height, so out must have the same dimensions.
        out.copyFrom(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    public void destroy() {
    }

    /**
     * The allocation's ARGB pixels, row by row.
     */
    public static int[] pixelsOf(Allocation allocation) {
        int width = allocation.getType().getX();
        int height = allocation.getType().getY();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        allocation.copyTo(bitmap);
        int[] pixels = new int[width * height];
        // The stride equals width, so row y fills indexes y*width to y*width + width - 1. That is
        // the index i that channel receives.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public static int channelOf(int color, int shift) {
        // The mask drops the sign bits that >> carries down from alpha. For 0x80FF4020 with shift
        // 16, the shifted value is 0xFFFF80FF and the mask leaves 255.
        return (color >> shift) & 0xff;
    }

    private static int clamp(float value) {
        // Math.round takes halves upward, so 90.5 becomes 91. The limits then turn -130 into 0 and
        // 920 into 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
