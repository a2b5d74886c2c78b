package ru.mibevia.parom.ui.util;

import java.util.regex.Pattern;

/**
 * Link patterns for Linkify.
 */
public class OldPatterns {

    /**
     * A web address with or without its scheme: host names ending in a Latin top-level domain or
     * .рф (so "конец.Начало" in a sentence is not taken for an address), an optional port and an
     * optional path, query or fragment. Trailing punctuation of the sentence is left out.
     */
    public static final Pattern WEB_URL = Pattern.compile(
            "(?:(?:https?|rtsp)://)?"
                    + "(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}\\-]*[\\p{L}\\p{N}])?\\.)+(?:[a-zA-Z]{2,63}|рф)"
                    + "(?::\\d{1,5})?"
                    + "(?:[/?#](?:[^\\s<>\"]*[^\\s<>\".,;:!?)'])?)?"
                    + "(?![\\p{L}\\p{N}])");
}
