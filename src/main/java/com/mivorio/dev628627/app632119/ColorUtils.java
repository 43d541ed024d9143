/*
 * Parses color strings, widening short hex forms before passing them to Color.parseColor.
 */
package com.mivorio.dev628627.app632119;

import android.graphics.Color;

public final class ColorUtils {
    public static int parseColorString(String color) {
        // A null string or one not starting with # skips expansion. An empty string throws at
        // charAt(0).
        if (color != null && color.charAt(0) == '#') {
            switch (color.length()) {
                case 4:
                case 5:
                    // expand short form, e.g. #abc -> #aabbcc
                    StringBuilder builder = new StringBuilder();
                    builder.append('#');
                    for (int i = 1; i < color.length(); i++) {
                        char c = color.charAt(i);
                        builder.append(c);
                        builder.append(c);
                    }
                    color = builder.toString();
            }
        }
        return Color.parseColor(color);
    }
}
