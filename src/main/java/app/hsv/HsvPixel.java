/*
 * Mutable holder for one pixel's hue, saturation and value, as filled by ImageFilters.toHsvArray.
 */
package app.hsv;

public class HsvPixel {

    public float hue;
    public float saturation;
    public float value;

    public HsvPixel(float hue, float saturation, float value) {
        this.hue = hue;
        this.saturation = saturation;
        this.value = value;
    }
}
