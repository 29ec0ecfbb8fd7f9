/*
 * Bitmap filters that produce pencil-sketch, glow and dithered looks from a source image. Most
 * filters read only the red channel as the gray value of each pixel and build a new ARGB_8888
 * bitmap from the result. The RenderScript filters create their own context per call and destroy
 * every allocation and script before the context. softGlow ends by passing its intermediate bitmap
 * to applyBwLut, which recycles the bitmap it receives. colorDodgeSketch and ditherBitmap rely on
 * ImageMath for blurring and for grid conversion.
 */
package app.renderscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import app.script.IntensityScript;
import app.script.LutScript;
import app.script.ToneCurveScript;

import com.garvelix.sketchmasterpro.R;

public class SketchFilters {

    public static Bitmap outlineSketch(Activity currentActivity, Bitmap bitmap){

        // A mutable ARGB_8888 copy receives the blurred pixels, leaving the caller's bitmap
        // untouched.
        Bitmap filteredBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create( currentActivity);
        Allocation input = Allocation.createFromBitmap( rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        // The intrinsic blur is created for four-byte pixels.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create( rs, Element.U8_4( rs));

        blur.setInput( input);
        // Blurring before the gradient test suppresses single-pixel noise that would otherwise
        // trip the threshold.
        blur.setRadius( 5f);
        blur.forEach( output);
        output.copyTo( filteredBitmap);

        //Apply an edge detection matrix
        int[] pixels, filteredPixels;
        int[][] grayPixels;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        pixels = new int[width * height];
        filteredPixels = new int[width * height];
        grayPixels = new int[height][width];
        // The sum of two absolute neighbour differences must exceed this, e.g. above 100, below
        // 120, left 90, right 100 gives 20 + 10 = 30 > 25 and a black pixel.
        int thresh = 25;
        filteredBitmap.getPixels( pixels, 0, width, 0, 0, width, height);

        for( int y = 0; y < height; y++){
            for( int x = 0; x < width; x++){
                //Get the grayscale value at the point
                grayPixels[y][x] = Color.red( pixels[( y * width) + x]);
            }
        }

        int above, below, left, right;

        // The loops skip the one-pixel border so every neighbour index stays inside the image;
        // border entries of filteredPixels keep the array's initial 0.
        for( int y = 1; y < height - 1; y++){
            for( int x = 1; x < width - 1; x++){

                above = y - 1;
                below = y + 1;
                left = x - 1;
                right = x + 1;

                //First test to see if the summed absolute differences between
                //vertically and horizontally adjacent pixels are greater than the threshold
                if( Math.abs( grayPixels[above][x] - grayPixels[below][x]) +
                        Math.abs( grayPixels[y][left] - grayPixels[y][right]) > thresh){
                    //Color the current pixel black
                    filteredPixels[( y * width) + x] = Color.rgb( 0, 0, 0);
                }
                else if( Math.abs( grayPixels[above][left] - grayPixels[below][right]) +
                        Math.abs( grayPixels[above][right] - grayPixels[below][left]) > thresh){
                    //Test the diagonally adjacent pixels.  If greater than the threshold,
                    //color the pixel black
                    filteredPixels[( y * width) + x] = Color.rgb( 0, 0, 0);
                }
                else{
                    //Otherwise, color the current pixel its original grayscale value
                    filteredPixels[( y * width) + x] = Color.rgb( grayPixels[y][x], grayPixels[y][x], grayPixels[y][x]);

                }

            }
        }
        // Allocations and the script are released before the context that owns them.
        input.destroy();
        output.destroy();
        blur.destroy();
        rs.destroy();

        return  Bitmap.createBitmap( filteredPixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Lifts the midtones with a tone curve, blurs that result, and combines the blur with the
     * curved image at strength glowAmount. The combined image then goes through the light
     * black-and-white lookup table.
     */
    public static Bitmap softGlow(Activity currentActivity, Bitmap bitmap, int softAmount, float glowAmount){
        RenderScript rs = RenderScript.create( currentActivity);
        ToneCurveScript curveScript = new ToneCurveScript( rs);
        Allocation blurInput =  Allocation.createFromBitmap( rs, bitmap);
        Allocation blurInputHolder =  Allocation.createTyped(rs, blurInput.getType());
        Allocation blurInputHolder2 =  Allocation.createTyped(rs, blurInput.getType());

        //Build a tone curve that lifts the midtones by up to softAmount
        final int SIZE = 256;
        int input[] = new int[ SIZE];
        int offset = softAmount;
        for ( int i = 0; i < input.length; i++) {
            // The sine bump is zero at both ends and peaks mid-range, e.g. softAmount 40 maps 128
            // to about 167 while 0 and 255 stay near their own values.
            input[i] = (int)( i + ( Math.sin( Math.PI * i / ( SIZE - 1)) * offset));
        }

        curveScript.setCurve( input);

        curveScript.apply( blurInput, blurInputHolder);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create( rs, Element.U8_4( rs));
        IntensityScript intensityScript = new IntensityScript( rs);

        Allocation blurOutput = Allocation.createTyped( rs, blurInput.getType());

        blur.setInput( blurInputHolder);
        blur.setRadius( 8.f);
        blur.forEach( blurOutput);

        intensityScript.setInput( blurOutput);
        intensityScript.setIntensity( glowAmount);
        // The blurred image is set as a second input, while the curved image is the main input and
        // blurInputHolder2 receives the output.
        intensityScript.apply( blurInputHolder, blurInputHolder2);


        // A mutable copy in the source config receives the output, so the caller's bitmap is not
        // written.
        Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

        blurInputHolder2.copyTo( bitmap2);

        blurInput.destroy();
        blurInputHolder2.destroy();
        blurInputHolder.destroy();
        blurOutput.destroy();

        curveScript.destroy();
        blur.destroy();
        intensityScript.destroy();

        rs.destroy();

        // applyBwLut recycles bitmap2 and returns a fresh copy, so bitmap2 must not be used after
        // this call.
        return applyBwLut( currentActivity, bitmap2, false);

    }
    /**
     * Maps the image through a lookup table decoded from a drawable, choosing the dark table when
     * darker is true. The bitmap passed in is recycled before returning, so callers must use only
     * the returned copy.
     */
    public static Bitmap applyBwLut( Activity currentActivity, Bitmap bitmap, boolean darker){
        Bitmap bitmap2 = bitmap.copy(bitmap.getConfig(), true);

        RenderScript rs = RenderScript.create( currentActivity);

        Allocation input = Allocation.createFromBitmap( rs, bitmap);

        Allocation output = Allocation.createTyped(rs, input.getType());

        LutScript lutScript = new LutScript( rs);


        Allocation lut;
        if( darker){
            lut = Allocation.createFromBitmap(
                    rs,
                    BitmapFactory.decodeResource( currentActivity.getResources(),
                            R.drawable.bw_lut_dark));
        }
        else{
            lut = Allocation.createFromBitmap(
                    rs,
                    BitmapFactory.decodeResource( currentActivity.getResources(),
                            R.drawable.bw_lut));
        }

        lutScript.setLut( lut);
        lutScript.apply( input, output);
        output.copyTo( bitmap2);

        // The table allocation is created per call, so it is destroyed here with the others.
        lut.destroy();

        input.destroy();
        output.destroy();
        lutScript.destroy();
        rs.destroy();

        bitmap.recycle();

        return bitmap2;
    }

    /**
     * Builds a sketch by colour-dodging each gray pixel against a heavily blurred negative of
     * itself. Flat areas therefore go white and only edges keep tone.
     */
    public static Bitmap colorDodgeSketch( Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        int[] negativePixels = new int[width * height];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < pixels.length; i++){
            // pixels first holds plain gray values 0..255, then is overwritten with ARGB colours
            // in the second loop.
            pixels[i] = Color.red( pixels[i]);
            negativePixels[ i] = 255 - pixels[ i];
        }
        // width is passed as the row length and height as the column length, matching the
        // row-major layout of getPixels.
        ImageMath.gaussianBlur( negativePixels, 50, 50, width, height);
        int newPixel;
        for(int i = 0; i < pixels.length; i++){
            // The dodge is gray * 256 / (256 - blurredNegative), capped at 255; the blur output
            // stays within 0..255, so the divisor is at least 1. For example, gray 100 against 155
            // gives 25600 / 101 = 253, and gray 200 against 100 gives 328, capped to 255.
            newPixel = Math.min(( pixels[ i]  << 8) / ( 256 - negativePixels[ i]), 255);
            pixels[ i] = Color.rgb( newPixel, newPixel, newPixel);
        }

        return Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888);

    }

    /*
     * Makes midtone pixels transparent */
    public static Bitmap makeMidtonesTransparent( Bitmap bitmap){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int[] pixels = new int[ width * height];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height);

        Bitmap transparentBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true);
        // Marks the copy as having alpha so the zeroed pixels show as transparent.
        transparentBitmap.setHasAlpha( true);

        for( int i = 0; i < pixels.length; i++){
            // Pixels whose red value lies in 64..230 inclusive become 0, fully transparent black;
            // darker and lighter pixels keep their colour.
            if( Color.red( pixels[ i]) >= 64 && Color.red( pixels[ i]) <= 230){
                pixels[ i] = 0;
            }
        }
        transparentBitmap.setPixels( pixels, 0, width, 0, 0, width, height);

        return transparentBitmap;
    }

    /**
     * Reduces the image to black and white by error diffusion, pushing each pixel's rounding error
     * onto later pixels in the same row and the next row.
     */
    public static Bitmap ditherBitmap(Bitmap bitmap){

        //get dimensions
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        //Get grayscale pixles
        int[][] pixels = ImageMath.toPixelGrid( bitmap);

        //(add error from previous pixels
        int[][] errors = new int[height][width];
        for( int y = 0; y < height; y++){
            for( int x = 0; x < width; x++){
                // toPixelGrid returns whole ARGB colours; only red is kept as the gray value.
                pixels[y][x] = Color.red(pixels[y][x]);
                errors[y][x] = 0;
            }
        }

        int valueWithError = 0;
        int error;
        int newGrayValue;

        // The two-pixel margin keeps x - 2, x + 2 and y + 1 inside the arrays; pixels in that
        // margin are not thresholded.
        for( int y = 2; y < height - 2; y++){
            for( int x = 2; x < width - 2; x++){
                valueWithError = pixels[y][x] + errors[y][x];
                // valueWithError includes error carried in from earlier pixels, so a mid-gray area
                // alternates between 0 and 255.
                if( valueWithError < 128)
                    newGrayValue = 0;
                else
                    newGrayValue = 255;

                // Positive when the pixel was rounded down to 0, negative when rounded up to 255.
                error = valueWithError - newGrayValue;

                // The weights 4, 3, 1, 2, 3, 2, 1 sixteenths sum to 16, but each share is
                // truncated separately. An error of 100 spreads 25 + 18 + 6 + 12 + 18 + 12 + 6 =
                // 97.
                errors[y][x + 1] += error / 4;
                errors[y][x + 2] += 3 * ( error / 16);
                errors[y + 1][x - 2] += error / 16;
                errors[y + 1][x - 1] += error / 8;
                errors[y + 1][x] += 3 * ( error / 16);
                errors[y + 1][x + 1] += error / 8;
                errors[y + 1][x + 2] += error / 16;
                pixels[y][x] = Color.rgb( newGrayValue, newGrayValue, newGrayValue);
            }
        }


        int[] newPixels = ImageMath.flatten( pixels, height, width);

        return Bitmap.createBitmap( newPixels, width, height, Bitmap.Config.ARGB_8888);
    }


    /**
     * Darkens edges with a gradient made from unweighted three-pixel row and column differences.
     * Flat areas keep their tone or turn white depending on how dark they are.
     */
    public static Bitmap diagonalEdgeSketch( Bitmap bitmap){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        //first organize into 2d array
        int[][] grayPixels = new int[height][width];

        int[] pixels =  new int[width * height];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height);

        for( int y = 0; y < height; y++)
            for( int x = 0; x < width; x++)
                grayPixels[y][x] = Color.red( pixels[( y * width) + x]);

        int diagFactor, diagX, diagY;
        int newGrayValue = 0;

        for( int y = 1; y < height - 1; y++){
            for( int x = 1; x < width - 1; x++){
                //row below minus row above
                diagX = Math.abs( grayPixels[y + 1][x - 1] + grayPixels[y + 1][x] + grayPixels[y + 1][x + 1]
                        - grayPixels[y - 1][x - 1]
                        - grayPixels[y - 1][x]
                        - grayPixels[y - 1][x + 1]);

                //right column minus left column
                diagY = Math.abs( grayPixels[y - 1][x + 1] + grayPixels[y][x + 1] + grayPixels[y + 1][x + 1]
                        - grayPixels[y - 1][x - 1]
                        - grayPixels[y][x - 1]
                        - grayPixels[y + 1][x - 1]);

                // The magnitude is capped at 255 so that 255 - diagFactor stays within the colour
                // range.
                diagFactor = (int) Math.sqrt( diagX * diagX + diagY * diagY);
                if( diagFactor > 255)
                    diagFactor = 255;

                newGrayValue = 255 - diagFactor;

                //Now use factors to apply edge detection
                if( ( newGrayValue - grayPixels[y][x]) > 128){
                    newGrayValue = grayPixels[ y][ x];
                }

                // Border pixels are not visited and keep their original colours from getPixels.
                pixels[y * width + x ] = Color.rgb(newGrayValue,newGrayValue, newGrayValue);
            }
        }

        return  Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Like diagonalEdgeSketch but with 2-4-2 weighted neighbour differences and a lower threshold
     * of 64. Edges therefore respond more strongly, and more flat areas keep their original gray.
     */
    public static Bitmap sobelEdgeSketch( Bitmap bitmap){
        //dimensions
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        //first organize into 2d array
        int[][] grayPixels = new int[height][width];

        int[] pixels =  new int[width * height];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height);

        for( int y = 0; y < height; y++)
            for( int x = 0; x < width; x++)
                grayPixels[y][x] = Color.red( pixels[( y * width) + x]);

        int gradientX, gradientY, sqGradient;
        int newGrayValue = 0;

        //setup thresh
        final int thresh = 64;

        for( int y = 1; y < height - 1; y++){
            for( int x = 1; x < width - 1; x++){
                //row below minus row above, weighted 2-4-2
                gradientY = Math.abs( grayPixels[y + 1][x - 1] * 2 + grayPixels[y + 1][x] * 4 + grayPixels[y + 1][x + 1] * 2
                        - grayPixels[y - 1][x - 1] * 2
                        - grayPixels[y - 1][x] * 4
                        - grayPixels[y - 1][x + 1] * 2);

                //right column minus left column, weighted 2-4-2
                gradientX = Math.abs( grayPixels[y - 1][x + 1] * 2 + grayPixels[y][x + 1] * 4 + grayPixels[y + 1][x + 1] * 2
                        - grayPixels[y - 1][x - 1] * 2
                        - grayPixels[y][x - 1] * 4
                        - grayPixels[y + 1][x - 1] * 2);

                // Doubling the usual weights makes the magnitude reach the 255 cap at half the
                // contrast it would otherwise need.
                sqGradient = (int)(  Math.sqrt( ( gradientY * gradientY) + ( gradientX * gradientX)));

                if( sqGradient > 255)
                    sqGradient = 255;

                //FIND NEW GRAY VALUE AFTER THRESHOLDING
                newGrayValue = 255 - sqGradient;

                // Flat gray 150 gives 255 - 150 = 105 > 64 and keeps 150, while flat gray 200
                // gives 55 and becomes white.
                if( newGrayValue - grayPixels[ y][ x] > thresh)
                    newGrayValue = grayPixels[ y][ x];

                pixels[y * width + x ] = Color.rgb(newGrayValue,newGrayValue, newGrayValue);
            }
        }

        return  Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888);
    }


}
