/*
 * Adds no behavior of its own; it constructs ControllerBase with the given MainController.
 */
package unnamed;

public final class HostedHelper extends ControllerBase {

    public HostedHelper(MainController a) {
        super(a);
    }
}
