/*
 * Checks presets for a component type and presets stored per project for a graph. It also checks
 * the text form of a component preset and the normalised value string built from a graph's
 * exported controls.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.components.AmpCell;
import dsp.graph.components.DelayLine;
import dsp.lib.ComponentPreset;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetTest {

	@Test
	void presetsPerComponentTypeAndPerProjectGraph(@TempDir File project) throws Exception {
		AmpCell a = new AmpCell("a");
		a.setControlValue("gain", 1.5f);
		// Stored under the component's type, so any AmpCell can use it.
		PresetManager.addPreset("loud", a);
		Preset loud = PresetManager.getPresets(a).stream().filter(p -> p.getName().equals("loud")).findFirst().get();
		AmpCell b = new AmpCell("b");
		loud.apply(b);
		assertEquals(1.5f, b.getInputValue("gain"));
		PresetManager.deletePreset("loud", a);
		assertTrue(PresetManager.getPresets(a).stream().noneMatch(p -> p.getName().equals("loud")));

		Graph g = new Graph("g");
		g.addComponent(b);
		ControlPort gain = (ControlPort) g.defineGraphInput(b.getInputPort("gain"));
		gain.setValue(0.5f);
		// Stored in the project folder for this graph.
		PresetManager.addPreset("soft", project, g);
		gain.setValue(2);
		// Applying the preset brings the gain back from 2 to the saved 0.5.
		PresetManager.getPreset("soft", project, g).apply(g);
		assertEquals(0.5f, b.getInputValue("gain"));
		PresetManager.deletePreset("soft", project, g);
		assertNull(PresetManager.getPreset("soft", project, g));

		a.setAttribute("colour", "red");
		ComponentPreset cp = new ComponentPreset("mine", a);
		String text = cp.toString();
		// Name, then control values, then attributes, each entry followed by a comma.
		assertEquals("[mine,{gain=1.5,},{colour=red,}]", text);
		// Parsing the text gives back the same text.
		assertEquals(text, cp.fromString(text).toString());

		// a control in PORT mode is skipped
		Graph mix = new Graph("mix");
		DelayLine delay = new DelayLine("delay");
		mix.addComponent(a);
		mix.addComponent(delay);
		((ControlPort) mix.defineGraphInput("gain", a.getInputPort("gain"))).setValue(2);
		((ControlPort) mix.defineGraphInput("cv", b.getInputPort("gain"))).setDisplayMode(ControlPort.DisplayMode.PORT);
		((ControlPort) mix.defineGraphInput("time", delay.getInputPort("time"))).setValue(0.8f);
		Preset levels = new Preset("levels", mix);
		levels.readFrom(mix);
		// The map gives each upper-case control name a position; gain at 2, its maximum,
		// normalises to 1.0, and cv does not appear.
		assertEquals("1.0,0.8", levels.getNormalisedValueString(new HashMap<>(Map.of("GAIN", 0, "TIME", 1))));
	}
}
