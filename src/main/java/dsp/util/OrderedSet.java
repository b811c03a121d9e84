package dsp.util;

import java.util.LinkedHashSet;

/**
 * A set kept in insertion order whose elements can also be read by position.
 */
public class OrderedSet<E> extends LinkedHashSet<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * @return the element at that position in insertion order, or null past the end
	 */
	public E get(int index) {
		// A linear walk on every call; a negative index returns null.
		int i = 0;
		for (E e : this) {
			if (i++ == index)
				return e;
		}
		return null;
	}
}
