// Stand-in for ML Kit's on-device text recognition, whose native recogniser can't load on the JVM.
// It hands the image to Debian's tesseract (packages tesseract-ocr and tesseract-ocr-eng).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** The recognised text of one image. */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    /**
     * Runs `tesseract FILE stdout` off the main thread. The task completes with its text or fails
     * with its error; listeners added without an executor run on the main thread.
     */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        thread(name = "text-recognition") {
            try {
                source.setResult(Text(recognise(image.bytes)))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun recognise(bytes: ByteArray): String {
        val file = File.createTempFile("receipt", ".img")
        try {
            file.writeBytes(bytes)
            val process = ProcessBuilder("tesseract", file.path, "stdout").start()
            val text = process.inputStream.bufferedReader().readText()
            val errors = process.errorStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed: ${errors.trim()}")
            // tesseract ends each page with a form feed.
            return text.trim()
        } finally {
            file.delete()
        }
    }

    /** Nothing is held between calls. */
    override fun close() {}
}
