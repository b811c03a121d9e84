/*
 * Enumerates Java Sound mixers and keeps those that can play or capture 16-bit 44.1 kHz stereo
 * signed little-endian PCM. For each one kept, it probes a grid of sample rates and bit depths. A
 * lazily created single instance holds name lists and name-keyed maps of Input and Output
 * wrappers. scan must run before the getters return anything, and each scan clears and rebuilds
 * them. Static helpers build the stereo format, convert buffer lengths from milliseconds to
 * samples and bytes, and snap a length to a fixed list of choices.
 */
package dsp.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class JavaSoundAudioIoHelper {

	/**
	 * Sample rates probed against each mixer, crossed with every bit depth below: 7 rates times 4
	 * depths gives 28 probes per Input or Output.
	 */
	static float sampleRates[] = {8000, 11025, 22050, 44100, 48000, 96000, 192000};
	static int bitsPerSample[] = {8, 16, 24, 32};
	/**
	 * Buffer lengths in milliseconds, in ascending order; fitBuffToList snaps to these and
	 * getAvailableBufferSizes copies them.
	 */
	static float buffSize[] = {20,30,40,50,75,100,150,200,250};

	List<String> inputNames;
	List<String> outputNames;
	HashMap<String, Input> inputs;
	HashMap<String, Output> outputs;

	static JavaSoundAudioIoHelper instance;

	public static JavaSoundAudioIoHelper getInstance(){
		if (instance == null){
			instance = new JavaSoundAudioIoHelper();
		}
		return instance;
	}

	/**
	 * False while scan rebuilds the lists and true once it finishes; isInitialised reports it.
	 */
	boolean scanned = false;
	private JavaSoundAudioIoHelper(){
		inputNames = new ArrayList<String>();
		outputNames = new ArrayList<String>();
		inputs = new HashMap<String, Input>();
		outputs = new HashMap<String, Output>();
	}

	public boolean isInitialised(){
		return scanned;
	}

	public void scan(Runnable onComplete){
		// The flag drops and every collection is emptied first, so a repeated scan replaces the
		// previous results rather than adding to them.
		scanned = false;
		inputNames.clear();
		outputNames.clear();
		inputs.clear();
		outputs.clear();
		for (Mixer.Info thisMixerInfo : javax.sound.sampled.AudioSystem.getMixerInfo()) {
			Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(thisMixerInfo);

			try {
				// If opening or either probe throws, the catch skips the rest of this mixer, so a
				// mixer can end up listed as an output but not as an input.
				mixer.open();

				{
					// Checking for compatible source data line
					DataLine.Info info = new DataLine.Info(SourceDataLine.class, makeAudioFormat(44100, 16));
					if (mixer.isLineSupported(info)) {
						Output output = new Output(mixer);
						// The map is keyed by mixer name, so two mixers sharing a name leave only
						// the later one in the map while both names stay in the list.
						outputs.put(output.getName(), output);
						outputNames.add(output.getName());
					}
				}

				{
					// Checking for compatible target data line
					DataLine.Info info = new DataLine.Info(TargetDataLine.class, makeAudioFormat(44100, 16));
					if (mixer.isLineSupported(info)) {
						Input input = new Input(mixer);
						inputs.put(input.getName(), input);
						inputNames.add(input.getName());
					}
				}
			} catch (Exception e){
				// nop
			}

			// Close runs whether or not probing failed, and close errors are ignored so one mixer
			// cannot stop the loop.
			if (mixer != null)
			{
				try {
					mixer.close();
				} catch (Exception e){

				}
			}
		}
		// onComplete runs synchronously on the calling thread, after the flag is set.
		scanned = true;
		if (onComplete != null){
			onComplete.run();
		}
	}

	/**
	 * Returns the live field rather than a copy, so a later scan clears the list callers already
	 * hold.
	 */
	public List<String> getInputNames(){
		return inputNames;
	}

	public List<String> getOutputNames(){
		return outputNames;
	}

	/**
	 * Returns null for a name not found by the last scan.
	 */
	public Input getInput(String name){
		return inputs.get(name);
	}

	public Output getOutput(String name){
		return outputs.get(name);
	}

	public List<Float> getAvailableBufferSizes(){
		List<Float> ret = new ArrayList<Float>();
		for (int i=0; i<buffSize.length; i++){
			ret.add(buffSize[i]);
		}
		return ret;
	}

	public static class JSFormat{
		public float sampleRate;
		public int bitsPerSample;
		public JSFormat(float sampleRate, int bitsPerSample){
			this.sampleRate = sampleRate;
			this.bitsPerSample = bitsPerSample;
		}

		public int getFrameSizeInBytes(int channels){
			// Integer division truncates, so 24 bits gives 3 bytes and 2 channels give 6 bytes per
			// frame.
			return channels * (bitsPerSample/8);
		}

		public boolean equals(Object anOther){
			if (anOther instanceof JSFormat){
				JSFormat jsOther = (JSFormat)anOther;
				return this.sampleRate == jsOther.sampleRate && this.bitsPerSample == jsOther.bitsPerSample;
			} else return false;
		}

		public int hashCode(){
			// Hashes the same two fields that equals compares; for example, 44100.0 and 16 become
			// the string "44100.016".
			return (""+this.sampleRate+this.bitsPerSample).hashCode();
		}
	}

	public abstract class XPut {
		Mixer mixer;
		/**
		 * Formats are stored in probe order, while the rate and depth lists keep each distinct
		 * value once, in first-seen order.
		 */
		List<JSFormat> supportedFormats = new ArrayList<JSFormat>();
		List<Float> supportedSampleRates = new ArrayList<Float>();
		List<Integer> supportedBitsPerSample = new ArrayList<Integer>();
		public XPut(Mixer mixer){
			this.mixer = mixer;
			for (int i=0; i<sampleRates.length; i++){
				for (int j=0; j<bitsPerSample.length; j++){
					JSFormat jsf = new JSFormat(sampleRates[i], bitsPerSample[j]);
					DataLine.Info info = getDataLineInfo(jsf);
					// getDataLineInfo is the subclass override, called during construction; both
					// overrides use only their argument.
					if (mixer.isLineSupported(info)) {
						supportedFormats.add(jsf);
						if (!supportedSampleRates.contains(jsf.sampleRate)){
							supportedSampleRates.add(jsf.sampleRate);
						}
						if (!supportedBitsPerSample.contains(jsf.bitsPerSample)){
							supportedBitsPerSample.add(jsf.bitsPerSample);
						}
					}
				}
			}
			
		}
		
		public String getName(){
			return mixer.getMixerInfo().getName();
		}
		
		public Mixer getMixer(){
			return mixer;
		}
		
		public List<JSFormat> getSupportedFormats(){
			return supportedFormats;
		}
		
		public List<Float> getSupportedSampleRates(){
			return supportedSampleRates;
		}
		
		public List<Integer> getSupportedBitsPerSample(){
			return supportedBitsPerSample;
		}
		
		public DataLine getDataLine(JSFormat fmt) throws LineUnavailableException{
			// Throws LineUnavailableException if the mixer cannot supply a line for this format.
			return (DataLine)mixer.getLine(getDataLineInfo(fmt));
		}
		
		public float getDefaultSampleRate(){
			return 44100;
		}
		
		public int getDefaultBitsPerSample(){
			return 16;
		}
		
		/**
		 * Sets the direction: Input asks for a TargetDataLine for capture, and Output asks for a
		 * SourceDataLine for playback.
		 */
		public abstract DataLine.Info getDataLineInfo(JSFormat fmt);
	}

	public class Input extends XPut {
		Input(Mixer mixer){
			super(mixer);
		}
		@Override
		public DataLine.Info getDataLineInfo(JSFormat jsf) {
			return new DataLine.Info(TargetDataLine.class, JavaSoundAudioIoHelper.makeAudioFormat(jsf));
		}

	}

	public class Output extends XPut {
		Output(Mixer mixer){
			super(mixer);
		}
		@Override
		public DataLine.Info getDataLineInfo(JSFormat jsf) {
			return new DataLine.Info(SourceDataLine.class, JavaSoundAudioIoHelper.makeAudioFormat(jsf));
		}
	}

	public static AudioFormat makeAudioFormat(float sampleRate, int bitsPerSample){
		// Always 2 channels with frame rate equal to sample rate; the frame size is 2 times the
		// bytes per sample, so 16 bits gives 4 bytes.
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate,
				bitsPerSample, 2, 2*(bitsPerSample/8), sampleRate, false);
	}
	
	public static AudioFormat makeAudioFormat(JSFormat jsf){
		return makeAudioFormat(jsf.sampleRate, jsf.bitsPerSample);
	}
	
	public static int convertBufferSizeFromMsToSamples(JSFormat f, float bufferSizeMs){
		// Truncates toward zero: 44100 Hz for 20 ms gives 882 samples, and 11025 Hz for 30 ms
		// gives 330.75, which becomes 330.
		return (int)(f.sampleRate * bufferSizeMs / 1000f);
	}
	public static int convertBufferSizeFromMsToBytes(JSFormat f, int channels, float bufferSizeMs){
		// Frame size times frame count, so 16-bit stereo at 44100 Hz for 20 ms gives 4 × 882 =
		// 3528 bytes.
		return f.getFrameSizeInBytes(channels) * convertBufferSizeFromMsToSamples(f, bufferSizeMs);
	}

	/**
	 * Scans the mixers, then prints each input and output name with its supported rates and
	 * depths.
	 */
	public static void main(String[] arg){
		JavaSoundAudioIoHelper h = JavaSoundAudioIoHelper.getInstance();
		h.scan(null);
		System.out.println("Inputs");
		for (String s : h.getInputNames()){
			System.out.println("  " + s);
			Input input = h.getInput(s);
			System.out.println("    sr: " + input.getSupportedSampleRates().toString());
			System.out.println("    bits: " + input.getSupportedBitsPerSample().toString());
		}
		System.out.println("Outputs");
		for (String s : h.getOutputNames()){
			System.out.println("  " + s);
			Output output = h.getOutput(s);
			System.out.println("    sr: " + output.getSupportedSampleRates().toString());
			System.out.println("    bits: " + output.getSupportedBitsPerSample().toString());

		}
	}
	
	public float fitBuffToList(float bufferSizeInMillis){
	    for (int i=0; i<buffSize.length; i++){
	        // Returns the first entry within 5 ms, so 72 gives 75. A value 5 or more from every
	        // entry, such as 10 or 25, falls back to the largest entry, 250.
	        if (Math.abs(bufferSizeInMillis - buffSize[i]) < 5){
	            return buffSize[i]; 
	        }
	    }
	    return buffSize[buffSize.length-1];
	}
}
