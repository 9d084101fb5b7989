/*
 * Mutable holder for one String, null until set.
 */
package unnamed;

public final class StringHolder {
	public String text;
}
