package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.components.AmpCell;
import dsp.lib.ComponentPreset;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetTest {

	@Test
	void presetsPerComponentTypeAndPerProjectGraph(@TempDir File project) throws Exception {
		AmpCell a = new AmpCell("a");
		a.setControlValue("gain", 1.5f);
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
		PresetManager.addPreset("soft", project, g);
		gain.setValue(2);
		PresetManager.getPreset("soft", project, g).apply(g);
		assertEquals(0.5f, b.getInputValue("gain"));
		PresetManager.deletePreset("soft", project, g);
		assertNull(PresetManager.getPreset("soft", project, g));

		a.setAttribute("colour", "red");
		ComponentPreset cp = new ComponentPreset("mine", a);
		String text = cp.toString();
		assertEquals("[mine,{gain=1.5,},{colour=red,}]", text);
		assertEquals(text, cp.fromString(text).toString());
	}
}
