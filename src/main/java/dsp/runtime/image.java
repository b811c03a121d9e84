package dsp.runtime;

/**
 * 
 * Image used to source images. 
 *
 */
public class image extends gcontext
{
    /**
     * The filename of the source file or null
     */
    public String fnameSource;
}
