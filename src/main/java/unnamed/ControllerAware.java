package unnamed;

/**
 * ControllerAware couples Canvas wrappers to the game controller.
 */
public interface ControllerAware {
    void setController(GameScreen controller);
}
