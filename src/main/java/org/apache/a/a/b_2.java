package org.apache.a.a;

import org.apache.a.a.a.a.a_2;
import org.apache.a.a.a.a.e;
import org.apache.a.a.a.a.g;
import org.apache.a.a.a.a.i;

/**
 * String escaping, under the short name the code calls it by: a(String) unescapes Java escapes
 * (octal, unicode, control characters, quotes and backslashes) with the translators of org.apache.a.a.a.a.
 */
public class b_2 {

    private static final org.apache.a.a.a.a.b_2 UNESCAPE_JAVA = new a_2(
            new g(),
            new i(),
            new e(new String[][] {
                    {"\\b", "\b"}, {"\\n", "\n"}, {"\\t", "\t"}, {"\\f", "\f"}, {"\\r", "\r"}}),
            new e(new String[][] {
                    {"\\\\", "\\"}, {"\\\"", "\""}, {"\\'", "'"}, {"\\", ""}}));

    public static String a(String input) {
        return UNESCAPE_JAVA.a(input);
    }
}
