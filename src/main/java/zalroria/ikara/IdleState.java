/*
 * Terminal transition: constructing it sets the controller's state to 2 and resets the controller,
 * and it reports itself done at once with no successor.
 */
package zalroria.ikara;

public final class IdleState extends Transition {
    public IdleState(Controller controller, float time, float duration) {
        this.controller = controller;
        this.startTime = time;
        this.duration = duration;
        this.controller.state = 2;
        this.controller.reset();
    }

    @Override
    public final boolean isDone(float time) {
        return true;
    }

    @Override
    public final Transition next(float time) {
        return null;
    }
}
