/*
 * Every subclass needs a no-argument constructor that reflection can reach. Otherwise fire()
 * throws an IllegalStateException that wraps the reflection error.
 */
package com.calreren.driverphase2.events;

/**
 * Base of every network event: fire() posts on the bus a new event of the same type, its payload in
 * content. Each firing has its own copy, so an answer still on its way to the main thread keeps its
 * payload when the same event fires again.
 */
public class Event<T> {
    public T content;

    Event() {
    }

    @SuppressWarnings("unchecked")
    public void fire(T content) {
        try {
            Event<T> event = getClass().getDeclaredConstructor().newInstance();
            event.content = content;
            EventBus.post(event);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
