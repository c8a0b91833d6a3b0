package app.core.event;

/**
 * The event posted on the EventBus; data 1 means the TV connection was lost.
 */
public class EventMessage {
    private final Object data;

    public EventMessage(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
