/*
 * Gives each RxJava stream type (Observable, Single, Flowable) its own transformer with the same
 * thread switch, so a chain takes it through compose() instead of repeating the two scheduler
 * calls.
 */
package com.melsavio.grow.util;

import io.reactivex.FlowableTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Work on the io scheduler, results on the main thread.
 */
public class RxUtil {
    public static <T> ObservableTransformer<T, T> schedule() {
        // subscribeOn puts the subscription and upstream work on io; observeOn then delivers each
        // item and the terminal event on the main thread.
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> SingleTransformer<T, T> scheduleS() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> FlowableTransformer<T, T> scheduleF() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
