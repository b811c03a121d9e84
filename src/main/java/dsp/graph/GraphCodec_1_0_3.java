package dsp.graph;

/**
 * The 1.0.3 format sits between 1.0.1 and 1.0.10 with the same elements; GraphCodec_1_0_10 reads it,
 * the attributes added later being optional to that reader.
 */
class GraphCodec_1_0_3 extends GraphCodec_1_0_10 {
	public static final String FORMAT_VERSION = "1.0.3";

	@Override
	public GraphCodec newInstance() {
		// Each instance made reports 1.0.3 as its version.
		return new GraphCodec_1_0_3();
	}

	@Override
	String getFormatVersion() {
		return FORMAT_VERSION;
	}
}
