package unnamed;

/**
 * Wrapper class for display cutout information, used to abstract away API version differences.
 * <p>
 * It holds the native Android cutout object and provides standard Object methods.
 */
public final class CutoutHolder {

    /**
     * Must not be null, since equals and hashCode call methods on it.
     */
    public final Object value;

    public CutoutHolder(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so subclasses are never equal.
        if (o == null || CutoutHolder.class != o.getClass()) {
            return false;
        }
        final CutoutHolder other = (CutoutHolder) o;
        return this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + this.value + "}";
    }

}
