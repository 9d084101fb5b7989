package unnamed;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl30, the builder of API 30 and later.
 */
public class InsetsBuilderApi30 extends InsetsBuilderApi29 {

    public InsetsBuilderApi30(WindowInsetsHolder insets) {
        super(insets);
    }
}
