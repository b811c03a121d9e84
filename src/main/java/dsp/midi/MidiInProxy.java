package dsp.midi;

import dsp.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

/**
 * Proxy for an incoming MIDI port
 * 
 * You can attach the following MIDI receiving endpoints to the proxy:
 * 
 * monitor: See all MIDI messages regardless of status 
 * learn: See note, change and transport messages; while set, channel listeners get nothing
 * channel: Note, change and transport messages on a particular MIDI channel 
 * 
 * Timing clock messages are dropped by default.
 */
public class MidiInProxy implements MidiEventConsumer {

	private String device;
	
	HashMap<Integer,Set<MidiEventConsumer>> channelListeners=new HashMap<Integer,Set<MidiEventConsumer>>();

	Set<MidiEventConsumer> monitors=new HashSet<MidiEventConsumer>();

	MidiEventConsumer learnListener=null;
	
	private boolean autoOpenClose = true;
	
	boolean filterTimingClock = true;

	public MidiInProxy(String device){
		this.device=device;
	}
	
	/**
	 * Starts input on the device when the first endpoint is attached and stops it when none
	 * remain. Does nothing while autoOpenClose is false.
	 */
	private void autoOpenClose() {
		if (autoOpenClose) {
			boolean open = SimpleMidi.getInstance().isOpen(device);
			if (open) {
				if (monitors.isEmpty() && learnListener == null &&  !hasChannelListeners()) {
					SimpleMidi.getInstance().stop(device);
				}
			} else if (!(monitors.isEmpty() && learnListener == null &&  !hasChannelListeners())) {
				try {
					SimpleMidi.getInstance().startInput(device, this);
				} catch (MidiUnavailableException e) {
					Logger.logSevere(e);
				}
			}
		}
	}

	/**
	 * Are any of the HashSet of channel listeners non-empty?
	 * 
	 * @return true if any channel listner is non-empty, otherwise false
	 */
	public boolean hasChannelListeners() {
		// Removing a listener leaves its set in the map, so each set is checked for emptiness.
		if (channelListeners == null || channelListeners.isEmpty()) {
			return false;
		}
		for (Set<MidiEventConsumer> s : channelListeners.values()) {
			if (!s.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public void setLearnListener(MidiEventConsumer consumer){
		this.learnListener=consumer;
		autoOpenClose();
	}
	
	public void unsetLearnListener(){
		this.learnListener=null;
		autoOpenClose();
	}
	
	public void addMonitor(MidiEventConsumer consumer){
		monitors.add(consumer);
		autoOpenClose();
	}

	public void removeMonitor(MidiEventConsumer consumer){
		monitors.remove(consumer);
		autoOpenClose();
	}

	public void addChannelListener(int channel,MidiEventConsumer consumer){
		Set<MidiEventConsumer> listeners=channelListeners.get(channel);
		if(listeners==null){
			listeners=new HashSet<MidiEventConsumer>();
			channelListeners.put(channel, listeners);
		}
		listeners.add(consumer);
		autoOpenClose();
	}

	public void removeChannelListener(int channel,MidiEventConsumer consumer){
		Set<MidiEventConsumer> listeners=channelListeners.get(channel);
		if(listeners!=null) listeners.remove(consumer);
		autoOpenClose();
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		
		//do not process messages that are not short
		if( !(message instanceof ShortMessage)){
			// Non-short messages reach no endpoint, monitors included.
			return;
		}

		ShortMessage sm = (ShortMessage) message;
		//drop the timing clock
		if(filterTimingClock && sm.getStatus()==ShortMessage.TIMING_CLOCK){
			return;
		}
		
		//handle monitors
		for(MidiEventConsumer c:monitors){
			// A consumer must not add or remove monitors from inside send, because this set is
			// being iterated.
			c.send(message, timeStamp);
		}
		
		//handle channel message and learning
		if(MidiMessageHelper.isNoteMessage(sm) || MidiMessageHelper.isChangeMessage(sm) || MidiMessageHelper.isTransportMessage(sm)){
			//while learning, only the learner gets the message
			if(learnListener!=null){
				// The learn listener may change channel listeners and unset itself here; no
				// channel set is iterated on this path.
				learnListener.send(message, timeStamp);
			} else {
				//for channel mod send the whole message we are interested in
				int channel=sm.getChannel();
				// getChannel is the low nibble of the status byte, so transport messages map to a
				// channel too. For example, START 0xFA goes to channel 10.
				Set<MidiEventConsumer> listeners=channelListeners.get(channel);
				if(listeners!=null){
					for(MidiEventConsumer c:listeners){
						c.send(message, timeStamp);
					}
				}
			}
			
		}
		
		
	}

	@Override
	public void close() {
		// Stops the device even while endpoints are still attached.
		SimpleMidi.getInstance().stop(device);
	}

	/**
	 * Automatically open the MIDI device if necessary, or close the device if possible.
	 * 
	 * @return
	 */
	public boolean isAutoOpenClose() {
		return autoOpenClose;
	}

	/**
	 * Set whether the device automatically opens to and closes when needed, or if it just stays open or shut.
	 * 
	 * @param autoOpenClose
	 */
	public void setAutoOpenClose(boolean autoOpenClose) {
		// Takes effect at the next attach or detach. The device is not opened or closed here.
		this.autoOpenClose = autoOpenClose;
	}

	/**
	 * Whether to drop the MIDI timing clock message.
	 * 
	 * @return
	 */
	public boolean isFilterTimingClock() {
		return filterTimingClock;
	}

	/**
	 * Set whether to drop the timing clock message.
	 * 
	 * @param filterTimingClock
	 */
	public void setFilterTimingClock(boolean filterTimingClock) {
		this.filterTimingClock = filterTimingClock;
	}

	/**
	 * Get device string for device.
	 * @return
	 */
	public String getDevice() {
		return device;
	}


	
	

}//MidiInProxy
