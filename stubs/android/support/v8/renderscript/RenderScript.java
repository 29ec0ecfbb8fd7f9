// Stand-in for the RenderScript support runtime, which no registry serves: a context that holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Does nothing here; the library's destroy releases the context.
     */
    public void destroy() {
    }
}
