/*
 * Maps the twelve pitch classes to frequencies and to piano-key positions. Each note precomputes
 * nine octave frequencies from its base, with index 4 equal to the base itself.
 */
package dsp;

public enum Note {
	C(261.626),
	Cs(277.183),
	D(293.665),
	Ds(311.127),
	E(329.628),
	F(349.228),
	Fs(369.994),
	G(391.995),
	Gs(415.305),
	A(440),
	As(466.164),
	B(493.883);

	private double baseFrequency;
	private double[] frequencies;
	/**
	 * One flag per white key, set when a black key follows it; the zeros after E and B match the
	 * null cases in fromIntBlack.
	 */
	public static final int[] blackKeys = {1, 1, 0, 1, 1, 1, 0};

	Note(double baseFrequency) {
		this.baseFrequency = baseFrequency;
		frequencies = new double[9];
		for(int octave = 0; octave < frequencies.length; octave++) {
			// For A, octave 0 gives 440/16 = 27.5 Hz and octave 8 gives 440*16 = 7040 Hz.
			frequencies[octave] = baseFrequency * Math.pow(2, octave - 4);
		}
	}

	public double frequency(int octave) {
		return frequencies[octave];
	}

	public static Note fromInt(int i) {
		i %= 12;
		return Note.values()[i];
	}
	
	public static Note fromIntWhite(int i) {
		i %= 7;
		switch(i) {
		case 0:
			return Note.C;
		case 1:
			return Note.D;
		case 2:
			return Note.E;
		case 3:
			return Note.F;
		case 4:
			return Note.G;
		case 5:
			return Note.A;
		case 6:
			return Note.B;
		}
		throw new RuntimeException("Index " + i + " could not be translated to white key note.");
	}

	/**
	 * The index counts white keys; slots 2 and 6 (after E and B) have no black key and return
	 * null.
	 */
	public static Note fromIntBlack(int i) {
		i %= 7;
		switch(i) {
		case 0:
			return Note.Cs;
		case 1:
			return Note.Ds;
		case 2:
			return null;
		case 3:
			return Note.Fs;
		case 4:
			return Note.Gs;
		case 5:
			return Note.As;
		case 6:
			return null;
		}
		throw new RuntimeException("Index " + i + " could not be translated to black key note.");
	}

	public double getBaseFrequency() {
		return baseFrequency;
	}
	
}
