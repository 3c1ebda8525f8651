// Stand-in for the Rx-style core's observer of a stream of values.
package reactive;

import disposable.Disposable;

public interface StreamObserver {
    void onSubscribe(Disposable disposable);

    void onNext(Object value);

    void onError(Throwable error);

    void onComplete();
}
