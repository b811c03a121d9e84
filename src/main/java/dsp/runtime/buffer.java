/*
 * Public holder for a float sample array, its length, channel count and sample rate.
 */
package dsp.runtime;

public class buffer
{
    public float [] buffer;
    public int len;
    public int channels;
    public int sampleRate;
}
