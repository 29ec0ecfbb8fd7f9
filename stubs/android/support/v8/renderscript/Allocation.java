// Stand-in for the RenderScript support runtime: an allocation holds its ARGB pixels in an array.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final Type type;
    final int[] pixels;

    Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.x * type.y];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        allocation.copyFrom(bitmap);
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyFrom(Bitmap bitmap) {
        bitmap.getPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }

    /**
     * Does nothing in this stub, unlike RenderScript, where destroy releases the allocation's
     * resources.
     */
    public void destroy() {
    }
}
