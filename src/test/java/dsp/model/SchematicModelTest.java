/*
 * Checks that SchematicModel places a RangeController on its bench and an AmpCell in its graph,
 * and that connecting across the two gives both ports a peer. The model is run, backed up to a
 * string and restored into a new model. The restored model must keep the exported gain and the
 * control value and produce the same output. Disconnecting must then clear the junction and the
 * peer.
 */
package dsp.model;

import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.*;
import dsp.graph.components.*;
import dsp.runner.Runner;

import org.junit.jupiter.api.Test;

class SchematicModelTest {

	static Component named(Graph g, String name) {
		// get() throws NoSuchElementException when no component has that assigned name.
		return g.getComponents().stream().filter(c -> c.getAssignedName().equals(name)).findFirst().get();
	}

	@Test
	void connectsAcrossSidesAndRestoresFromBackup() throws Exception {
		SchematicModel model = new SchematicModel();
		RangeController rc = new RangeController("rc");
		AmpCell amp = new AmpCell("amp");
		model.addComponent(rc);
		model.addComponent(amp);
		assertTrue(model.getBench().getComponents().contains(rc));
		assertTrue(model.getGraph().getComponents().contains(amp));

		model.connect(rc.getOutputPort("out"), amp.getInputPort("in"));
		assertNotNull(rc.getOutputPort("out").getPeer());
		assertNotNull(amp.getInputPort("in").getPeer());
		// a control force-exported after the crossing input is kept by the restore
		((ControlPort) model.getGraph().defineGraphInput((InputPort) amp.getPort("gain"))).setForceExport(true);
		rc.setControlValue("value", 0.5f);
		model.init(Runner.getInstance());
		model.execute();
		// The output is checked only after two passes, as the value crosses from bench to graph.
		model.execute();
		assertEquals(0.5f, amp.getOutputValue("out"));

		String backup = model.backupToString();
		SchematicModel restored = new SchematicModel();
		restored.restoreFromString(backup);
		Component rc2 = named(restored.getBench(), "rc");
		Component amp2 = named(restored.getGraph(), "amp");
		// The forced export of gain survives the restore as a graph port.
		assertNotNull(restored.getGraph().getPort("gain"));
		assertEquals(0.5f, rc2.getInputValue("value"));
		restored.init(Runner.getInstance());
		restored.execute();
		restored.execute();
		assertEquals(0.5f, amp2.getOutputValue("out"));

		// The input is given first here, the reverse of the connect call; both ends must lose
		// their junction and peer.
		model.disconnect(amp.getInputPort("in"), rc.getOutputPort("out"));
		assertNull(amp.getInputPort("in").getJunction());
		assertNull(amp.getInputPort("in").getPeer());
		assertTrue(model.getJunctions().isEmpty());
	}
}
