/*
 * Binds MIDI control-change controllers to MidiControllable targets by learning. midiLearn
 * installs one MidiLearn listener per input proxy. The first control change any of them sees is
 * stored on the target and turned into a MidiControlBinding, which is registered as a channel
 * listener; stopLearn then clears the learn listeners on every proxy. The static bindings set
 * records the active bindings so that unbind can detach them by device or by target. Each binding
 * filters its messages for its own channel and controller and forwards the data value to the
 * target.
 */
package dsp.midi;

import dsp.graph.ControlPort;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

/**
 * Learns MIDI control change bindings for controllable ports.
 */
public class MidiLearn implements MidiEventConsumer {


	
	/**
	 * Shared by all learners. Entries are added in bind and removed in the unbind methods.
	 */
	static Set<MidiControlBinding> bindings=new HashSet<MidiControlBinding>();

	//state
	MidiControllable port;
	
	/**
	 * Device of the proxy this learner is attached to; it is copied into the binding the learner
	 * creates.
	 */
	String device;
	
	/**
	 * Starts learning a controller binding for the given port.
	 * 
	 * @param port
	 * @param activeOnly listen only on already existing input proxies
	 */
	public static void midiLearn(MidiControllable port,boolean activeOnly){
		//first make sure there are no ghost bindings remaining
		unbind(port);

		// activeOnly limits learning to proxies that already exist. Otherwise a proxy is fetched
		// for every input device, and setting a learn listener can open the device through the
		// proxy's auto open/close.
		if(activeOnly){
			Collection<MidiInProxy> proxies = SimpleMidi.getInstance().getInputProxies();
			for(MidiInProxy p:proxies){
				MidiLearn learnListener=new MidiLearn(p.getDevice(),port);
				p.setLearnListener(learnListener);
			}
		}else{
			Set<String> devs=SimpleMidi.getInstance().getInputDevices();
			for(String d:devs){
				MidiLearn learnListener=new MidiLearn(d,port);
				try {
					MidiInProxy p=SimpleMidi.getInstance().getInputProxy(d);
					p.setLearnListener(learnListener);
				} catch (MidiUnavailableException e) {
					// A device whose proxy can't be obtained is skipped, and the loop continues
					// with the others.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clears the learners on every existing proxy, so a learn started on several devices ends on
	 * all of them at once; proxies left with no listeners may close.
	 */
	public static void stopLearn() {
		Collection<MidiInProxy> proxies = SimpleMidi.getInstance().getInputProxies();
		for(MidiInProxy p:proxies){
			p.unsetLearnListener();
		}
	}

	public static void bind(String device, int channel, int controller, MidiControllable port) throws MidiUnavailableException{
		MidiInProxy prox=SimpleMidi.getInstance().getInputProxy(device);
		MidiControlBinding binding=new MidiControlBinding(port, device, channel, controller);
		// The binding is registered under the learned channel, so the proxy passes it only that
		// channel's note, change and transport messages.
		prox.addChannelListener(channel,binding);
		bindings.add(binding);
	}
	
	public static void unbind(String device){
		// Matches are collected first and removed afterwards, because removing from a HashSet
		// while iterating it throws ConcurrentModificationException. If the proxy can't be
		// fetched, the binding stays in the set.
		Set<MidiControlBinding> toremove = new HashSet<MidiControlBinding>();
		for(MidiControlBinding binding:bindings){
			if(device.equals(binding.device)){
				MidiInProxy prox;
				try {
					prox=SimpleMidi.getInstance().getInputProxy(device);
				} catch (MidiUnavailableException e) {
					e.printStackTrace();
					continue;
				}

				prox.removeChannelListener(binding.channel, binding);
				toremove.add(binding);
			}
		}
		for(MidiControlBinding binding:toremove){
			bindings.remove(binding);
		}
	}
	
	
	public static void unbind(MidiControllable port){
		Set<MidiControlBinding> toremove = new HashSet<MidiControlBinding>();
		for(MidiControlBinding binding:bindings){
			// Matches by identity. midiLearn calls this first, so a new learn replaces the
			// target's earlier bindings.
			if(binding.port==port){
				try {
					SimpleMidi.getInstance().getInputProxy(binding.device).removeChannelListener(binding.channel, binding);
				} catch (MidiUnavailableException e) {
					e.printStackTrace();
				}
				toremove.add(binding);
			}
		}
		for(MidiControlBinding binding:toremove){
			bindings.remove(binding);
		}
		// Runs even when no binding matched.
		port.clearMidiControllerSettings();
	}
	
	/////////////////////////////////////Constructor////////////////////////////
	private MidiLearn(String device, MidiControllable port) {
		this.port=port;
		this.device=device;
	}
	
	/////////////////////////////////////Learn//////////////////////////////////
	@Override
	public void send(MidiMessage message, long timeStamp) {
		// isChangeMessage also accepts program change, so the command is checked again; only a
		// control change ends learning.
		if(MidiMessageHelper.isChangeMessage(message)){
			ShortMessage sm=(ShortMessage) message;
			int status=sm.getCommand();
			if(status==ShortMessage.CONTROL_CHANGE){
				int channel = sm.getChannel();
				int controller = sm.getData1();
				// Settings are stored before binding. If bind fails, they stay stored and learning
				// still stops.
				port.storeMidiControllerSettings(device,channel,controller);
				
				try {
					//register a binding for the learned controller
					bind(device,channel,controller, port);
				} catch (MidiUnavailableException e) {
					e.printStackTrace();
				}
				//stop the whole system from learning
				stopLearn();
				
			}
			
		}
		
	}
	//implements receiver
	@Override
	public void close() {}
	
	
	
	//////////////////Process the learning Control Bindings///////////////////
	
	static class MidiControlBinding implements MidiEventConsumer {
		/**
		 * Channel and controller are the match keys; device is kept for unbind(String).
		 */
		MidiControllable port;
		String device;
		int channel;
		int controller;
		
		public MidiControlBinding(MidiControllable port,
				String device, int channel, int controller) {
			this.port=port;
			this.device=device;
			this.channel=channel;
			this.controller=controller;
		}

		@Override
		public void send(MidiMessage message, long timeStamp) {
			if(MidiMessageHelper.isChangeMessage(message)){
				ShortMessage sm=(ShortMessage) message;
				int status=sm.getCommand();
				if(status==ShortMessage.CONTROL_CHANGE){
					int channel = sm.getChannel();
					int controller = sm.getData1();
					// Other controllers on the same channel still reach this binding and are
					// dropped here. data2 is the 7-bit value, 0 to 127.
					if(channel==this.channel && controller==this.controller){
						port.midiValueChanged(sm.getData2());
					}
				}
				
			}
			
		}

		//implements receiver
		@Override
		public void close() {}
		
	}

	/**
	 * Removes the port's bindings and clears its stored settings.
	 */
	public static void midiForget(ControlPort port) {
		unbind(port);
	}


}//MidiLearn
