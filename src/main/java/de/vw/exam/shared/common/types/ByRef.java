package de.vw.exam.shared.common.types;

/**
 * Holds a value that a lambda or an inner class sets for its caller.
 * 
 * @param <T>
 *            The type of the value.
 */
public class ByRef<T> {
	/**
	 * A lambda can set this value, whereas it cannot assign a captured local variable, which must
	 * be effectively final.
	 */
	private T value;

	/**
	 * @param value
	 *            The first value.
	 */
	public ByRef(T value) {
		this.value = value;
	}

	/**
	 * @return The value.
	 */
	public T get() {
		return value;
	}

	/**
	 * @param value
	 *            The new value.
	 */
	public void set(T value) {
		this.value = value;
	}
}
