/*
 * Public holder for a byte array together with a long length.
 */
package dsp.runtime;

public class buffer8
{
    public byte [] buffer;
    public long len;
}
