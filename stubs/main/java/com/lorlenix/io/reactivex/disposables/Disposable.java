/*
 * Stand-in for the SDK's own relocated copy of RxJava 2's Disposable, which no registry serves
 * under this package. The pay pages call none of its members.
 */
package com.lorlenix.io.reactivex.disposables;

public interface Disposable {
}
