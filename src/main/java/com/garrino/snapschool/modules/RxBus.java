package com.garrino.snapschool.modules;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide event bus: what is sent goes to every current subscriber. enable must run first (the
 * Application does it).
 */
public final class RxBus {

    private static Subject<Object, Object> bus;

    public static void enable() {
        bus = new SerializedSubject<>(PublishSubject.create());
    }

    public static void send(Object event) {
        bus.onNext(event);
    }

    public static Observable<Object> toObserverable() {
        return bus;
    }
}
