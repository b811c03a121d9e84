package dsp.runtime;

/**
 * Used for holding resource definitions
 *
 */
public class resource
{
    /**
     * Resource description with numeric id and type, a name, a resolved value and a size.
     */
    public int id;
    public String name;
    public int type;
    public String resolved;
    public int size;
}
