package unnamed;

/**
 * Galois field GF(size) built from a primitive polynomial, with exponent and logarithm tables.
 */
public final class GaloisField {
	
	/**
	 * Only this field is kept; the other constructions are discarded.
	 */
	public static final GaloisField GF256;
	
	static {
		new GaloisField(0x1069, 4096, 1); // x^12 + x^6 + x^5 + x^3 + 1
		new GaloisField(0x409, 1024, 1); // x^10 + x^3 + 1
		new GaloisField(0x43, 64, 1); // x^6 + x + 1
		new GaloisField(0x13, 16, 1); // x^4 + x + 1
		GF256 = new GaloisField(0x11D, 256, 0); // x^8 + x^4 + x^3 + x^2 + 1
		new GaloisField(0x12D, 256, 1); // x^8 + x^5 + x^3 + x^2 + 1
	}
	
	public final int[] expTable;
	public final int[] logTable;
	public final GaloisPoly zero;
	public final int fieldGenPoly;
	public final int size;
	public final int generatorBase;

	public GaloisField(int primitive, int size, int b) {
		this.fieldGenPoly = primitive;
		this.size = size;
		this.generatorBase = b;
		
		this.expTable = new int[size];
		this.logTable = new int[size];
		
		// powers of the generator
		int x = 1;
		// The table holds 2^i for i from 0 to size-1; the entry at size-1 wraps back to 1.
		for (int i = 0; i < size; i++) {
			expTable[i] = x;
			x = x * 2;
			
			if (x >= size) {
				// reduce modulo the primitive polynomial
				x = (x ^ primitive) & (size-1);
			}
		}		
		// Only size-1 entries are logged, so the last one cannot overwrite the log of 1 with
		// size-1; logTable[0] stays 0 and is never read.
		for (int i = 0; i < size-1; i++) {
			logTable[expTable[i]] = i;
		}

		zero = new GaloisPoly(this, new int[] { 0 });
	}

	public final int multiply(int a, int b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		
		//     Let GENERATOR is the multiplicative generator of GF(2^m)
		// a  == GENERATOR ^ logTable[a]
		// b  == GENERATOR ^ logTable[b]
		//a x b == GENERATOR ^ (logTable[a]+logTable[b])
		final int s = size-1;		
		// Example in GF256: log 3 = 25 and log 5 = 50, and 25 + 50 = 75, so the product is exp 75,
		// which is 15.
		return expTable[(logTable[a] + logTable[b]) % s ];
	}

	@Override
	public final String toString() {
		return "GF(0x" + Integer.toHexString(fieldGenPoly) + ',' + size + ')';
	}
}
