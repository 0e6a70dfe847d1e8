/*
 * Implementers receive a BaseEvent typed by T through one callback method.
 */
package com.melsavio.grow.data.Event;

/**
 * 任务监听回调接口类
 */
public interface IEventListener<T> {
    void onEventListener(BaseEvent<T> baseEvent);
}
