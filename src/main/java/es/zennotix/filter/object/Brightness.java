/*
 * Mutable holder for a backlight level, a color value and whether the blue-light filter is on.
 */
package es.zennotix.filter.object;

public class Brightness {

    /**
     * No range is enforced here; callers decide what backlight values mean.
     */
    private float backlight;
    private int color;
    private boolean bluelightFilterEnabled;

    /**
     * Leaves backlight at 0, color at 0 and the filter flag false until the setters run.
     */
    public Brightness() {
    }

    /**
     * The filter flag stays false with this constructor.
     */
    public Brightness(float backlight, int color)  {
        this.backlight = backlight;
        this.color = color;
    }

    public Brightness(float backlight, int color, boolean bluelightFilterEnabled)  {
        this.backlight = backlight;
        this.color = color;
        this.bluelightFilterEnabled = bluelightFilterEnabled;
    }

    public float getBacklight() {
        return backlight;
    }
    public int getColor() {
        return color;
    }
    public boolean isBluelightFilterEnabled() {
        return bluelightFilterEnabled;
    }

    public void setBacklight(float backlight) {
        this.backlight = backlight;
    }
    public void setBluelightFilterEnabled(boolean bluelightFilterEnabled) {
        this.bluelightFilterEnabled = bluelightFilterEnabled;
    }
    public void setColor(int color) {
        this.color = color;
    }
}
