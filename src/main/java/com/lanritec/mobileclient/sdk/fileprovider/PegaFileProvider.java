/*
 * Subclasses FileProvider without adding members, so it behaves exactly like its parent.
 */
package com.lanritec.mobileclient.sdk.fileprovider;

import androidx.core.content.FileProvider;

public final class PegaFileProvider extends FileProvider {
}
