/*
 * Maps six icon names to one-character strings, filled in by the constructor; getFontUnicode
 * returns the string for a known name and null for an unknown one.
 */
package nl.prinorel.tckl.utils;

import java.util.Hashtable;

public class FontTcklList {
    Hashtable<String, String> numbers = new Hashtable<String, String>();

    public FontTcklList() {
        numbers.put("icon-calendar", "a");
        numbers.put("icon-chat", "b");
        numbers.put("icon-more", "c");
        numbers.put("icon-profile", "d");
        numbers.put("icon-tckl-boxed", "e");
        numbers.put("icon-tckl-unboxed", "f");
    }

    public String getFontUnicode(String name) {
        return numbers.get(name);
    }
}
