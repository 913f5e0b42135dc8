package com.calreren.driverphase2.events;

/**
 * Base of every network event: fire() stores the payload in content and posts the event on the bus.
 */
public class Event<T> {
    public T content;

    Event() {
    }

    public void fire(T content) {
        this.content = content;
        EventBus.post(this);
    }
}
