package dsp.runtime;

/**
 * A colour split into alpha, red, green and blue, each 0 to 255.
 */
public class color
{
    public int a, r, g, b;

    /**
     * @return the packed ARGB int
     */
    public int get()
    {
        // Each channel is masked to 8 bits so it can't spill into the next, for example 255, 16,
        // 32, 48 gives 0xFF102030, a negative int.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
}
