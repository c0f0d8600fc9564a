package es.zennotix.filter.model;

/**
 * BacklightColor encapsulates the values needed to set overlay backlight and
 * color. The instances of this class are immutable.
 * <p/>
 */
public class BacklightColor {
    /**
     * Fields are set only by the constructors; there are no setters.
     */
    private float backlight;
    private int color;

    public BacklightColor() {
    }

    /**
     * backlight is a window brightness fraction; color is an ARGB overlay color.
     */
    public BacklightColor(float backlight, int color) {
        this.backlight = backlight;
        this.color = color;
    }

    public float getBacklight() {
        return backlight;
    }

    public int getColor() {
        return color;
    }
}
