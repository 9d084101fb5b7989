package unnamed;

/**
 * One particle of ParticleDrawable: position, radius, rising speed and fade (0 opaque to 255).
 */
public final class ThemeColors {

    public int radius;
    public int x;
    public int y;
    public int velocity;
    public int fade;

}
