package dsp.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class XmlGraphCodecTest {

	@Test
	void nestedGraphSavesAsCurrentFormatAndLoadsBack() throws Exception {
		Graph outer = new Graph("outer");
		outer.setAttribute("colour", "blue");
		Graph inner = new Graph("inner");
		inner.setAttribute("depth", "2");
		outer.addComponent(inner);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlGraphCodec.save(outer, out);
		assertTrue(out.toString().contains("format=\"2.0.0\""));

		Graph loaded = XmlGraphCodec.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("outer", loaded.getAssignedName());
		assertEquals("blue", loaded.getAttribute("colour"));
		Graph loadedInner = (Graph) loaded.getComponents().iterator().next();
		assertEquals("inner", loadedInner.getAssignedName());
		assertEquals("2", loadedInner.getAttribute("depth"));
		assertNull(loadedInner.getAttribute("colour"));
	}
}
