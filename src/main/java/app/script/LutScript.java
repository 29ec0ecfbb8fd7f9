/*
 * Maps every pixel through a lookup image. Only the input's red channel picks the entry, and that
 * entry's red, green and blue become the output.
 */
package app.script;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Lookup through the first row of a LUT image, indexed by the red channel:
 * x = red * (lutWidth - 1) / 255.
 */
public class LutScript extends PixelScript {

    public int[] lut;
    public int lutWidth;

    public LutScript(RenderScript rs) {
        super(rs);
    }

    public void setLut(Allocation lutAllocation) {
        this.lut = pixelsOf(lutAllocation);
        // lut holds every row of the image, but the index never exceeds lutWidth - 1, so only the
        // first row is read.
        this.lutWidth = lutAllocation.getType().getX();
    }

    @Override
    protected float channel(int i, int color, int shift) {
        // Integer division: with lutWidth 2, red 254 gives 254*1/255 = 0. Only red 255 reaches the
        // last entry.
        return channelOf(lut[Color.red(color) * (lutWidth - 1) / 255], shift);
    }
}
