/*
 * Immutable four-sided inset value with value equality, one shared instance for all-zero insets,
 * and conversion to the platform Insets type through RoleHelper.
 */
package unnamed;

import android.graphics.Insets;

public final class EdgeInsets {
	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public static final EdgeInsets EMPTY = new EdgeInsets(0, 0, 0, 0);

	public EdgeInsets(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Returns the shared EMPTY instance when every side is zero, so no new object is created.
	 * Equality compares fields, so a separately constructed zero instance still equals EMPTY.
	 */
	public static EdgeInsets of(int left, int top, int right, int bottom) {
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			return EMPTY;
		} else {
			return new EdgeInsets(left, top, right, bottom);
		}
	}

	public final Insets toPlatformInsets() {
		return RoleHelper.createInsets(left, top, right, bottom);
	}

	@Override // java.lang.Object
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Compares exact classes rather than using instanceof, so only EdgeInsets instances can be
		// equal.
		if (other != null && EdgeInsets.class == other.getClass()) {
			EdgeInsets ge = (EdgeInsets) other;
			if (bottom != ge.bottom) {
				return false;
			}
			if (left != ge.left) {
				return false;
			}
			if (right != ge.right) {
				return false;
			}
			return top == ge.top;
		}
		return false;
	}

	@Override // java.lang.Object
	public final int hashCode() {
		// Standard 31-multiplier hash over left, top, right and bottom in that order; for (1, 2,
		// 3, 4) it gives ((1*31+2)*31+3)*31+4 = 31810.
		return (((((left * 31) + top) * 31) + right) * 31) + bottom;
	}

	@Override // java.lang.Object
	public final String toString() {
		return "Insets{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
	}
}
