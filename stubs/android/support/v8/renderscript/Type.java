// Stand-in for the RenderScript support runtime: the size of a two-dimensional allocation.
package android.support.v8.renderscript;

/**
 * Holds only the two sizes, with no element, unlike the library's Type.
 */
public class Type {

    final int x;
    final int y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
