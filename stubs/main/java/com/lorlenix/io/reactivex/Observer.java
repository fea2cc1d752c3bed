/*
 * Stand-in for the SDK's own relocated copy of RxJava 2's Observer, which no registry serves
 * under this package. Only what the pay pages use.
 */
package com.lorlenix.io.reactivex;

import com.lorlenix.io.reactivex.disposables.Disposable;

public interface Observer<T> {

    void onSubscribe(Disposable d);

    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
