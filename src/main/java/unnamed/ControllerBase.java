/*
 * Abstract base holding a MainController; the no-argument constructor leaves it null.
 */
package unnamed;

public abstract class ControllerBase {

    public MainController controller;

    public ControllerBase(MainController mainController) {
        this.controller = mainController;
    }

    public ControllerBase() {
    }
}
