/*
 * Stand-in for ML Kit Translate (com.google.mlkit:translate, served by no registry here): only the
 * members the app calls. Language codes are BCP-47 base codes.
 */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public final class TranslateLanguage {
    public static final String ENGLISH = "en", SPANISH = "es";
    private static final List<String> ALL = Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
            "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh");

    private TranslateLanguage() {}

    public static List<String> getAllLanguages() { return ALL; }

    /** The supported code for a tag such as "en-US", or null. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String base = tag.split("[-_]")[0].toLowerCase(java.util.Locale.ROOT);
        return ALL.contains(base) ? base : null;
    }
}
