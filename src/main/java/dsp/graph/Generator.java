/*
 * Abstract Component subtype that only passes the type name and id to Component.
 */
package dsp.graph;

public abstract class Generator extends Component {

	protected Generator(String typeName, String id) {
		super(typeName, id);
	}

}
