// Stand-in for Flutter's TextInputPlugin: the input method state (b) and the open input connection (j).
package io.flutter.plugin.editing;

public class k_2 {
    public final InputMethodState b = new InputMethodState();
    public c_2 j;

    /** Stands in for the InputMethodManager, which accepts text while an input connection is open. */
    public final class InputMethodState {
        public boolean isAcceptingText() {
            return j != null;
        }
    }
}
