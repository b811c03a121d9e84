package dsp.math;

/**
 * Checked exception; callers must catch or declare it.
 */
public class FastMathException extends Exception {

    private static final long serialVersionUID = -996333284155052087L;

    /**
     * Constructs exception with given message.
     *
     * @param e message
     */
    public FastMathException(final String e) {
        super(e);
    }
}
