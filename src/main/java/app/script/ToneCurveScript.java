/*
 * Lookup-table kernel. Every channel value from 0 to 255 is used as an index, so the curve needs
 * at least 256 entries before apply.
 */
package app.script;

import android.support.v8.renderscript.RenderScript;

/**
 * Tone curve: red, green and blue each become curve[value].
 */
public class ToneCurveScript extends PixelScript {

    public int[] curve;

    public ToneCurveScript(RenderScript rs) {
        super(rs);
    }

    public void setCurve(int[] curve) {
        // The array reference is kept, not copied, so later edits to it change the next apply.
        this.curve = curve;
    }

    @Override
    protected float channel(int i, int color, int shift) {
        return curve[channelOf(color, shift)];
    }
}
