/*
 * Polynomial arithmetic over a GaloisField. The constructor normalizes coefficient arrays, add
 * combines two polynomials of the same field by XOR, and toString prints terms as powers of the
 * field generator using the field's logTable.
 */
package unnamed;

/**
 * Polynomial whose coefficients are elements of a {@link GaloisField},
 * ordered from the highest degree to the lowest.
 */
public final class GaloisPoly {

	public final GaloisField field;
	public final int[] coefficients;

	public GaloisPoly(GaloisField field, int[] coefficients) {
		// An empty array is rejected; the zero polynomial is the single-element array {0}.
		if (coefficients.length == 0) {
			throw new IllegalArgumentException();
		}
		
		this.field = field;
		final int ch = coefficients.length;
		// Leading zeros are stripped so that coefficients[0] is non-zero for every polynomial
		// except zero: {0, 0, 5, 3} becomes {5, 3}, and {0, 0} becomes {0}. An array that already
		// starts non-zero is kept as the same reference.
		if (ch > 1 && coefficients[0] == 0) {
			// Leading term must be non-zero for anything except the constant polynomial "0"
			int firstNonZero = 1;
			while (firstNonZero < ch && coefficients[firstNonZero] == 0) {
				firstNonZero++;
			}
			if (firstNonZero == ch) {
				this.coefficients = new int[] {0};
			} 
			else {
				this.coefficients = new int[ch - firstNonZero];
				System.arraycopy(coefficients,
				                 firstNonZero,
				                 this.coefficients,
				                 0,
				                 this.coefficients.length);
			}
		}
		else {
			this.coefficients = coefficients;
		}
	}

	public final GaloisPoly add(GaloisPoly other) {
		GaloisField otherField = other.field;
		GaloisField thisField = this.field;
		// GaloisField does not override equals, so both polynomials must share the same field
		// instance.
		if (!thisField.equals(otherField)) {
			throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
		}
		
		// After normalization, a zero leading coefficient means the zero polynomial, so the other
		// operand is the sum.
		if (coefficients[0] == 0) {
			return other;
		}
		if (other.coefficients[0] == 0) {
			return this;
		}

		int[] smallerCoefficients = coefficients;
		int[] largerCoefficients = other.coefficients;
		
		if (smallerCoefficients.length > largerCoefficients.length) {
			int[] temp = smallerCoefficients;
			smallerCoefficients = largerCoefficients;
			largerCoefficients = temp;
		}
		
		int[] sumDiff = new int[largerCoefficients.length];
		
		final int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
		
		// Copy high-order terms only found in higher-degree polynomial's coefficients		
		System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
		
		// Addition is XOR, aligned on the low-order end: {1, 2, 3} + {4, 5} gives {1, 2^4, 3^5} =
		// {1, 6, 6}. The new object strips any leading terms that cancel.
		for (int i = lengthDiff; i < largerCoefficients.length; i++) {
			sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
		}
		
		return new GaloisPoly(thisField, sumDiff);
	}

	public final int degree() {
		return coefficients.length - 1;
	}

	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder(8 * degree());
		for (int degree = degree(); degree >= 0; degree--) {
			// Terms run from highest degree down. A coefficient of 1 is written only for the
			// constant term, and other coefficients appear as a, 1 or a^k read from logTable. In
			// GF256, {1, 2} prints as "x + a".
			int coefficient = coefficients[coefficients.length - 1 - degree];
			if (coefficient != 0) {
				if (coefficient < 0) {
					result.append(" - ");
					coefficient = -coefficient;
				} else {
					if (result.length() > 0) {
						result.append(" + ");
					}
				}
				if (degree == 0 || coefficient != 1) {
					if (coefficient == 0) {
						throw new IllegalArgumentException();
					}
					int alphaPower = field.logTable[coefficient];
					if (alphaPower == 0) {
						result.append('1');
					} else if (alphaPower == 1) {
						result.append('a');
					} else {
						result.append("a^");
						result.append(alphaPower);
					}
				}
				if (degree != 0) {
					if (degree == 1) {
						result.append('x');
					} else {
						result.append("x^");
						result.append(degree);
					}
				}
			}
		}
		return result.toString();
	}
}
