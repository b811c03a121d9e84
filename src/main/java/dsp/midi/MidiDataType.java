package dsp.midi;

import dsp.graph.PortDataType;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * Data is stored on a 32 bit int with the following bitpattern.
 * 
 * Midi messages in Java have 3 parts:
 * -status byte
 * -data byte_1
 * -data byte_2
 * 
 * Only Note messages commonly use all three bytes, other messages
 * use less or no data.
 * 
 * In binary, these data bytes look like this:
 * 
 * status byte:    1SSSCCCC
 * data byte_1:    0AAAAAAA
 * data byte_2:    0BBBBBBB
 * 
 *     where:
 * S - status bits 
 * C - channel bits 
 * A - data_1 bits 
 * B - data_2 bits 
 * 
 * Here is how things are mapped onto the single 4 byte integer:
 * 
 * bits		4        	3        	 2       	 1    
 * 		0000 0000 0000 0000 0000 0000 0000 0000
 *      SSSSCCCCAAAAAAAABBBBBBBB00000000 = storage integer that data type will return
 *      
 * So after storage the data is no long in MIDI format, but in "Float" format.   
 * 
 */
public class MidiDataType extends PortDataType<MidiMessage> {
	
	public final static String TYPE_NAME="MIDI";

	public MidiDataType() {
		super(TYPE_NAME);
		
	}

	@Override
	public ShortMessage convert(float value){
		//0000 0000 0000 0000 0000 0000 0000 0000
		//1234 5678 9111 1111 2222 2222 3333 3333
		//SSSSCCCC AAAA AAAA BBBB BBBB 00000000
		int rawbits=Float.floatToRawIntBits(value);
		//shift status bits to the right 24 bits and mask the sign which used 1 bit
		int status =0xFF&(rawbits>>24);
		int data1 = 0xFF&(rawbits>>16);
		int data2 = 0xFF&(rawbits>>8);
		// An all-zero value, the encoding of a non-short message, has status 0, which ShortMessage
		// refuses.
		try {
			return new ShortMessage(status, data1, data2);
		} catch (InvalidMidiDataException e) {
			throw new RuntimeException("Invalid midi message raw="+Integer.toHexString(rawbits),e);
		}
	}
	
	/**
	 * The float only carries 32 bits. The status byte lands in the sign bit, so every short
	 * message encodes as a negative float; anything else encodes as 0.
	 */
	@Override
	public float convert(MidiMessage value){
		//0000 0000 0000 0000 0000 0000 0000
		//SSSSCCCC AAAA AAAA BBBB BBBB
		//empty message
		int rawbits=0;
		//message 
		if(value instanceof ShortMessage){
			ShortMessage m = (ShortMessage) value;
			//1111 1111 0000 0000 0000 0000 0000 0000
			rawbits=rawbits|(~0xffffff&(m.getStatus()<<24));
			//0000 0000 1111 1111 0000 0000 0000 0000
			rawbits=rawbits|(0xff0000&(m.getData1()<<16));
			rawbits=rawbits|(0xff00&(m.getData2()<<8));
			
		}
		
		return Float.intBitsToFloat(rawbits);
		
	}

	
}
