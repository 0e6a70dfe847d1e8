package com.melsavio.grow.data.Event;

/**
 * Event handed to an IEventListener: a type code and its payload.
 */
public class BaseEvent<T> {
    public final int type;
    public final T data;

    public BaseEvent(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
