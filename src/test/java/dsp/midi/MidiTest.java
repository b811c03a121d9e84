/*
 * Exercises SimpleMidi against a loopback pair named "Loopback [In]" and "Loopback [Out]", which
 * must exist on the machine. Messages queued for the output come back through the input proxy,
 * where a channel listener and a monitor collect their status bytes. An AmpCell gain control is
 * then MIDI-learned from a control change. The binding is checked as an attribute, including after
 * an XML save and load. A ShortMessage is round-tripped through MidiDataType, and the errors for
 * an absent device are checked.
 */
package dsp.midi;

import static org.junit.jupiter.api.Assertions.*;

import dsp.Await;
import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.XmlGraphCodec;
import dsp.graph.components.AmpCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiTest {
	static final String IN = "Loopback [In]", OUT = "Loopback [Out]";

	/**
	 * Keeps only the status byte of each message, so the cast requires every message delivered
	 * here to be a ShortMessage.
	 */
	static class Collector extends CopyOnWriteArrayList<Integer> implements MidiEventConsumer {
		public void send(MidiMessage message, long timeStamp) {
			add(((ShortMessage) message).getStatus());
		}

		public void close() {
		}
	}

	@Test
	void routesLearnsAndBinds() throws Exception {
		SimpleMidi midi = SimpleMidi.getInstance();
		assertTrue(midi.getInputDevices().contains(IN));
		assertTrue(midi.getOutputDevices().contains(OUT));

		BlockingQueue<MidiMessage> toSend = new LinkedBlockingQueue<>();
		// The output blocks on the queue for each message, so messages leave in the order they are
		// added; an interruption surfaces as a RuntimeException.
		midi.startOutput(OUT, () -> {
			try {
				return toSend.take();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		MidiInProxy proxy = midi.getInputProxy(IN);
		Collector channel1 = new Collector();
		Collector monitor = new Collector();
		proxy.addChannelListener(1, channel1);
		proxy.addMonitor(monitor);
		// Sends a control change on channel 2, a timing clock, then a note-on on channel 1. The
		// monitor must record the first and last but not the clock, and the channel-1 listener
		// only the note.
		toSend.add(MidiMessageHelper.controlChange((byte) 2, 1, 1));
		toSend.add(new ShortMessage(ShortMessage.TIMING_CLOCK));
		toSend.add(new ShortMessage(ShortMessage.NOTE_ON, 1, 60, 100));
		// Waits only for the last message queued; the monitor assertion relies on the earlier ones
		// having arrived before it.
		Await.until(() -> channel1.size() == 1, 5000);
		assertEquals(List.of(ShortMessage.CONTROL_CHANGE | 2, ShortMessage.NOTE_ON | 1), monitor);
		assertEquals(List.of(ShortMessage.NOTE_ON | 1), channel1);

		AmpCell amp = new AmpCell("amp");
		ControlPort gain = (ControlPort) amp.getPort("gain");
		// Arms learning on gain, so the next control change (channel 3, controller 7) becomes the
		// binding, stored as device,channel,controller: "Loopback [In],3,7".
		MidiLearn.midiLearn(gain, false);
		toSend.add(MidiMessageHelper.controlChange((byte) 3, 7, 64));
		Await.until(() -> amp.getAttribute("midi-bind-gain") != null, 5000);
		assertEquals(IN + ",3,7", amp.getAttribute("midi-bind-gain"));
		// Value 127 on the bound controller must drive gain to 2; the reloaded port is later
		// driven to 0 by value 0.
		toSend.add(MidiMessageHelper.controlChange((byte) 3, 7, 127));
		Await.until(() -> gain.getValue() == 2f, 5000);

		Graph g = new Graph("g");
		g.addComponent(amp);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		XmlGraphCodec.save(g, saved);
		// The reloaded AmpCell keeps the midi-bind-gain attribute, so its new gain port follows
		// controller 7 on channel 3 as well.
		Graph loaded = XmlGraphCodec.load(new ByteArrayInputStream(saved.toByteArray()));
		ControlPort loadedGain = (ControlPort) loaded.getComponents().iterator().next().getPort("gain");
		toSend.add(MidiMessageHelper.controlChange((byte) 3, 7, 0));
		Await.until(() -> loadedGain.getValue() == 0f, 5000);

		ShortMessage note = new ShortMessage(ShortMessage.NOTE_OFF, 5, 61, 3);
		// Converts the note-off to the data type and back; the raw bytes must be identical.
		ShortMessage back = new MidiDataType().convert(new MidiDataType().convert(note));
		assertArrayEquals(note.getMessage(), back.getMessage());

		Exception e = assertThrows(MidiUnavailableException.class, () -> midi.startInput("Nothing [In]", proxy));
		assertEquals("MIDI input device Nothing [In] not present, select midi device..", e.getMessage());
		// a proxy whose input did not start is not kept, so asking again tries again
		assertThrows(MidiUnavailableException.class, () -> midi.getInputProxy("Nothing [In]"));
		assertThrows(MidiUnavailableException.class, () -> midi.getInputProxy("Nothing [In]"));
		// Building a note from octave -1 and F and taking its octave again must give -1.
		assertEquals(-1, MidiMessageHelper.octaveFromMidiNote(MidiMessageHelper.toMidiNode(-1, dsp.Note.F)));
	}
}
