/*
 * Robolectric tests that pin the numeric behaviour of the app.script kernels and of the
 * ImageFilters, SketchFilters and ImageMath helpers. Inputs are mostly one-row bitmaps built from
 * packed colours, or solid fills. Results are read back with getPixel or by copying through an
 * allocation with PixelScript.pixelsOf. JUnit makes a new instance for each test, so every test
 * gets its own RenderScript context and scripts.
 */
package app.renderscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import app.script.BlendScript;
import app.script.CurveScript;
import app.script.IntensityScript;
import app.script.LutScript;
import app.script.PixelScript;
import app.script.ToneCurveScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RenderScript rs = RenderScript.create(activity);

    /**
     * Builds a bitmap that is width by 1, so pixel k sits at x = k and at index k of pixelsOf.
     */
    private static Bitmap row(int... pixels) {
        return Bitmap.createBitmap(pixels, pixels.length, 1, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int gray(int value) {
        return Color.rgb(value, value, value);
    }

    /**
     * Wraps a one-row bitmap in an allocation, the form the scripts' setters take.
     */
    private Allocation allocation(int... pixels) {
        return Allocation.createFromBitmap(rs, row(pixels));
    }

    /**
     * The output is typed like the input because apply copies a bitmap of the input's size into
     * it.
     */
    private int[] apply(PixelScript script, int... pixels) {
        Allocation in = allocation(pixels);
        Allocation out = Allocation.createTyped(rs, in.getType());
        script.apply(in, out);
        return PixelScript.pixelsOf(out);
    }

    @Test
    public void curveScriptsMapEachChannelAndKeepAlpha() {
        int[] inverse = new int[256];
        int[] identity = new int[256];
        for (int i = 0; i < 256; i++) {
            inverse[i] = 255 - i;
            identity[i] = i;
        }
        ToneCurveScript toneCurve = new ToneCurveScript(rs);
        toneCurve.setCurve(inverse);
        // The inverse curve turns 10, 20, 30 into 245, 235, 225. The second pixel keeps alpha 128
        // while its 255 and 0 channels swap.
        assertArrayEquals(new int[] { Color.rgb(245, 235, 225), Color.argb(128, 0, 255, 0) },
                apply(toneCurve, Color.rgb(10, 20, 30), Color.argb(128, 255, 0, 255)));

        CurveScript curve = new CurveScript(rs);
        curve.setCurve(identity);
        curve.setShift(20);
        // Shift 20 on the identity curve: 10 becomes 30, 250 becomes 270 and is clamped to 255,
        // and 100 becomes 120.
        assertArrayEquals(new int[] { Color.rgb(30, 255, 120) }, apply(curve, Color.rgb(10, 250, 100)));
        curve.setShift(-20);
        // Shift -20: 10 becomes -10 and is clamped to 0, 250 becomes 230, and 100 becomes 80.
        assertArrayEquals(new int[] { Color.rgb(0, 230, 80) }, apply(curve, Color.rgb(10, 250, 100)));
    }

    @Test
    public void intensityMovesAwayFromOrTowardTheBlurAndClamps() {
        IntensityScript intensity = new IntensityScript(rs);
        intensity.setInput(allocation(gray(80), gray(80)));
        intensity.setIntensity(0.5f);
        // Blurred 80 at intensity 0.5: 100 gives 80 + 20*0.5 = 90, and 101 gives 90.5, which
        // rounds up to 91.
        assertArrayEquals(new int[] { gray(90), gray(91) }, apply(intensity, gray(100), gray(101)));
        intensity.setIntensity(7f);
        // Intensity 7: 200 gives 80 + 120*7 = 920, clamped to 255, and 50 gives 80 - 30*7 = -130,
        // clamped to 0.
        assertArrayEquals(new int[] { gray(255), gray(0) }, apply(intensity, gray(200), gray(50)));
    }

    @Test
    public void blendMixesBySecondAlphaAndMix() {
        BlendScript blend = new BlendScript(rs);
        blend.setSecondInput(allocation(Color.TRANSPARENT, Color.rgb(200, 0, 50)));
        blend.setMix(1f);
        // Mix 1: the transparent second pixel leaves gray 100, and the opaque one replaces it
        // completely.
        assertArrayEquals(new int[] { gray(100), Color.rgb(200, 0, 50) }, apply(blend, gray(100), gray(100)));
        blend.setMix(0.5f);
        // Mix 0.5 over gray 100: red = 100*0.5 + 200*0.5 = 150, green = 50 and blue = 75.
        assertArrayEquals(new int[] { gray(100), Color.rgb(150, 50, 75) }, apply(blend, gray(100), gray(100)));
    }

    @Test
    public void lutIsIndexedByRedAcrossItsWidth() {
        LutScript lut = new LutScript(rs);
        lut.setLut(allocation(Color.BLACK, Color.WHITE));
        // Two-entry lookup with index = red*1/255 in integers. Red 254 gives entry 0 (black), and
        // only red 255 reaches entry 1 (white), whatever green and blue are.
        assertArrayEquals(new int[] { Color.BLACK, Color.WHITE }, apply(lut, Color.rgb(254, 255, 255), Color.rgb(255, 0, 0)));

        // With false, gray 128 becomes 169. With true, it becomes 74.
        Bitmap light = SketchFilters.applyBwLut(activity, row(gray(128)), false);
        assertEquals(gray(169), light.getPixel(0, 0));
        Bitmap input = row(gray(128));
        assertEquals(gray(74), SketchFilters.applyBwLut(activity, input, true).getPixel(0, 0));
        // The true variant recycles the bitmap it was given, so that bitmap cannot be used
        // afterwards.
        assertTrue(input.isRecycled());
    }

    @Test
    public void curveAndFlipAndRotate() {
        // sin peaks mid-table: 127 + 40 sin(pi 127/255) = 166; 200 + 200 sin(pi 200/255) is over 255.
        Bitmap curved = ImageFilters.applyCurve(activity, row(gray(0), gray(127), gray(255)), 40, 0);
        assertArrayEquals(new int[] { gray(0), gray(166), gray(255) }, PixelScript.pixelsOf(Allocation.createFromBitmap(rs, curved)));
        assertEquals(gray(255), ImageFilters.applyCurve(activity, row(gray(200)), 200, 0).getPixel(0, 0));

        Bitmap bitmap = row(Color.RED, Color.BLUE);
        // Flip mode 3 returns the very same instance.
        assertSame(bitmap, ImageFilters.flipBitmap(bitmap, 3));
        // Rotating a 3 by 2 bitmap by 90 degrees swaps the sides to 2 by 3.
        Bitmap turned = ImageFilters.rotateBitmap(filled(3, 2, Color.RED), 90);
        assertEquals(2, turned.getWidth());
        assertEquals(3, turned.getHeight());
    }

    @Test
    public void hsvKeepsHueAndSaturationAndTakesValueFromRed() {
        // Hue and saturation come from the first row and value from the second row's red. Red at
        // value 128 becomes rgb(128, 0, 0), and blue at value 255 stays blue.
        Bitmap colour = ImageFilters.fromHsvArray(ImageFilters.toHsvArray(row(Color.RED, Color.BLUE)), row(gray(128), gray(255)));
        assertEquals(Color.rgb(128, 0, 0), colour.getPixel(0, 0));
        assertEquals(Color.BLUE, colour.getPixel(1, 0));
    }

    @Test
    public void outlineBlackensEdgesAndLeavesBordersTransparent() {
        // On a flat fill the inner pixel keeps gray 100 because there is no edge, while column 0
        // is a transparent border.
        Bitmap flat = SketchFilters.outlineSketch(activity, filled(6, 6, gray(100)));
        assertEquals(gray(100), flat.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, flat.getPixel(0, 3));
        // On a 2 by 2 fill even (1, 1) is transparent.
        Bitmap tiny = SketchFilters.outlineSketch(activity, filled(2, 2, gray(100)));
        assertEquals(Color.TRANSPARENT, tiny.getPixel(1, 1));

        // Left half black and right half white: both the outline and the Sobel sketch draw black
        // at x = 8, the first white column beside the boundary.
        Bitmap split = filled(16, 16, Color.WHITE);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 16; y++) {
                split.setPixel(x, y, Color.BLACK);
            }
        }
        assertEquals(Color.BLACK, SketchFilters.outlineSketch(activity, split).getPixel(8, 8));
        assertEquals(Color.BLACK, SketchFilters.sobelEdgeSketch(split).getPixel(8, 8));
    }

    @Test
    public void colorDodgeCapsAtWhiteAndKeepsBlack() {
        Bitmap dark = filled(9, 9, Color.BLACK);
        dark.setPixel(4, 4, gray(200));
        // A single gray-200 pixel on black is brightened to full white by the dodge, while the
        // black corner stays black.
        Bitmap sketch = SketchFilters.colorDodgeSketch(dark);
        assertEquals(Color.WHITE, sketch.getPixel(4, 4));
        assertEquals(Color.BLACK, sketch.getPixel(0, 0));
    }

    @Test
    public void midtonesBecomeTransparentBetween64And230() {
        // Both bounds are inclusive: 64 and 230 become fully transparent (0), while 63 and 231
        // keep their gray, and the result carries an alpha channel.
        Bitmap result = SketchFilters.makeMidtonesTransparent(row(gray(63), gray(64), gray(230), gray(231)));
        assertTrue(result.hasAlpha());
        assertArrayEquals(new int[] { gray(63), 0, 0, gray(231) }, PixelScript.pixelsOf(Allocation.createFromBitmap(rs, result)));
    }

    @Test
    public void ditherGivesBlackOrWhiteInsideATransparentMargin() {
        // Gray 100 on 8 by 8: columns 1 and 6 are in the transparent margin. Every pixel from 2 to
        // 5 in both directions is pure black or pure white, and the first of them is black.
        Bitmap dots = SketchFilters.ditherBitmap(filled(8, 8, gray(100)));
        assertEquals(0, Color.alpha(dots.getPixel(1, 4)));
        assertEquals(0, Color.alpha(dots.getPixel(6, 4)));
        assertEquals(Color.BLACK, dots.getPixel(2, 2));
        for (int x = 2; x < 6; x++) {
            for (int y = 2; y < 6; y++) {
                int pixel = dots.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
            }
        }
        // A lighter fill starts with white at (2, 2). Even so, the 8 by 8 interior of a 12 by 12
        // image must hold at least one black pixel.
        assertEquals(Color.WHITE, SketchFilters.ditherBitmap(filled(8, 8, gray(200))).getPixel(2, 2));
        Bitmap light = SketchFilters.ditherBitmap(filled(12, 12, gray(200)));
        int black = 0;
        for (int x = 2; x < 10; x++) {
            for (int y = 2; y < 10; y++) {
                black += light.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue(black > 0);
    }

    @Test
    public void edgeSketchesKeepDarkFlatAreasAndWhitenLightOnes() {
        // A flat fill has no edges: dark gray 50 stays, light gray 200 turns white, and a corner
        // pixel keeps the input colour.
        assertEquals(gray(50), SketchFilters.diagonalEdgeSketch(filled(5, 5, gray(50))).getPixel(2, 2));
        assertEquals(Color.WHITE, SketchFilters.diagonalEdgeSketch(filled(5, 5, gray(200))).getPixel(2, 2));
        assertEquals(Color.RED, SketchFilters.diagonalEdgeSketch(filled(5, 5, Color.RED)).getPixel(0, 0));
        // The Sobel sketch follows the same pattern with 100 kept, 220 turned white, and its (4,
        // 4) corner left red.
        assertEquals(gray(100), SketchFilters.sobelEdgeSketch(filled(5, 5, gray(100))).getPixel(2, 2));
        assertEquals(Color.WHITE, SketchFilters.sobelEdgeSketch(filled(5, 5, gray(220))).getPixel(2, 2));
        assertEquals(Color.RED, SketchFilters.sobelEdgeSketch(filled(5, 5, Color.RED)).getPixel(4, 4));
    }

    @Test
    public void imageMathSquaresBlursAndClamps() {
        // Squaring maps v to v*v/255: 128 becomes 64, 255 stays 255, 0 stays 0, and alpha stays
        // 255.
        assertEquals(Color.argb(255, 64, 255, 0), ImageMath.squareChannels(row(Color.rgb(128, 255, 0))).getPixel(0, 0));

        int[] flat = new int[40];
        java.util.Arrays.fill(flat, 90);
        // 40 values make an 8 by 5 field. A uniform field must stay within 1 of 90, which leaves
        // room for rounding.
        ImageMath.gaussianBlur(flat, 3, 3, 8, 5);
        for (int value : flat) {
            assertTrue(Math.abs(value - 90) <= 1);
        }
        int[] spike = new int[49];
        spike[24] = 255;
        // With both leading arguments 0 the spike is unchanged. With 2 and 0 it spreads along its
        // row: neighbours 23 and 25 get equal values, while 17, directly above in a 7-wide grid,
        // stays 0.
        ImageMath.gaussianBlur(spike, 0, 0, 7, 7);
        assertEquals(255, spike[24]);
        ImageMath.gaussianBlur(spike, 2, 0, 7, 7);
        assertTrue(spike[24] < 255 && spike[23] > 0 && spike[23] == spike[25] && spike[17] == 0);

        int[] pixels = new int[3];
        // Pins three cases: a high pair gives 255, a negative pair gives 0, and 127.45 twice gives
        // 254.
        ImageMath.clampToPixels(new double[] { 200, -10, 127.45 }, new double[] { 100, 5, 127.45 }, pixels, 1, 3);
        assertArrayEquals(new int[] { 255, 0, 254 }, pixels);
        // flatten lays a 2 by 2 array out row by row.
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, ImageMath.flatten(new int[][] { { 1, 2 }, { 3, 4 } }, 2, 2));
    }
}
