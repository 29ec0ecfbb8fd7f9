/*
 * Blending kernel that works with a second image of the same size. Call setSecondInput and setMix
 * before apply.
 */
package app.script;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Lays the second input over the input: with a = mix * second alpha / 255, each channel becomes
 * in * (1 - a) + second * a, so a transparent second pixel leaves the input as it is.
 */
public class BlendScript extends PixelScript {

    public int[] second;
    public float mix;

    public BlendScript(RenderScript rs) {
        super(rs);
    }

    public void setSecondInput(Allocation secondInput) {
        // The pixels are copied into an array once, so later writes to the allocation are not
        // seen. The array is indexed by the input's pixel index, so both images need the same
        // size.
        this.second = pixelsOf(secondInput);
    }

    public void setMix(float mix) {
        this.mix = mix;
    }

    @Override
    protected float channel(int i, int color, int shift) {
        // Example with mix 0.5, an opaque second pixel of (200, 0, 50) and gray 100 input: a =
        // 0.5, so red = 100*0.5 + 200*0.5 = 150, green = 50 and blue = 75.
        float a = mix * Color.alpha(second[i]) / 255f;
        return channelOf(color, shift) * (1 - a) + channelOf(second[i], shift) * a;
    }
}
