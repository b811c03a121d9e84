/*
 * Lists chord types, each with a name suffix and semitone offsets from the root; for example,
 * Minor is root, +3 and +7. getNotes returns the enum's own array.
 */
package dsp;

public enum Chord {
	Major("", new int[]{0, 4, 7}),
	Minor("m", new int[]{0, 3, 7}),
	Major7("7", new int[]{0, 4, 7, 10}),
	Minor7("m7", new int[]{0, 3, 7, 10}),
	Diminished("dim", new int[]{0, 3, 6}),
	Sus4("sus4", new int[]{0, 5, 7});

	String shortName;
	int[] notes;

	Chord(String shortName, int[] notes) {
		this.shortName = shortName;
		this.notes = notes;
	}

	public int[] getNotes() {
		return notes;
	}
	
	public String getShortName() {
		return shortName;
	}
	
}
