/*
 * Stand-in for MIDI hardware, which these machines do not have. It offers one MIDI interface with
 * a thru cable as two devices: "Loopback" with receivers (its output) and "Loopback" with
 * transmitters (its input). What is sent to a receiver of the output device is passed on to the
 * receiver set on each open transmitter of the input device, while the input device is open.
 */
package standin.midi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class LoopbackMidiProvider extends MidiDeviceProvider {
	static final Device OUTPUT = new Device(new Info("output"), true);
	static final Device INPUT = new Device(new Info("input"), false);

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { OUTPUT.info, INPUT.info };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info == OUTPUT.info)
			return OUTPUT;
		if (info == INPUT.info)
			return INPUT;
		throw new IllegalArgumentException("Not a loopback device: " + info);
	}

	static class Info extends MidiDevice.Info {
		Info(String side) {
			super("Loopback", "stand-in", "MIDI interface " + side + " looped back to its input", "1.0");
		}
	}

	static class Device implements MidiDevice {
		final Info info;
		final boolean output;
		volatile boolean open;
		final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();
		final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();

		Device(Info info, boolean output) {
			this.info = info;
			this.output = output;
		}

		public Info getDeviceInfo() {
			return info;
		}

		public void open() {
			open = true;
		}

		/**
		 * Closing leaves this device's receivers and transmitters open and still passing messages,
		 * unlike MidiDevice, whose close also closes every receiver and transmitter from the
		 * device.
		 */
		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return output ? -1 : 0;
		}

		public int getMaxTransmitters() {
			return output ? 0 : -1;
		}

		public Receiver getReceiver() throws MidiUnavailableException {
			if (!output)
				throw new MidiUnavailableException("The loopback input has no receivers");
			Receiver r = new Receiver() {
				public void send(MidiMessage message, long timeStamp) {
					if (!INPUT.open)
						return;
					for (Transmitter t : INPUT.transmitters) {
						Receiver to = t.getReceiver();
						if (to != null)
							to.send(message, timeStamp);
					}
				}

				public void close() {
					receivers.remove(this);
				}
			};
			receivers.add(r);
			return r;
		}

		public List<Receiver> getReceivers() {
			return new ArrayList<Receiver>(receivers);
		}

		public Transmitter getTransmitter() throws MidiUnavailableException {
			if (output)
				throw new MidiUnavailableException("The loopback output has no transmitters");
			Transmitter t = new Transmitter() {
				Receiver receiver;

				public void setReceiver(Receiver receiver) {
					this.receiver = receiver;
				}

				public Receiver getReceiver() {
					return receiver;
				}

				public void close() {
					transmitters.remove(this);
				}
			};
			transmitters.add(t);
			return t;
		}

		public List<Transmitter> getTransmitters() {
			return new ArrayList<Transmitter>(transmitters);
		}
	}
}
