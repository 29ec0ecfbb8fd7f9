// Stand-in for the RenderScript support runtime: a separable Gaussian blur of all four channels,
// sigma 0.4 * radius + 0.6 over ceil(radius) pixels each side, edges clamped.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    /**
     * Ignores the element; the library's create throws for anything but U8 or U8_4, while this
     * stub always treats pixels as four channels.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        // The range matches the library's, but the library throws its own
        // RSIllegalArgumentException here, not IllegalArgumentException.
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("radius out of range (0 < r <= 25)");
        }
        this.radius = radius;
    }

    public void forEach(Allocation output) {
        int width = input.type.x;
        int height = input.type.y;
        int reach = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * reach + 1];
        double total = 0;
        for (int i = -reach; i <= reach; i++) {
            weights[i + reach] = Math.exp(-i * i / (2 * sigma * sigma));
            total += weights[i + reach];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= total;
        }
        int[] rows = new int[width * height];
        pass(input.pixels, rows, width, height, 1, width, weights);
        pass(rows, output.pixels, height, width, width, 1, weights);
    }

    // Blurs lines of length pixels each; a line's pixels lie step entries apart and its first
    // pixels lineStep apart (rows: 1 and width; columns: width and 1).
    private static void pass(int[] in, int[] out, int length, int lines, int step, int lineStep,
            double[] weights) {
        int reach = weights.length / 2;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int p = 0; p < length; p++) {
                double[] sum = new double[4];
                for (int k = -reach; k <= reach; k++) {
                    int q = Math.min(length - 1, Math.max(0, p + k));
                    int color = in[start + q * step];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += weights[k + reach] * ((color >>> (8 * c)) & 0xff);
                    }
                }
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= Math.min(255, (int) Math.round(sum[c])) << (8 * c);
                }
                out[start + p * step] = color;
            }
        }
    }

    public void destroy() {
    }
}
