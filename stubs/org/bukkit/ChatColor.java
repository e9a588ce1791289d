// Stand-in for the Bukkit API: colour-code translation.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final String CODES = "0-9a-fk-orA-FK-OR";

    private ChatColor() {
    }

    /** Turns altColorChar followed by a colour or format code into '§' and the code in lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([" + CODES + "])")
                .matcher(textToTranslate)
                .replaceAll(match -> "\u00A7" + match.group(1).toLowerCase());
    }
}
