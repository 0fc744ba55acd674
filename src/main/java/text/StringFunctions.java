package text;

import kotlin.text.StringsKt;

/** Kotlin's string functions for the Java classes. */
public final class StringFunctions {
    private StringFunctions() {
    }

    public static CharSequence trim(String text) {
        return StringsKt.trim((CharSequence) text);
    }
}
