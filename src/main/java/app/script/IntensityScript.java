/*
 * Kernel that sets detail strength against a blurred copy of the same image. The blurred copy is
 * given through setInput before apply.
 */
package app.script;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Each channel becomes blurred + (in - blurred) * intensity: below 1 it softens toward the blurred
 * image, above 1 it strengthens the detail.
 */
public class IntensityScript extends PixelScript {

    public int[] blurred;
    public float intensity;

    public IntensityScript(RenderScript rs) {
        super(rs);
    }

    public void setInput(Allocation blurredInput) {
        this.blurred = pixelsOf(blurredInput);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    protected float channel(int i, int color, int shift) {
        int base = channelOf(blurred[i], shift);
        // Example with blurred 80 and intensity 0.5: an input of 101 gives 80 + 21*0.5 = 90.5,
        // which rounds to 91. With intensity 7, 200 gives 920, clamped to 255, and 50 gives -130,
        // clamped to 0.
        return base + (channelOf(color, shift) - base) * intensity;
    }
}
