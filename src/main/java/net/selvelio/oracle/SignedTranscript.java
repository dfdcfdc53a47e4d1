/*
 * Serializes values into compact JSON array text. Booleans, longs and integers are written bare,
 * and every other value is cast to String and quoted. For example, true, 5L and a"b become
 * [true,5,"a\"b"].
 */
package net.selvelio.oracle;

import java.util.Locale;

final class SignedTranscript {
    static String encode(Object... values) {
        StringBuilder text=new StringBuilder("[");
        for (int index=0;index<values.length;index++) {
            if (index>0) text.append(',');
            Object value=values[index];
            if (value instanceof Boolean || value instanceof Long || value instanceof Integer) { text.append(value); continue; }
            // A value of any other type throws ClassCastException here, and a null fails at
            // input.length().
            String input=(String)value;
            text.append('"');
            for (int cursor=0;cursor<input.length();cursor++) {
                char current=input.charAt(cursor);
                switch (current) {
                    case '"' -> text.append("\\\"");
                    case '\\' -> text.append("\\\\");
                    case '\b' -> text.append("\\b");
                    case '\f' -> text.append("\\f");
                    case '\n' -> text.append("\\n");
                    case '\r' -> text.append("\\r");
                    case '\t' -> text.append("\\t");
                    default -> {
                        if (current < 0x20) text.append(String.format(Locale.ROOT, "\\u%04x", (int)current));
                        else text.append(current);
                    }
                }
            }
            text.append('"');
        }
        return text.append(']').toString();
    }
}
