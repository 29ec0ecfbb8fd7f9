/*
 * Adds a constant after the tone-curve lookup. PixelScript's clamp keeps the sum within 0..255.
 */
package app.script;

import android.support.v8.renderscript.RenderScript;

/**
 * Tone curve with an offset: red, green and blue each become curve[value] + shift.
 */
public class CurveScript extends ToneCurveScript {

    public int shift;

    public CurveScript(RenderScript rs) {
        super(rs);
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    @Override
    protected float channel(int i, int color, int channelShift) {
        // Example on an identity curve with shift 20: 250 gives 270, which is clamped to 255. With
        // shift -20, a value of 10 gives -10, which is clamped to 0.
        return super.channel(i, color, channelShift) + shift;
    }
}
