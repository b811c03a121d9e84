package dsp.runtime;

import dsp.graph.Component;
import dsp.graph.Viewport;

/**
* Graphics context used by the runner
* and the visual graph.
*/
public class gcontext
{

    /**
     * Redraw policy for the context; lazy redraw is the default.
     */
    public enum mode { lazyredraw, autoredraw }
    public gcontext.mode redraw = gcontext.mode.lazyredraw; 

    public int w, h;

    public String viewTag;
    public Component parent; // component to ask for events to refresh
    public Viewport drawingObject; // drawing canvas

    /**
     * Pixel data for a w by h surface, filled separately from construction.
     */
    public int[] data; 
    public Object java_Image; // holder of java image structures
    
    
    public gcontext () 
    {
    }

    /**
     * Only the size is set; the pixel array and image holder stay null.
     */
    public gcontext ( int w, int h)
    {
        this.w = w;
        this.h = h;
    }
}
