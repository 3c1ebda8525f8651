// Stand-in for Flutter's TextInputPlugin: the input method manager and the open input connection.
package io.flutter.plugin.editing;

public class TextInputPlugin {
    public final InputMethodManager inputMethodManager = new InputMethodManager();
    public InputConnectionAdaptor inputConnection;

    /** Stands in for the InputMethodManager, which accepts text while an input connection is open. */
    public final class InputMethodManager {
        public boolean isAcceptingText() {
            return inputConnection != null;
        }
    }
}
