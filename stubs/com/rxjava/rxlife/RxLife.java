// Replacement of RxLife (com.rxjava.rxlife, not served): `.as(RxLife.as(owner))` ties an
// Observable, Flowable or Single to the owner's lifecycle; the subscription made through it is
// disposed when the owner is destroyed (or at once if it already is).
package com.rxjava.rxlife;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

import io.reactivex.Flowable;
import io.reactivex.FlowableConverter;
import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.Single;
import io.reactivex.SingleConverter;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

public final class RxLife {
    private RxLife() {
    }

    public static <T> Converter<T> as(LifecycleOwner owner) {
        return new Converter<>(owner);
    }

    public static final class Converter<T> implements ObservableConverter<T, Life<T>>,
            FlowableConverter<T, Life<T>>, SingleConverter<T, Life<T>> {
        private final LifecycleOwner owner;

        Converter(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public Life<T> apply(Observable<T> upstream) {
            return new Life<>(upstream, owner);
        }

        @Override
        public Life<T> apply(Flowable<T> upstream) {
            // The Flowable becomes an Observable that requests every item at once, so backpressure
            // is dropped, whereas RxLife itself keeps a Flowable subscription for a Flowable.
            return new Life<>(upstream.toObservable(), owner);
        }

        @Override
        public Life<T> apply(Single<T> upstream) {
            return new Life<>(upstream.toObservable(), owner);
        }
    }

    /** The source waiting for its subscriber; each value (or a Single's result) goes to onNext. */
    public static final class Life<T> {
        private final Observable<T> upstream;
        private final LifecycleOwner owner;

        Life(Observable<T> upstream, LifecycleOwner owner) {
            this.upstream = upstream;
            this.owner = owner;
        }

        public Disposable subscribe(Consumer<? super T> onNext) {
            return subscribe(onNext, Functions.ON_ERROR_MISSING);
        }

        public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
            Lifecycle lifecycle = owner.getLifecycle();
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                return Disposables.disposed();
            }
            Disposable disposable = upstream.subscribe(onNext, onError);
            lifecycle.addObserver(new DisposeOnDestroy(lifecycle, disposable));
            return disposable;
        }
    }

    public static final class DisposeOnDestroy implements LifecycleObserver {
        private final Lifecycle lifecycle;
        private final Disposable disposable;

        DisposeOnDestroy(Lifecycle lifecycle, Disposable disposable) {
            this.lifecycle = lifecycle;
            this.disposable = disposable;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            disposable.dispose();
            lifecycle.removeObserver(this);
        }
    }
}
