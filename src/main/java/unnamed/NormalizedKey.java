/*
 * Wraps a number string and keeps its normalized form, made once at construction with all three
 * flags on. Equality compares normalized forms against plain strings or other keys.
 */
package unnamed;

public final class NormalizedKey {

    public final String rawKey;
    public final String normalizedKey;

    public NormalizedKey(String rawKey) {
        this.rawKey = rawKey;
        normalizedKey = AppSettings.normalizeNumber(rawKey, true, true, true);
    }

    @Override
    public boolean equals(Object o) {
        // A key whose normalized form is null equals nothing, not even itself.
        if (normalizedKey == null) return false;

        if (o instanceof String) {
            String otherKey = (String) o;
            return normalizedKey.equals(AppSettings.normalizeNumber(otherKey, true, true, true));
        }
        if (o instanceof NormalizedKey) {
            // The other key compares its own normalized form with this normalized string, which it
            // normalizes again.
            return o.equals(normalizedKey);
        }
        return false;
    }

}
