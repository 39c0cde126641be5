/*
 * Stand-in for ML Kit Translate's Translation client. No translation model can be had on these
 * machines: the model download succeeds at once and translate hands the text back unchanged.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override public Task<Void> downloadModelIfNeeded(DownloadConditions c) { return Tasks.forResult(null); }
            @Override public Task<String> translate(String text) { return Tasks.forResult(text); }
            @Override public void close() {}
        };
    }
}
