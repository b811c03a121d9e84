/*
 * Classifies short MIDI messages into note, change and transport groups, builds channel messages
 * from a channel, octave and Note, and converts between note numbers, octaves and frequencies. The
 * input proxy and learn code use the classifiers to route messages. isNoteMessage and
 * isChangeMessage compare the command with the channel bits removed, while isTransportMessage
 * compares the full status byte. The debug toString names a message by looking up its status in
 * two parallel arrays, and float values are unpacked through MidiDataType before printing.
 */
package dsp.midi;

import dsp.Note;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * Helper to convert back and forth between class represntations for a Midi
 * Message and representations that are more management and not related to the
 * Java API specifically. Convencience methods that avoid some pain and allow
 * you to write code at a higher level.
 * 
 */
public class MidiMessageHelper {


	/**
	 * Parallel to supportedStatusMessageNames: index i in one matches index i in the other, so the
	 * two arrays must be edited together.
	 */
	public static int[] supportedStatusMessages={
		ShortMessage.NOTE_ON,  //144
		ShortMessage.NOTE_OFF,  //128
		ShortMessage.PITCH_BEND,//224
		ShortMessage.CHANNEL_PRESSURE,//208
		ShortMessage.POLY_PRESSURE, //160
		ShortMessage.PROGRAM_CHANGE, //192
		ShortMessage.CONTROL_CHANGE, //176
		ShortMessage.START, //250
		ShortMessage.STOP, //252
		ShortMessage.SONG_POSITION_POINTER//242
			
	};
	
	public static String[] supportedStatusMessageNames={
		"ShortMessage.NOTE_ON",  //144
		"ShortMessage.NOTE_OFF",  //128
		"ShortMessage.PITCH_BEND",//224
		"ShortMessage.CHANNEL_PRESSURE",//208
		"ShortMessage.POLY_PRESSURE", //160
		"ShortMessage.PROGRAM_CHANGE", //192
		"ShortMessage.CONTROL_CHANGE", //176
		"ShortMessage.START", //250
		"ShortMessage.STOP", //252
		"ShortMessage.SONG_POSITION_POINTER"//242
			
	};
	
	/**
	 * Pitch bend and both pressure messages count as note messages here.
	 */
	public static boolean isNoteMessage(MidiMessage m){
		if (m instanceof ShortMessage) { 
		    ShortMessage sm = (ShortMessage) m;
		    int status=sm.getCommand(); // the status without its channel
		    switch (status) {
			case ShortMessage.NOTE_ON:
			case ShortMessage.NOTE_OFF:
			case ShortMessage.PITCH_BEND:
			case ShortMessage.CHANNEL_PRESSURE:
			case ShortMessage.POLY_PRESSURE:
				return true;
			default: return false;
			}
		}//if
		return false;
		
	}

	public static boolean isChangeMessage(MidiMessage m){
		if (m instanceof ShortMessage) { 
		    ShortMessage sm = (ShortMessage) m;
		    int status=sm.getCommand();
		    switch (status) {
			case ShortMessage.PROGRAM_CHANGE:
			case ShortMessage.CONTROL_CHANGE:
				return true;
			default: return false;
			}
		}//if
		return false;
	}
	
	
	/**
	 * Uses getStatus rather than getCommand, because START, STOP and SONG_POSITION_POINTER are
	 * system messages whose low four bits are not a channel, and getCommand would mask them off.
	 */
	public static boolean isTransportMessage(MidiMessage m){
		if (m instanceof ShortMessage) { 
		    ShortMessage sm = (ShortMessage) m;
		    int status=sm.getStatus();
		    switch (status) {
		    
		    case ShortMessage.START:
			case ShortMessage.STOP:
			case ShortMessage.SONG_POSITION_POINTER:
				return true;
			default: return false;
			}
		}//if
		return false;
	}
	
	/**
	 * The status is NOTE_ON ORed with the low 4 bits of channel. Note and velocity are masked to 7
	 * bits, so out-of-range values wrap; for example, a velocity byte of -1 becomes 127.
	 */
	public static ShortMessage noteOn(byte channel, int octave, Note note, byte velocity) throws InvalidMidiDataException {
		int msg=ShortMessage.NOTE_ON | (0xF&channel);
		int midiNote=0x7f&toMidiNode(octave, note);
		int midiVelocity=0x7f&velocity;
		return new ShortMessage(msg,midiNote,midiVelocity);
	}
	
	
public static ShortMessage noteOff(byte channel, int octave, Note note, byte velocity) throws InvalidMidiDataException {
	int msg=ShortMessage.NOTE_OFF | (0xF&channel);
	int midiNote=0x7f&toMidiNode(octave, note);
	int midiVelocity=0x7f&velocity;
	return new ShortMessage(msg,midiNote,midiVelocity);
	}

public static ShortMessage afterTouchPoly(byte channel, int octave, Note note, byte velocity) throws InvalidMidiDataException {
	int msg=ShortMessage.POLY_PRESSURE | (0xF&channel);
	int midiNote=0x7f&toMidiNode(octave, note);
	int midiVelocity=0x7f&velocity;
	return new ShortMessage(msg,midiNote,midiVelocity);
}

/**
 * Channel pressure has one data byte, so the second is passed as 0.
 */
public static ShortMessage afterTouchChannel(byte channel, byte velocity) throws InvalidMidiDataException {
	int msg=ShortMessage.CHANNEL_PRESSURE | (0xF&channel);
	int midiVelocity=0x7f&velocity;
	return new ShortMessage(msg,midiVelocity, 0);
}




public static ShortMessage controlChange(byte channel, int controller, int value) throws InvalidMidiDataException {
	int msg=ShortMessage.CONTROL_CHANGE | (0xF&channel);
	int b1=0x7f&controller;
	int b2=0x7f&value;
	return new ShortMessage(msg,b1,b2);
}

/**
 * Builds a pitch bend message.
 * 
 * The 14 bit value is split into two 7 bit data bytes, the low 7 bits first
 * and the high 7 bits second.
 * 
 * @param channel
 * @param fourteenBitInt
 * @return
 * @throws InvalidMidiDataException
 */
public static ShortMessage pitchBend(byte channel, int fourteenBitInt) throws InvalidMidiDataException {
	int msg=ShortMessage.PITCH_BEND | (0xF&channel);
	// Shift binds tighter than &, so shifting happens before masking. Example: 8192 gives b1 =
	// 8192 & 127 = 0 and b2 = (8192 >> 7) & 127 = 64.
	int b1=0x7f&fourteenBitInt;
	int b2=0x7f&fourteenBitInt>>7;
	return new ShortMessage(msg,b1,b2);
	
}

//////////////////////////////Utilities/////////////////////////////////////////

	public static int toMidiNode(int octave, Note note) {
		 // Octave 0 starts at note 12; for example, octave 4 with ordinal 0 gives 12 + 48 + 0 =
		 // 60. octaveFromMidiNote and noteFromMidiNote invert this.
		 return 12+12*octave+note.ordinal();
	 }

	public static float frequencyFromMidiNote(int midinote) {
		// Equal temperament with note 69 at 440 Hz: note 81 gives 440 * 2^(12/12) = 880.
		return (float) (440 * Math.pow(2, (midinote - 69.0) / 12.0));
	}
	/**
	 * pitchbendOffset is in semitones and may be fractional; an offset of 12 doubles the
	 * frequency.
	 */
	public static float frequencyFromMidiNote(int midinote,float pitchbendOffset) {
		return (float) (440 * Math.pow(2, (midinote - 69.0 + pitchbendOffset) / 12.0));
	}

	public static Note noteFromMidiNote(int midiNote) {
		// % keeps the dividend's sign, so this expects a non-negative note; 60 gives ordinal 0.
		int ordinal=midiNote%12;
		return Note.fromInt(ordinal);
	}

	public static int octaveFromMidiNote(int midiNote) {
		// floorDiv rounds toward negative infinity, so notes 0 to 11 give octave -1, consistent
		// with toMidiNode's offset of 12; note 60 gives 4.
		return Math.floorDiv(midiNote-12, 12);
	}
	
//////////////////////////////Debug/////////////////////////////////////////
	public static String toString(MidiMessage message){
		if(message==null){
			return "MIDI: null message";
		}
		StringBuilder sb=new StringBuilder();
		if (message instanceof ShortMessage) { 
			ShortMessage sm=(ShortMessage) message;
			// The full status byte, channel included, is compared with the table, so a channel
			// message matches its name only on channel 0; any other status is printed in hex.
			int status=sm.getStatus();
			boolean found=false;
			for (int i = 0; i < supportedStatusMessages.length; i++) {
				if(status==supportedStatusMessages[i]){
					sb.append(supportedStatusMessageNames[i]);
					found=true;
					break;
				}
			}
			if(!found){
				sb.append("ShortMessage.0x");
				sb.append(Integer.toHexString(status));
			}
			sb.append(", ch=");
			sb.append(sm.getChannel());
			sb.append(", b1=");
			sb.append(Integer.toString(sm.getData1()));
			sb.append(", b2=");
			sb.append(Integer.toString(sm.getData2()));
		}
		
		// A message that is not a ShortMessage gives an empty string.
		return sb.toString();
	}

	public static String toString(float value) {
		// Zero is what MidiDataType packs for a non-short message, so it is printed directly
		// instead of being decoded.
		if(value==0){
			return "0";
		}
		return toString(makeMessageFromFloat(value));
	}

	/**
	 * Reinterprets the int bits as a float with no numeric conversion, matching MidiDataType's
	 * packing.
	 */
	public static final float makeRawFloat(int v) {
		return Float.intBitsToFloat(v);
	}

	public static final int makeRawInt(float v) {
		return Float.floatToRawIntBits(v);
	}
	

	/**
	 * Uses a new MidiDataType on each call. Status, data1 and data2 end up in the top three bytes
	 * of the float's bits.
	 */
	public static final float makeFloatFromMessage(MidiMessage m) {
		return new MidiDataType().convert(m);

	}

	public static final MidiMessage makeMessageFromFloat(float f) {
		return new MidiDataType().convert(f);
	}



}
