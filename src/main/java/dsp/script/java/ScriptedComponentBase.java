/*
 * Provides the runtime helpers that scripted components call: allocating arrays and buffers,
 * parsing component attributes, loading audio, raw bytes and images from resources, and drawing.
 * Every drawing and palette helper forwards to the gcontext's drawingObject when one is set, and
 * otherwise does nothing or returns a fallback value. The resource helpers look a resource up by
 * ID and read the file at its runtime version path. Load failures are logged or swallowed and give
 * back empty or partly filled objects instead of exceptions. Nothing is freed by hand, so memory
 * is left to the garbage collector.
 */
package dsp.script.java;

import dsp.graph.Component;
import dsp.res.Resource;
import dsp.res.ResourceManager;
import dsp.runtime.buffer;
import dsp.runtime.buffer8;
import dsp.runtime.color;
import dsp.runtime.gcontext;
import dsp.runtime.image;
import dsp.runtime.resource;
import dsp.util.Logger;
import dsp.util.Util;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

public abstract class ScriptedComponentBase extends Component {
	/**
	 * Divisor that turns 32-bit integer samples into floats, equal to 2^24: an integer of
	 * 0x1000000 becomes 1.0f and 0x800000 becomes 0.5f.
	 */
	public static final float RAWSCALE = 0x1000000;

	protected ScriptedComponentBase(String type, String name) {
		super(type, name);
	} 

	public float[] makeFloat(int num) {
		return new float[num];
	}

	public int[] makeInt(int num) {
		return new int[num];
	}

	public resource makeResource() {
		return new resource();
	}

	public buffer makeBuffer() {
		return new buffer();
	}

	
	public buffer8 makeBuffer8() {
		return new buffer8();
	}
	
	public ArrayList<String> makeArrayList(String ... strings) {
        ArrayList<String> result = new ArrayList<String>();
        for(String item : strings){
            result.add(item);
        }
        return result;
	}

	/**
	 * Each component instance has its own generator, and random() returns values in the range [0,
	 * 1).
	 */
	Random random = new Random();
	
	public float random() {
	    return random.nextFloat();
	}
	
	/**
	 * A missing or unparsable attribute gives 0, so "12" gives 12 while "1.5" or "abc" gives 0.
	 */
	protected int readAttr_int(String a) {
		String val = getAttribute(a);
		if (val == null)
			return 0;
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return 0;
		}
	}

	protected float readAttr_float(String a) {
		String val = getAttribute(a);
		// Float.parseFloat throws NullPointerException on null, and the catch handles it, so a
		// missing attribute also gives 0.
		try {
			return Float.parseFloat(val);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parses a comma-separated list into a mono buffer: "1,2.5" gives len 2, channels 1 and
	 * sampleRate -1. There is no catch, so a bad element throws NumberFormatException to the
	 * caller, while a missing attribute gives a default buffer.
	 */
	protected buffer readAttr_floatArray(String a) {
		String val = getAttribute(a);
		if (val == null)
			return new buffer();
		String[] split = val.split(",");
		float[] vals = new float[split.length];
		for (int i = 0; i < vals.length; i++) {
			vals[i] = Float.parseFloat(split[i]);
		}
		buffer b = new buffer();
		b.buffer = vals;
		b.len = vals.length;
		b.channels = 1;
		b.sampleRate = -1;
		return b;
	}

	protected String readAttr_string(String a) {
		return getAttribute(a);
	}

	/**
	 * Reinterprets the bits with no numeric conversion, so 0x3F800000 gives 1.0f; makeRawInt is
	 * the exact inverse.
	 */
	protected float makeRawFloat(int val) {
		return Float.intBitsToFloat(val);
	}

	protected int makeRawInt(float val) {
		return Float.floatToRawIntBits(val);
	}

	// nothing is freed explicitly
    protected void makeFree(Object a) { }
    protected void makeFreeImage(Object a) {}
    protected void makeFreeBuffer(Object a) { }
    protected void makeFreeBuffer8(Object a) { }
    
    // --- debug

    protected void _debug(String text, float val) {
        Logger.logDebug("Java debug:" + text + ": " + val);
    }

    
    /**
     * Reads a file of big-endian ints: the sample rate, then the channel count, then one int per
     * sample, each scaled by RAWSCALE. On any exception the error is logged and the partly filled
     * buffer is returned.
     */
    protected buffer getAudioBuffer(String file) {
		Logger.logDebug("Script loading rwafile from " + file);
		File f = new File(file);

		DataInputStream dis = null;
		buffer result = new buffer();
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			result.sampleRate = dis.readInt();
			result.channels = dis.readInt();

			// Subtracts the two header ints from the file's int count, so a 4008-byte file gives
			// 1000 samples. This counts every sample in the file, whatever the channel count.
			result.len = (int) (f.length() / 4 - 2);
			result.buffer = new float[result.len];
			for (int i = 0; i < result.len; i++) {
				int i24 = dis.readInt();
				result.buffer[i] = i24 / RAWSCALE;
			}
		} catch (Exception e) {
		    Logger.logSevere(e, "Couldn't init sample");
        } finally {
            if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
        }
		return result;
	}
    
    // --- resources

    protected resource dsp_getresource_resource(int resourceID)
    {
        Resource r = findResource(resourceID);
        resource ret = new resource();
        ret.id = r.getID();
        ret.name = r.getName();
        // The type is passed as its enum ordinal, and resolved holds the runtime version path.
        ret.type = r.getType().ordinal();
        ret.resolved = r.getRuntimeVersion();
        return ret;    
    }
    
    /**
     * One shared instance is returned on every failed audio load, so any change a caller makes to
     * it is seen by later failures.
     */
    buffer emptybuffer = new buffer();
    
    protected buffer dsp_getresource_audio(int resourceID) {
        Resource r = findResource(resourceID);
        try {
            return ResourceManager.getResourceAudio(r.getRuntimeVersion());
        } catch (Exception e) {
            Logger.log(e);
        }
        return emptybuffer;
    }

    buffer8 emptybuffer8 = new buffer8();
    
    /**
     * Copies the file's bytes into a buffer8 whose len matches the array length. An IOException
     * returns the shared emptybuffer8.
     */
    protected buffer8 dsp_getresource_raw(int resourceID)
    {
        Resource r = findResource(resourceID);
        byte b[];
        try {
            b = Util.loadFileBin(r.getRuntimeVersion());
            buffer8 b8=new buffer8();
            b8.buffer=b;
            b8.len=b.length;
            return b8;
        } catch (IOException e) {
            return emptybuffer8;
        } 
    }
    
    @Override
    public boolean isScripted()
    {
    	return true;
    }
    
	


    protected image dsp_getresource_image(int resourceID) {
        Resource r = findResource(resourceID);

        try {
            byte b[] = Util.loadFileBin(r.getRuntimeVersion());
            // ImageIO.read returns null for an unrecognised format, which gives an empty image.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
            if (img == null) return new image();
            image ret = new image();
            imageFromBuffered(ret, img, r.getRuntimeVersion());
            return ret;
        } catch (IOException e) {
            return new image();
        } 
    }

    /**
     * Fills data with packed ARGB ints in row-major order with a scan width of w, so pixel (x, y)
     * is at y*w + x.
     */
    private image imageFromBuffered(image ret, BufferedImage bi, String fileName) {
        ret.java_Image = bi;
        ret.w = bi.getWidth();
        ret.h = bi.getHeight();
        ret.data = bi.getRGB(0, 0, ret.w, ret.h, null, 0, ret.w);
        ret.fnameSource = fileName;
        return ret;
    }

    /**
     * Without a drawingObject this returns an image with w*h zeroed pixels and no java_Image.
     */
    protected image makeImage(gcontext g, int w, int h) {
        if( g.drawingObject!=null )
            return g.drawingObject.makeImage(g, w, h);
        
        image ret=new image();
        ret.w=w;
        ret.h=h;
        ret.data=new int[w*h];
        return ret;
    }

    protected void commitImage(gcontext g, image img) {
        if( g.drawingObject!=null )
            g.drawingObject.commitImage(g, img);
    }
    protected void drawRect(gcontext g, float x, float y, float w, float h, int bg) {
        if( g.drawingObject!=null )
            g.drawingObject.drawRect(g, x, y, w, h, bg);
    }
    protected void fillRect(gcontext g, float x, float y, float w, float h, int bg) {
        if( g.drawingObject!=null )
            g.drawingObject.fillRect(g, x, y, w, h, bg);
    }
    protected void drawRoundRect(gcontext g, float x, float y, float w, float h, float parameter, int col) {
        if( g.drawingObject!=null )
            g.drawingObject.drawRoundRect(g, x, y, w, h, parameter, col);
    }
    protected void fillRoundRect(gcontext g, float x, float y, float w, float h, float parameter, int col) {
        if( g.drawingObject!=null )
            g.drawingObject.fillRoundRect(g, x, y, w, h, parameter, col);
    }
    protected void drawLine(gcontext g, float x1, float y1, float x2, float y2, float strokewidth, int col) {
        if( g.drawingObject!=null )
            g.drawingObject.drawLine(g, x1, y1, x2, y2, strokewidth, col);
    }
    protected void drawText(gcontext g, float x, float y, String text, float fontheight, int col) {
        if( g.drawingObject!=null )
            g.drawingObject.drawText(g, x, y, text, fontheight, col);
    }
    /**
     * The fallback estimates 10 units per character, so "abc" measures 30.
     */
    protected int textWidth(gcontext g,String text, float fontheight, int col) {
        if( g.drawingObject!=null )
            return g.drawingObject.textWidth(g, text, fontheight, col);
        else
            return 10*text.length();
    }
    protected void drawImage(gcontext g, float x, float y, image img) {
        if( g.drawingObject!=null )
            g.drawingObject.drawImage(g, x, y, img);
    }

    protected void commit(gcontext g)
    {
        if( g.drawingObject!=null )
            g.drawingObject.commit(g);
    }

    /**
     * Splits a packed ARGB int into its channels: 0x80FF0000 gives r = 255, g = 0 and b = 0.
     */
    protected color makeColor(int c)
    {
        color ret=new color();
        // The unsigned shift keeps alpha in 0..255, so 0x80FF0000 gives a = 128.
        ret.a = (c & 0xFF000000) >>> 24;
        ret.r = (c & 0xFF0000) >> 16;
        ret.g = (c & 0xFF00) >> 8;
        ret.b = (c & 0xFF) ;
        return ret;
    }
    
    protected void gradientFillRoundRect(gcontext g, float x, float y, float w, float h, float parameter, float x1, float y1, int col1, float x2, float y2, int col2)
    {
    	// Unlike the other drawing helpers, this one also accepts a null g and then does nothing.
    	if( g!=null && g.drawingObject!=null ) {
	        g.drawingObject.gradientFillRoundRect(g, x, y, w, h, parameter, x1, y1, col1, x2, y2, col2);
    	}
    }
    
    protected color makeColorPalS(gcontext g, String pal, int i)
    {
        if( g.drawingObject!=null )
            return g.drawingObject.makeColorPalS(g, pal, i);
        else
            return makeColor(0);
    }

    protected color makeColorPal(gcontext g, int pal, int i)
    {
        if( g.drawingObject!=null )
            return g.drawingObject.makeColorPal(g, pal, i);
        else
            return makeColor(0);
    }

    protected int makeColorInt(gcontext g, color c)
    {
        return c.get();
    }
    
    protected int makeColorPalSInt(gcontext g, String pal, int i)
    {
        if( g.drawingObject!=null )
            return g.drawingObject.makeColorPalSInt(g, pal, i);
        else
            return 0;
    }

    protected int makeColorPalInt(gcontext g, int pal, int i)
    {
        if( g.drawingObject!=null )
            return g.drawingObject.makeColorPalInt(g, pal, i);
        else
            return 0;
    }




}
