// Stand-in for ML Kit's InputImage, which can't run on the JVM: only the member the app calls.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

/** An image's encoded bytes, as its content URI served them. */
class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        /** Reads the image through the ContentResolver; throws IOException when the URI can't be opened. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Unable to open $uri")
            return InputImage(bytes)
        }
    }
}
