// Stand-in for the Rx-style core's observer of a source of exactly one value.
package reactive;

import disposable.Disposable;

public interface ValueObserver {
    void onSubscribe(Disposable disposable);

    void onSuccess(Object value);

    void onError(Throwable error);
}
