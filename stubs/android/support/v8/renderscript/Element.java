// Stand-in for the RenderScript support runtime: the only element used is U8_4, an ARGB pixel.
package android.support.v8.renderscript;

public class Element {

    /**
     * Ignores rs; the library returns a cached per-context element.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
