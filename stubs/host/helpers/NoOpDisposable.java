// Stand-in for the Rx-style core's empty disposable, given by sources that finish at once.
package helpers;

import disposable.Disposable;

public enum NoOpDisposable implements Disposable {
    INSTANCE;

    @Override
    public void dispose() {
        // Nothing runs after subscription, so there is nothing to cancel.
    }

    @Override
    public boolean isDisposed() {
        return true;
    }
}
