/*
 * Two constant arrays of attribute identifiers, shared through static fields; the class has no
 * other members.
 */
package unnamed;

public abstract class StyleableIds {
	public static final int[] attrIdsPrimary = new int[] {2130903108, 2130903110};
	public static final int[] attrIdsExtended = new int[] {16843105, 16843106,
													16843107, 16843108, 2130903112,
													2130903115, 2130903116};
}
