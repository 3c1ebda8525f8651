// Stand-in for androidx helpers merged into one class: permission check, font-family XML parsing, undeliverable errors.
package androidx.datastore.preferences.protobuf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompatHelpers {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public final int kind;

    public CompatHelpers(int kind) {
        this.kind = kind;
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Reads a font-family resource into its list of {@link FontFile}s. Returns null when the
     * first element is not a font-family.
     */
    public static Object parseFontFamily(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) {
            return null;
        }
        ArrayList<FontFile> fonts = new ArrayList<>();
        int depth = parser.getDepth();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && "font".equals(parser.getName())) {
                // A compiled resource parser is its own AttributeSet.
                AttributeSet attrs = Xml.asAttributeSet(parser);
                fonts.add(new FontFile(
                        attrs.getAttributeResourceValue(ANDROID, "font", 0),
                        attrs.getAttributeIntValue(ANDROID, "fontWeight", 400),
                        attrs.getAttributeIntValue(ANDROID, "fontStyle", 0) == 1));
            }
        }
        return fonts;
    }

    /** An error nobody can receive any more goes to the thread's uncaught-exception handler. */
    public static void onUndeliverableError(Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }

    /** One font of a family: its file's resource id, weight and whether it is italic. */
    public static final class FontFile {
        public final int resourceId;
        public final int weight;
        public final boolean italic;

        public FontFile(int resourceId, int weight, boolean italic) {
            this.resourceId = resourceId;
            this.weight = weight;
            this.italic = italic;
        }
    }
}
