/*
 * Bounded stack of weak references: put pushes onto the top until the array is full, and get pops
 * the top. curPointer is the top index, and -1 when the pool is empty.
 */
package com.melsavio.grow.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

public final class SimpleWeakObjectPool<T> {

    private int curPointer = -1;
    private WeakReference<T>[] objsPool;
    private int size;

    public SimpleWeakObjectPool(int size) {
        super();
        this.size = size;
        objsPool = (WeakReference<T>[]) Array.newInstance(WeakReference.class, size);
    }

    public SimpleWeakObjectPool() {
        this(5);
    }

    public synchronized T get() {
        T instance = null;
        if (curPointer != -1 && curPointer <= objsPool.length) {
            // The popped referent may already have been collected, so get can return null even
            // when the pool was not empty.
            instance = objsPool[curPointer].get();
            objsPool[curPointer] = null;
            curPointer--;
        }
        return instance;
    }

    public synchronized boolean put(T instance) {
        boolean result = false;
        // With the default size of 5, a sixth put without a get returns false and the instance is
        // not kept.
        if (curPointer == -1 || curPointer < (objsPool.length - 1)) {
            curPointer++;
            objsPool[curPointer] = new WeakReference<T>(instance);
            result = true;
        }
        return result;
    }

    public void clearPool() {
        for (int i = 0; i < objsPool.length; i++) {
            // unused slots hold no reference
            if (objsPool[i] != null) {
                objsPool[i].clear();
            }
            objsPool[i] = null;
        }
        curPointer = -1;
    }

    public int size() {
        // Returns the capacity, not the number of held entries.
        return objsPool == null ? 0 : objsPool.length;
    }

}
