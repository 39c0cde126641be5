/* Stand-in for ML Kit Translate's TranslatorOptions: a source and a target language. */
package com.google.mlkit.nl.translate;

/**
 * Builder starts at English to Spanish until a setter overrides either code.
 */
public class TranslatorOptions {
    final String source, target;

    TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source = TranslateLanguage.ENGLISH, target = TranslateLanguage.SPANISH;
        public Builder setSourceLanguage(String s) { source = s; return this; }
        public Builder setTargetLanguage(String t) { target = t; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
