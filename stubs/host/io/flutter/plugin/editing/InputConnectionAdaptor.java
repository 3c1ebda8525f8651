// Stand-in for Flutter's InputConnectionAdaptor: the focused text field's editing state, its cursor moves and editor actions.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import java.util.Arrays;
import messaging.DefaultMethodCodec;
import messaging.MethodCall;
import messaging.Messenger;

public class InputConnectionAdaptor extends BaseInputConnection {
    // Indexed by the EditorInfo.IME_ACTION_* codes 0..7.
    private static final String[] ACTIONS = {"unspecified", "newline", "go", "search", "send", "next", "done", "previous"};

    public final Editable editable;
    public final EditorInfo editorInfo;
    private final Messenger messenger;
    private final int client;

    /** [client] is the Dart text input client this field belongs to. */
    public InputConnectionAdaptor(View view, Messenger messenger, int client, Editable editable, EditorInfo editorInfo) {
        super(view, true);
        this.messenger = messenger;
        this.client = client;
        this.editable = editable;
        this.editorInfo = editorInfo;
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    /** One character left or right of the selection's moving end; Shift keeps the anchor. */
    public boolean handleHorizontalMovement(boolean left, boolean shift) {
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) {
            return false;
        }
        int target = left ? TextUtils.getOffsetBefore(editable, end) : TextUtils.getOffsetAfter(editable, end);
        return setSelection(shift ? start : target, target);
    }

    /**
     * One line up or down at the same column, clamped to the line's length; from the first or last
     * line it goes to the start or end of the text. Shift keeps the anchor.
     */
    public boolean handleVerticalMovement(boolean up, boolean shift) {
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) {
            return false;
        }
        String text = editable.toString();
        int lineStart = text.lastIndexOf('\n', end - 1) + 1;
        int column = end - lineStart;
        int target;
        if (up) {
            target = lineStart == 0 ? 0 : Math.min(text.lastIndexOf('\n', lineStart - 2) + 1 + column, lineStart - 1);
        } else {
            int lineEnd = text.indexOf('\n', end);
            if (lineEnd < 0) {
                target = text.length();
            } else {
                int nextEnd = text.indexOf('\n', lineEnd + 1);
                target = Math.min(lineEnd + 1 + column, nextEnd < 0 ? text.length() : nextEnd);
            }
        }
        return setSelection(shift ? start : target, target);
    }

    /** The action goes to Dart's text input client, as the engine sends it; unknown codes mean done. */
    @Override
    public boolean performEditorAction(int action) {
        String name = action < ACTIONS.length ? ACTIONS[action] : "done";
        MethodCall call = new MethodCall(Arrays.asList(client, "TextInputAction." + name), "TextInputClient.performAction");
        messenger.send("flutter/textinput", DefaultMethodCodec.INSTANCE.encodeCall(call), null);
        return true;
    }
}
