// Stand-in for the Rx-style core's observer of a source of at most one value.
package reactive;

import disposable.Disposable;

public interface SourceObserver {
    void onSubscribe(Disposable disposable);

    void onSuccess(Object value);

    void onError(Throwable error);

    void onComplete();
}
