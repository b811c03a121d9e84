/*
 * Static helpers that read resources through a resource context and move audio between source
 * files and a compact raw sample format. Audio sources are decoded through Java Sound into
 * interleaved float samples and written out by writeResourceTarget. readResourceTarget loads them
 * back from a file or from a class's bundled resource, so the two must agree on the header and
 * scaling. A lazily created shared context serves callers that hold no context of their own.
 */
package dsp.res;

import dsp.lib.LibraryBase;
import dsp.runtime.buffer;
import dsp.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ResourceManager {

	public static InputStream getResourceStream(ResourceContext context, Resource resource)
			throws ResourceException, IOException {
		// The location is resolved for the context's current stage; for a String resource the
		// resolved value is the text itself, encoded here with the platform's default charset.
		String resolved = context.resolve(context.currentStage(), resource);
		switch (resource.type) {
		case String:
			return new ByteArrayInputStream(resolved.getBytes());
		case Audio:
		case RawFile:
		default:
			return new BufferedInputStream(new FileInputStream(resolved));
		}
	}

	public static byte[] getResourceBytes(ResourceContext context, Resource resource)
			throws ResourceException, IOException {
		try (DataInputStream dis = new DataInputStream(getResourceStream(context, resource))) {
			return dis.readAllBytes();
		}
	}

	public static String getResourceString(ResourceContext context, Resource resource) throws ResourceException {
		switch (resource.type) {
		case String:
			return context.resolve(context.currentStage(), resource);
		case Audio:
		case RawFile:
		default:
			throw new ResourceException("Not a string resource");
		}
	}
	
	/**
	 * Text reports its character count, so "hello" gives 5. Other types read the source file at
	 * the Design stage and the runtime file otherwise; a missing path gives 0, and so does a
	 * missing file through File.length.
	 */
	public static int getResourceSize(ResourceContext.ExecutionStage stage,Resource resource) throws ResourceException {
		switch (resource.type) {
		case String:
			if (resource.getDesignLocation()==null)
				return 0;
			return resource.getDesignLocation().length();
		case Audio:
		case RawFile:
		default:
			if (stage==ResourceContext.ExecutionStage.Design)  {
				if (resource.getDesignLocation()==null)
					return 0;					
				return (int) new File(resource.getDesignLocation()).length();
			} else {
				if (resource.getRuntimeVersion()==null)
					return 0;					
				return (int) new File(resource.getRuntimeVersion()).length();
			}
		}
	}


	public static buffer getResourceAudio(ResourceContext context, Resource resource)
			throws ResourceException, IOException,Exception {
		return getResourceAudio(context.resolve(context.currentStage(), resource));
	}
	
	public static buffer getResourceAudio(String resolved)
			throws ResourceException, IOException,Exception {
		// "class:<classname>:<resource path>" is loaded through the class's loader
		if (resolved.startsWith("class:")) {
			// A value must split into exactly class name and path, so a path that itself contains
			// ':' is rejected.
			String[] parts=resolved.split(":");
			if (parts.length!=3) throw new IOException("Not a valid resource string");

	        ClassLoader classLoader=LibraryBase.findClassLoaderForClassname(parts[1]);
	        if (classLoader!=null) {
	           Class<?> clazz=classLoader.loadClass(parts[1]);	           
           return readResourceTarget(clazz.getResourceAsStream(parts[2]));
	        } else throw new Exception("Class and resource not found for "+resolved);
			
		}
			
		return readResourceTarget(new FileInputStream(resolved));
	}
	
	public static void writeResourceTarget(buffer b,File targetFile) throws IOException
	{
		Logger.logDebug("Writing rawfile to : "+targetFile);
		DataOutputStream fos=null;
		try {
			// Parent folders are created, so the runtime target folder need not exist beforehand.
			targetFile.getParentFile().mkdirs();
			fos=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
			// DataOutputStream writes big-endian ints: sample rate, channel count and sample count
			// form a 12-byte header, and len counts interleaved samples across all channels.
			fos.writeInt(b.sampleRate);
			fos.writeInt(b.channels);
			// After scaling, 0.5 becomes 8388608; values at or beyond ±128 exceed the int range
			// and saturate under Java's float-to-int conversion.
			fos.writeInt(b.len);
			// samples are stored as fixed point scaled by 2^24
			for (int cnt=0;cnt<b.len;cnt++)
				fos.writeInt((int)(b.buffer[cnt]*0x01000000));
			fos.flush();
		} finally {
			if (fos!=null) try {fos.close();} catch (Exception e) {}
		}		
	}
	

	public static buffer readResourceTarget(InputStream input) throws IOException
	{
		buffer b=new buffer();
		DataInputStream dis=null;
		try {
			// Reads the layout from writeResourceTarget and divides by 2^24 to undo the scaling. A
			// stream shorter than the header's count ends in EOFException, and the given stream is
			// closed on return.
			dis=new DataInputStream(new BufferedInputStream(input));
			b.sampleRate=dis.readInt();
			b.channels=dis.readInt();
			b.len=dis.readInt();
			b.buffer=new float[b.len];
			for (int cnt=0;cnt<b.len;cnt++)
				b.buffer[cnt]=(dis.readInt())/((float)0x01000000);
		} finally {
			if (dis!=null) try {dis.close();} catch (Exception e) {}
		}
		 return b;
	}

	public static buffer readResourceSourceAudio(String filename,double targetSampleRate) {
		Logger.logDebug("Loading orifile from : "+filename);
		File file = new File(filename);
		buffer result = new buffer();
		AudioInputStream audioInputStream = null;
		AudioInputStream floatStream = null;

		 try {
			 audioInputStream = AudioSystem.getAudioInputStream(file);
			 AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_FLOAT;
			 
			 // A rate below 1 means keep the source file's sample rate.
			 if (targetSampleRate<1)
				 targetSampleRate=audioInputStream.getFormat().getSampleRate();
			 
			 // The target is 32-bit little-endian float PCM with two channels, so each frame is 8
			 // bytes and the frame rate equals the sample rate.
			 AudioFormat targetFormat = new AudioFormat(targetEncoding, (int)targetSampleRate, 32, 2, 2 * 4, (int)targetSampleRate, false);
			 floatStream = AudioSystem.getAudioInputStream(targetFormat, audioInputStream);
			 result.channels = floatStream.getFormat().getChannels();
			 // The whole stream is read at once and the samples stay interleaved, so one second of
			 // 44100 Hz stereo gives len 88200.
			 byte b[] = floatStream.readAllBytes();
			 FloatBuffer l = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
			 result.buffer = new float[l.remaining()];
			 l.get(result.buffer);
			 result.len = result.buffer.length;
			 result.sampleRate = (int)targetSampleRate;
		 }
		 catch (Exception e) {
			// Any failure is printed and rethrown unchecked, so callers never get a partial
			// buffer.
			e.printStackTrace();
			throw new RuntimeException("Failed to read file " + filename + ". Error was " + e.getMessage());			
		} finally {
			if (audioInputStream!=null) try {audioInputStream.close();} catch (Exception e) {};
			if (floatStream!=null) try {floatStream.close();} catch (Exception e) {};
		}
		return result;
	}
	
	
	static ResourceContextBase mainContext;
	
	/**
	 * A lazily created singleton context
	 */
	 
	public static ResourceContextBase getContext() {
		// Created on the first call and reused after, so all callers share one set of targets and
		// stage settings.
		if (mainContext==null) 
			mainContext=new ResourceContextBase();
		return mainContext;		
	}

}
