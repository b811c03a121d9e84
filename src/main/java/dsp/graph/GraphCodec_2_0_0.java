package dsp.graph;

/**
 * Reads and writes the 2.0.0 format, which has the layout GraphCodec_1_0_14 reads and writes.
 */
class GraphCodec_2_0_0 extends GraphCodec_1_0_14 {
	public static final String FORMAT_VERSION = "2.0.0";

	@Override
	public GraphCodec newInstance() {
		return new GraphCodec_2_0_0();
	}

	@Override
	String getFormatVersion() {
		// Only the version string differs from GraphCodec_1_0_14.
		return FORMAT_VERSION;
	}
}
