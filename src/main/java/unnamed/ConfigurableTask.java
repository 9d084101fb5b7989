package unnamed;

/**
 * Adds nothing to SourceTask; only the concrete type differs.
 */
public final class ConfigurableTask extends SourceTask {
    public ConfigurableTask(MainController controller, ItemSource omikuji) {
        super(controller, omikuji);
    }
}
