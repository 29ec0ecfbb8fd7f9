/*
 * Pixel helpers for the sketch filters, all static and keeping no state between calls.
 * gaussianBlur blurs a flat single-channel int array in place with a fourth-order recursive
 * Gaussian. It runs first down every column and then along every row, takes its feedback weights
 * from computeIirCoefficients, and merges the forward and backward passes through clampToPixels.
 * squareChannels darkens a bitmap's colour channels. toPixelGrid and flatten convert between a
 * bitmap's pixels as a [row][column] grid and a flat row-major array.
 */
package app.renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageMath {

    /*
     * Recursive (IIR) Gaussian blur of a single channel image, columns first and rows second.
     * y_dim is the length of a row (image width), x_dim the length of a column (image height). */
    public static int gaussianBlur( int data[], double sigma_exact_h, double sigma_exact_v,
                            int y_dim, int x_dim){
        // Scratch buffers are sized to the longer dimension so the same arrays serve both the
        // column pass and the row pass; each pass clears forward and backward before use.
        int maxdim = Math.max(y_dim, x_dim);

        double[] forward = new double[maxdim];
        double[] backward = new double[maxdim];
        double[] a0 = new double[5], a1 = new double[5], a2 = new double[5], a3 = new double[5], b1 = new double[5], b2 = new double[5];
        int[] pgm_in = new int [maxdim];
        int[] pgm_out_raw = new int [maxdim];
        int[] left_val = new int[4];
        int[] right_val = new int[4];

        // Starts as the raw vertical value so that, if the vertical pass is skipped, it cannot
        // equal any positive horizontal nsigma and the coefficients are recomputed before the row
        // pass.
        double nsigma_v = sigma_exact_v;

        if (sigma_exact_v > 0) {
            nsigma_v = Math.abs(sigma_exact_v) + 1.0;
            // The recursive sigma is chosen so the Gaussian falls to 1/255 of its peak at distance
            // nsigma: sigma = nsigma / sqrt(2 ln 255), e.g. sigma_exact 50 gives nsigma 51 and a
            // filter sigma of about 15.3.
            computeIirCoefficients(a0, a1, a2, a3, b1, b2,
                    Math.sqrt(-(nsigma_v * nsigma_v) / (Math.log(1.0 / 255.0) * 2.0)));

            for (int w = 0; w < y_dim; w++) {

                //initialize vectors to all zeroes
                for (int ii = 0; ii < maxdim; ii++) {
                    forward[ii] = 0.0;
                    backward[ii] = 0.0;
                }

                //copy the column into pgm_in
                for (int v = 0; v < x_dim; v++) {
                    // data must hold at least y_dim * x_dim values, with element (row v, column w)
                    // at v * y_dim + w.
                    pgm_in[v] = data[v * y_dim + w];
                }

                int backSrc = x_dim - 1;
                // The first and last samples stand in for the pixels beyond each end of the
                // column, so x_dim must be at least 1 whenever this pass runs.
                left_val[0] = pgm_in[0];
                right_val[0] = pgm_in[backSrc];
                int backDst = backSrc;
                int fwdSrc = 0;
                int fwdDst = 0;

                for (int n = 0; n < x_dim; n++) {
                    // Only the first few outputs lack four earlier samples; for n = 2, k runs over
                    // 0..2 and k = 3, 4 fall to the edge loop below.
                    int terms = n < 4 ? n : 4;
                    int k;
                    for (k = 0; k <= terms; k++) {
                        // forward walks from the top and backward from the bottom at the same
                        // time; with a2[0] and a3[0] both zero, the k = 0 term never reads the
                        // output being built.
                        forward[fwdDst] += a0[k] * pgm_in[fwdSrc - k] - a2[k] * forward[fwdDst - k];
                        backward[backDst] += a1[k] * pgm_in[backSrc + k] - a3[k] * backward[backDst + k];
                    }
                    //terms that fall outside the column use the edge values
                    for (; k <= 4; k++) {
                        // Each missing tap adds the steady-state response to a constant edge
                        // value: the input tap a0[k] times the edge, minus the feedback tap times
                        // an output already settled at causalGain times the edge (b1 holds a2
                        // times that gain).
                        forward[fwdDst] += (a0[k] - b1[k]) * left_val[0];
                        backward[backDst] += (a1[k] - b2[k]) * right_val[0];
                    }
                    fwdSrc++;
                    backSrc--;
                    fwdDst++;
                    backDst--;
                }

                // A single channel, so the output length equals the column length.
                clampToPixels(forward, backward, pgm_out_raw, 1, x_dim);

                for (int v = 0; v < x_dim; v++) {
                    data[v * y_dim + w] = pgm_out_raw[v];
                }
            }
        }

        if (sigma_exact_h > 0) {
            double nsigma_h = Math.abs(sigma_exact_h) + 1.0;
            // When both directions use the same sigma, the coefficients from the column pass are
            // reused unchanged.
            if (nsigma_h != nsigma_v) {
                computeIirCoefficients(a0, a1, a2, a3, b1, b2,
                        Math.sqrt(-(nsigma_h * nsigma_h) / (Math.log(1.0 / 255.0) * 2.0)));
            }

            for (int h = 0; h < x_dim; h++) {
                //initialize vectors to all zeroes
                for (int ii = 0; ii < maxdim; ii++) {
                    forward[ii] = 0.0;
                    backward[ii] = 0.0;
                }

                //copy the row into pgm_in
                for (int v = 0; v < y_dim; v++) {
                    pgm_in[v] = data[h * y_dim + v];
                }

                int backSrc = y_dim - 1;
                left_val[0] = pgm_in[0];
                right_val[0] = pgm_in[backSrc];
                int backDst = backSrc;
                int fwdSrc = 0;
                int fwdDst = 0;

                for (int n = 0; n < y_dim; n++) {
                    int terms = n < 4 ? n : 4;
                    int k;
                    for (k = 0; k <= terms; k++) {
                        forward[fwdDst] += a0[k] * pgm_in[fwdSrc - k] - a2[k] * forward[fwdDst - k];
                        backward[backDst] += a1[k] * pgm_in[backSrc + k] - a3[k] * backward[backDst + k];
                    }
                    //terms that fall outside the row use the edge values
                    for (; k <= 4; k++) {
                        forward[fwdDst] += (a0[k] - b1[k]) * left_val[0];
                        backward[backDst] += (a1[k] - b2[k]) * right_val[0];
                    }
                    fwdSrc++;
                    backSrc--;
                    fwdDst++;
                    backDst--;
                }

                clampToPixels(forward, backward, pgm_out_raw, 1, y_dim);

                for (int v = 0; v < y_dim; v++) {
                    data[h * y_dim + v] = pgm_out_raw[v];
                }
            }
        }
        // Always returns 0; the blurred result is written back into data.
        return 0;
    }
    /**
     * Squares each colour channel scaled to 0..255 with integer division, e.g. 128 becomes 16384 /
     * 255 = 64. 0 and 255 stay fixed and alpha is copied unchanged, so midtones darken and the
     * result is a new ARGB_8888 bitmap.
     */
    public static Bitmap squareChannels(Bitmap bitmap){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] pixels = new int[height * width];

        bitmap.getPixels( pixels, 0, width, 0, 0, width, height);

        for( int i = 0; i < pixels.length; i++){
            int a, r, g, b;
            a = Color.alpha( pixels[ i]);
            r = Color.red( pixels[ i]);
            g = Color.green( pixels[ i]);
            b = Color.blue( pixels[ i]);

            r *= r;
            r /= 255;
            g *= g;
            g /= 255;
            b *= b;
            b /= 255;

            pixels[ i] = Color.argb(a, r, g, b);
        }
        return  Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fills the five-tap numerators and denominators of a fourth-order recursive Gaussian for the
     * given sigma. dnorm is sqrt(2π)·sigma, the normal-density scale, and ea..ed and g1..g4 are
     * the exponential decay, oscillation and weight terms of the fit. Every array must have at
     * least five elements; index 0 of a2, a3 and a1 and index 4 of a0 are zero.
     */
    public static void computeIirCoefficients( double[] a0, double[] a1, double[]a2,
                                         double[] a3, double[] b1, double[] b2,
                                         double sigma) {
        double a0_sum = 0.0;
        double a1_sum = 0.0;
        double denominator = 0.0;
        int i;

        double dnorm = Math.sqrt(6.283186) * sigma;

        double ea = -1.783 / sigma;
        double eb = -1.723 / sigma;
        double ec = 0.6318 / sigma;
        double ed = 1.997 / sigma;

        double g1 = 1.6803 / dnorm;
        double g2 = 3.735 / dnorm;
        double g3 = -0.6803 / dnorm;
        double g4 = -0.2598 / dnorm;

        /* causal numerator */
        a0[0] = g1 + g3;

        a0[1] = Math.exp(eb) * (Math.sin(ed) * g4 - (g3 + g1 * 2.0) * Math.cos(ed))
                + Math.exp(ea) * (Math.sin(ec) * g2 - (g3 * 2.0 + g1) * Math.cos(ec));

        a0[2] = Math.exp(ea + eb) * 2.0 * (a0[0] * Math.cos(ed) * Math.cos(ec) - Math.cos(ed) * g2 * Math.sin(ec)
                - Math.cos(ec) * g4 * Math.sin(ed))
                + Math.exp(ea * 2.0) * g3 + Math.exp(eb * 2.0) * g1;

        a0[3] = Math.exp(eb + ea * 2.0) * (g4 * Math.sin(ed) - g3 * Math.cos(ed))
                + Math.exp(ea + eb * 2.0) * (g2 * Math.sin(ec) - g1 * Math.cos(ec));

        a0[4] = 0.0;

        /* denominator, shared by both directions */
        a2[0] = 0.0;
        a2[1] = Math.exp(eb) * -2.0 * Math.cos(ed) - Math.exp(ea) * 2.0 * Math.cos(ec);
        a2[2] = Math.cos(ed) * 4.0 * Math.cos(ec) * Math.exp(ea + eb) + Math.exp(eb * 2.0) + Math.exp(ea * 2.0);
        a2[3] = Math.cos(ec) * -2.0 * Math.exp(ea + eb * 2.0) - Math.cos(ed) * 2.0 * Math.exp(eb + ea * 2.0);
        a2[4] = Math.exp(ea * 2.0 + eb * 2.0);

        for (i = 0; i <= 4; i++) {
            // The backward pass uses the same feedback weights as the forward pass.
            a3[i] = a2[i];
        }

        /* anti-causal numerator */
        a1[0] = 0.0;
        for (i = 1; i <= 4; i++) {
            // The backward numerator is built from the forward one, so the two passes together
            // give a symmetric response.
            a1[i] = a0[i] - a2[i] * a0[0];
        }

        for (i = 0; i <= 4; i++) {
            a0_sum += a0[i];
            a1_sum += a1[i];
            denominator += a2[i];
        }

        /* boundary coefficients for constant edge values */
        double norm = denominator + 1.0;
        double causalGain = a0_sum / norm;
        double antiCausalGain = a1_sum / norm;

        for (i = 0; i <= 4; i++) {
            b1[i] = a2[i] * causalGain;
            b2[i] = a3[i] * antiCausalGain;
        }

    }

    /*
     * Sums both accumulators and clamps the result to the 0..255 pixel range.
     */
    public static void clampToPixels(double[] accum1, double[]accum2, int[] pixels, int channels, int size)
    {
        // accum1, accum2 and pixels must each hold at least channels * size entries.
        int total = channels * size;
        for (int n = 0; n < total; n++) {
            double sum = accum1[n] + accum2[n];
            if (sum > 255.0) {
                sum = 255.0;
            }
            else if (sum < 0.0) {
                sum = 0.0;
            }
            // The cast truncates, e.g. 12.9 becomes 12, 255.7 is first capped to 255 and -3 is
            // raised to 0.
            pixels[n] = (int) sum;
        }
    }

    /**
     * Copies a [row][column] array into a row-major array, so array[y][x] lands at y * cols + x;
     * array needs at least rows rows of cols entries.
     */
    public static int[] flatten(int[][] array, int rows, int cols){
        int[] finalFlatten = new int[rows * cols];
        for( int y = 0; y < rows; y++){
            for( int x = 0; x < cols; x++){
                finalFlatten[(y * cols) + x] = array[y][x];
            }
        }

        return finalFlatten;
    }

    /**
     * Returns each pixel as a whole ARGB int indexed [y][x], not split into channels.
     */
    public static int[][] toPixelGrid( Bitmap bitmap){
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        int[][] pixelGrid = new int[ bitmapHeight][ bitmapWidth];

        int[] bitmapPixels = new int[ bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels( bitmapPixels, 0, bitmapWidth, 0, 0,
                bitmapWidth, bitmapHeight);

        for( int y = 0; y < bitmapHeight; y++)
            for( int x = 0; x < bitmapWidth; x++)
                pixelGrid[y][x] = bitmapPixels[( y * bitmapWidth) + x];

        return pixelGrid;
    }

}
