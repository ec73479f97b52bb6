package com.basic.event;

/**
 * An event posted on LollypopEventBus; it names what happened with an enum constant.
 */
public class LollypopEvent {

    /**
     * Any enum type is accepted. The bus does not filter by type.
     */
    private final Enum event;

    public LollypopEvent(Enum event) {
        this.event = event;
    }

    public Enum getEvent() {
        return event;
    }
}
