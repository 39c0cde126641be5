/* Stand-in for ML Kit Translate's Translator. */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

/**
 * close() here throws no checked IOException.
 */
public interface Translator extends java.io.Closeable {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);
    Task<String> translate(String text);
    @Override void close();
}
