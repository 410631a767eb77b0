/*
 * Drives MainActivity on the JVM through its Compose UI, answering the camera and image-picker
 * requests the activity starts and then checking the fields read from the receipt, the subject and
 * attachment name built from them, and the email intent. The receipt is drawn as a PNG at run time
 * by render and written into the URI the activity hands the camera. The text recognizer reads it
 * on a background thread, so the photo tests wait with awaitText rather than only waitForIdle.
 * Each answerCamera or answerPicker call clicks its button and takes the next activity started for
 * a result, so the calls must run in click order.
 */
package uk.co.beltavia.receiptcapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The AndroidJUnit4 runner runs these tests through Robolectric, which is what lets shadowOf reach
 * the activity's started intents and results.
 */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The rule launches MainActivity before each test, so every test begins on the main screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the activity is read from the rule again after scenario.recreate() instead of
     * being held from before.
     */
    private val activity get() = compose.activity
    /**
     * Three days back keeps the date in the past yet near today, whatever day the suite runs.
     */
    private val receiptDate = LocalDate.now().minusDays(3)
    private val dayFirst = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * The subject and attachment name show this dd-MM-yyyy form; for day 5 of month 3 it starts
     * 05-03-.
     */
    private val dashed = receiptDate.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
    /**
     * Lazy, so the PNG is drawn at most once per test and only by tests that use it; the
     * assertions expect its Date line to read as receiptDate and TOTAL £12.50 to give 12.50 in
     * pounds.
     */
    private val receipt by lazy { render("CORNER MARKET", "Date ${receiptDate.format(dayFirst)}", "Bread 1.20", "TOTAL £12.50") }

    /**
     * Runs before each test; sCache is private and static, hence setAccessible and get(null), and
     * clearing it makes FileProvider build roots from the current test's folders.
     */
    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots statically, while every test gets a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Test
    fun startShowsMainScreen() {
        // Prints the whole semantics tree with no depth limit, so a failing text lookup can be
        // diagnosed from the test output.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        // onNodeWithText expects a single match, so each of these texts must appear on exactly one
        // node.
        listOf("Receipt Capture", "Receipt destination email", "Take photo", "Choose existing image", "Privacy", "BRIGHTLEAF.EXAMPLE")
            .forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals("Receipt Capture", activity.getString(R.string.app_name))
        // Compares the application theme set in the manifest, not the activity's own.
        assertEquals(R.style.Theme_BeltaviaReceiptCapture, activity.applicationInfo.theme)
    }

    @Test
    fun destinationEmailIsSavedAndChecked() {
        // Photographing first puts the Email receipt button and its hint on screen.
        photograph(receipt)
        emailField().performTextReplacement("not-an-email")
        // The invalid address must also mark the field with error semantics, not only show the
        // hint.
        compose.onNode(hasText("not-an-email") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertExists()
        compose.onNodeWithText("Email receipt").assertIsNotEnabled()
        compose.onNodeWithText("Enter the receipt destination email above.").assertExists()

        // Surrounding spaces are typed on purpose: the value stored in preferences must come back
        // trimmed.
        emailField().performTextReplacement("  claims@company.example ")
        val saved = activity.getSharedPreferences("beltavia_receipt_capture", Context.MODE_PRIVATE).getString("work_email", null)
        assertEquals("claims@company.example", saved)
        // After the activity is rebuilt, the field must show the saved address again and the
        // button must be enabled.
        compose.activityRule.scenario.recreate()
        // A substring match, so the check does not depend on what other text is merged into the
        // field's node.
        compose.onNode(hasSetTextAction() and hasText("claims@company.example", substring = true)).assertExists()
        compose.onNodeWithText("Email receipt").assertIsEnabled()
    }

    @Test
    fun takePhotoReadsTheReceipt() {
        photograph(receipt)
        compose.onNode(hasSetTextAction() and hasText("CORNER MARKET")).assertExists()
        // The editable date field holds the day-first form, dd/MM/yyyy.
        compose.onNode(hasSetTextAction() and hasText(receiptDate.format(dayFirst))).assertExists()
        compose.onNode(hasSetTextAction() and hasText("12.50")).assertExists()
        // Amount and currency sign sit in separate fields, so 12.50 and £ are matched on their
        // own.
        compose.onNode(hasSetTextAction() and hasText("£")).assertExists()
        compose.onNodeWithText("$dashed - £12.50").assertExists()
        // The first attachment of a session is numbered 001 and uses the code GBP where the
        // subject shows £.
        compose.onNodeWithText("${dashed}_GBP12.50_receipt_001.jpg").assertExists()
    }

    @Test
    fun cancelledPhotoIsReported() {
        // No bytes are written and the result is RESULT_CANCELED.
        answerCamera(null, Activity.RESULT_CANCELED)
        compose.onNodeWithText("Photo cancelled.").assertExists()
    }

    @Test
    fun unreadableImagesShowTheirMessages() {
        // With no lines, render gives a blank white 900 by 100 image, so the recognizer finds no
        // text.
        answerCamera(render())
        awaitText("No readable text was found. Try a clearer, flatter photo in good light.")
        // These bytes cannot be decoded as an image, so recognition fails rather than returning
        // empty text.
        answerCamera("not an image".toByteArray())
        awaitText("Receipt reading failed. You can retake the photo or choose an existing image.")
        // The target is deleted before RESULT_OK is returned, so the activity finds nothing to
        // open.
        answerCamera(null, delete = true)
        awaitText("I couldn't open that image. Please try taking the photo again.")
    }

    @Test
    fun chooseExistingImageCopiesItIntoTheCache() {
        // A file URI in the app's files folder, which the activity must copy rather than read in
        // place.
        val picked = File(activity.filesDir, "picked.png").apply { writeBytes(receipt) }
        answerPicker(Uri.fromFile(picked))
        awaitText("Check before emailing")
        // Imported copies go to cache/receipts with the receipt_import_ prefix; listFiles returns
        // null if that folder is missing, failing the test at the !!.
        val copies = File(activity.cacheDir, "receipts").listFiles()!!.filter { it.name.startsWith("receipt_import_") }
        assertEquals(1, copies.size)
        assertArrayEquals(receipt, copies[0].readBytes())
        compose.onNodeWithText("$dashed - £12.50").assertExists()

        // The file does not exist, so copying it fails and its own message is shown.
        answerPicker(Uri.fromFile(File(activity.filesDir, "missing.png")))
        compose.onNodeWithText("I couldn't copy that image. Please choose another receipt photo.").assertExists()
    }

    @Test
    fun editedFieldsDriveSubjectAndName() {
        // The email is set first, so afterwards only the date decides whether sending is enabled.
        emailField().performTextReplacement("claims@company.example")
        photograph(receipt)
        // The field is found by its label; single-digit day and month are accepted and shown
        // zero-padded.
        compose.onNode(hasSetTextAction() and hasText("Date")).performTextReplacement("1/2/2026")
        // The decimal comma is read as a point and the amount is shown to two places, 7,5 becoming
        // 7.50.
        compose.onNode(hasSetTextAction() and hasText("Final value")).performTextReplacement("7,5")
        compose.onNodeWithText("01-02-2026 - £7.50").assertExists()
        compose.onNodeWithText("01-02-2026_GBP7.50_receipt_001.jpg").assertExists()

        // A month and year with no day cannot be parsed, so the date hint appears and sending is
        // disabled.
        compose.onNode(hasSetTextAction() and hasText("Date")).performTextReplacement("12/2026")
        compose.onNodeWithText("Check the receipt date (DD/MM/YYYY).").assertExists()
        compose.onNodeWithText("Email receipt").assertIsNotEnabled()
    }

    @Test
    fun emailReceiptSharesTheNamedPhoto() {
        emailField().performTextReplacement("claims@company.example")
        photograph(receipt)
        compose.onNodeWithText("Email receipt").performScrollTo().performClick()

        // Robolectric records the activity started by the click instead of launching it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33; the suppression keeps the test
        // on one call for every level.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        assertArrayEquals(arrayOf("claims@company.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("$dashed - £12.50", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Merchant: CORNER MARKET"))
        // The read grant lets the receiving mail app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The shared file already carries the receipt's name, not its cache name.
        assertEquals("${dashed}_GBP12.50_receipt_001.jpg", stream.lastPathSegment)
        // The attachment must hold the photographed bytes unchanged.
        assertArrayEquals(receipt, activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
        // After a send, the counter moves on, so the next attachment name ends in 002.
        compose.onNodeWithText("${dashed}_GBP12.50_receipt_002.jpg").assertExists()
    }

    @Test
    fun viewOcrTextShowsAndHidesIt() {
        photograph(receipt)
        compose.onNodeWithText("View OCR text").performScrollTo().performClick()
        // Substring match, since the OCR text is shown as one block holding every line.
        compose.onNodeWithText("TOTAL £12.50", substring = true).assertExists()
        compose.onNodeWithText("Hide OCR text").performScrollTo().performClick()
        compose.onNodeWithText("TOTAL £12.50", substring = true).assertDoesNotExist()
    }

    /**
     * The email field is found by its label text.
     */
    private fun emailField() = compose.onNode(hasSetTextAction() and hasText("Work or expenses email"))

    private fun photograph(image: ByteArray) {
        answerCamera(image)
        // The review heading appears only after recognition finishes.
        awaitText("Check before emailing")
    }

    /** Plays the camera app: writes [image] into the TakePicture target and answers [result]. */
    private fun answerCamera(image: ByteArray?, result: Int = Activity.RESULT_OK, delete: Boolean = false) {
        compose.onNodeWithText("Take photo").performScrollTo().performClick()
        // The click starts the camera request, and Robolectric hands it back here instead of
        // opening a camera.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val target = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        image?.let { bytes -> activity.contentResolver.openOutputStream(target)!!.use { it.write(bytes) } }
        // Deleting after any write leaves the activity a URI that no longer opens.
        if (delete) activity.contentResolver.delete(target, null, null)
        // Delivers the result with no data Intent; the test expects the result code and the file
        // at the target to be enough.
        shadowOf(activity).receiveResult(request, result, null)
        // Lets Compose settle after the result, although recognition may still be running on its
        // own thread.
        compose.waitForIdle()
    }

    /** Plays the picker: answers GetContent with [uri]. */
    private fun answerPicker(uri: Uri) {
        compose.onNodeWithText("Choose existing image").performScrollTo().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker must be asked for any image type.
        assertEquals("image/*", request.type)
        // The chosen URI travels as the result Intent's data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    private fun awaitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A receipt photo: [lines] drawn black on white, as tesseract reads them. */
    private fun render(vararg lines: String): ByteArray {
        // Height grows 80 pixels per line plus a 100-pixel margin: four lines give 420, and the
        // last baseline at 340 leaves 80 below it.
        val image = BufferedImage(900, 100 + 80 * lines.size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = java.awt.Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            lines.forEachIndexed { index, line -> drawString(line, 40, 100 + 80 * index) }
            // Disposed before encoding, so all drawing is finished when the image is written.
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
