/*
 * Checks ReceiptParser.parse on newline-joined text for its choice of date, total, currency and
 * merchant, along with the helpers that read a typed date and build the subject and attachment
 * name. Dates are mostly built relative to today, so they stay inside the parser's window on any
 * run day. The formatter uses Locale.UK, so month names come out in English.
 */
package uk.co.beltavia.receiptcapture

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReceiptParserTest {
    private val today = LocalDate.now()
    /**
     * Locale.UK makes MMMM and MMM give English names such as March and Mar.
     */
    private fun format(date: LocalDate, pattern: String) = date.format(DateTimeFormatter.ofPattern(pattern, Locale.UK))
    private fun dateOf(vararg lines: String) = ReceiptParser.parse(lines.joinToString("\n")).date
    /**
     * toPlainString keeps the scale without an exponent, so 54.2 at scale 2 compares as "54.20".
     */
    private fun totalOf(vararg lines: String) = ReceiptParser.parse(lines.joinToString("\n")).total?.toPlainString()

    @Test
    fun datesInEachForm() {
        val day = today.minusDays(4)
        assertEquals(day, dateOf(format(day, "dd/MM/yyyy")))
        // A two-digit year must still land in the right century.
        assertEquals(day, dateOf(format(day, "d.M.yy")))
        assertEquals(day, dateOf(format(day, "yyyy-MM-dd")))
        assertEquals(day, dateOf(format(day, "d MMMM yyyy")))
        assertEquals(day, dateOf(format(day, "MMM d, yyyy")))
        // A second field over 12 can only be the day.
        val late = LocalDate.of(today.year - 1, 3, 25)
        // 25 cannot be a month, so 03/25 is read month-first as 25 March, last year so it is in
        // the past.
        assertEquals(late, dateOf("03/25/${late.year}"))
        // Impossible dates and dates over 15 years away are no candidates.
        assertNull(dateOf("31/02/${today.year}", "01/01/${today.year - 16}"))
    }

    @Test
    fun labelledAndEarlierDatesWin() {
        val near = today.minusDays(1)
        val labelled = today.minusDays(5)
        // A "Date" label outweighs closeness to today.
        assertEquals(labelled, dateOf(format(near, "dd/MM/yyyy"), "Date: ${format(labelled, "dd/MM/yyyy")}"))
        // With both lines labelled, the Transaction date line still wins over the nearer Date
        // line.
        assertEquals(labelled, dateOf("Date ${format(near, "dd/MM/yyyy")}", "Transaction date ${format(labelled, "dd/MM/yyyy")}"))
        // On equal scores the earlier line wins.
        val other = today.minusDays(30)
        assertEquals(other, dateOf(format(other, "dd/MM/yyyy"), format(other.minusDays(1), "dd/MM/yyyy")))
    }

    @Test
    fun totalsByLabel() {
        // Grand total beats a plain Total, and the larger Cash figure is not taken.
        assertEquals("54.20", totalOf("Coffee 3.20", "Total 50.00", "Grand total 54.20", "Cash 60.00"))
        assertEquals("18.00", totalOf("Subtotal 15.00", "VAT 3.00", "Total 18.00", "Change 2.00"))
        // The amount due wins; tender and change amounts are passed over.
        assertEquals("9.99", totalOf("Amount due 9.99", "Card payment 9.99", "Tender 20.00", "Change 10.01"))
        // Bare whole numbers count only on strongly labelled lines.
        assertEquals("42.00", totalOf("Table 7", "Covers 3", "Total 42"))
        // Ties go to the later amount.
        assertEquals("12.00", totalOf("Total 10.00", "Total 12.00"))
    }

    @Test
    fun totalSeparators() {
        assertEquals("1234.56", totalOf("Total 1,234.56"))
        // Three digits after one comma read as thousands, giving 1234.00 rather than 1.234.
        assertEquals("1234.00", totalOf("Total 1,234"))
        // With both separators, the last one is the decimal mark, so 1.234,56 gives 1234.56.
        assertEquals("1234.56", totalOf("Total €1.234,56"))
        assertEquals("1234.56", totalOf("Total 1 234,56"))
        // One digit after a comma makes it decimal: 12,5 becomes 12.50.
        assertEquals("12.50", totalOf("Total 12,5"))
        assertEquals("1234.56", totalOf("Total £1234.56"))
    }

    @Test
    fun currencyDetection() {
        assertEquals("€", ReceiptParser.parse("Total €8.40").currency)
        // The code USD in the text gives the $ sign.
        assertEquals("$", ReceiptParser.parse("Paid in USD\nTotal 8.40").currency)
        // With both signs in the text and none on the total, £ is chosen.
        assertEquals("£", ReceiptParser.parse("Total 8.40\nSterling £ or dollars $").currency)
        // With no currency anywhere, £ is the default.
        assertEquals("£", ReceiptParser.parse("Total 8.40").currency)
        // The sign on the total itself wins over the text's currency.
        assertEquals("$", ReceiptParser.parse("Prices in GBP\nTotal $8.40").currency)
    }

    @Test
    fun merchantSkipsHeaderNoise() {
        // The RECEIPT heading, the Tel line and the bare number line are all passed over.
        assertEquals("The Old Bakery", ReceiptParser.parse("RECEIPT\nTel 01234 567890\n12345678\nThe Old Bakery\nTotal 4.00").merchant)
        // With no usable line, merchant is an empty string, not null.
        assertEquals("", ReceiptParser.parse("VAT No 123\n4.00").merchant)
    }

    @Test
    fun editableDateSubjectAndAttachmentName() {
        // Surrounding spaces are trimmed, and single-digit day and month are accepted.
        assertEquals(LocalDate.of(2026, 2, 1), ReceiptParser.parseEditableDate(" 1/2/2026 "))
        assertEquals(LocalDate.of(2026, 2, 1), ReceiptParser.parseEditableDate("01-02-2026"))
        assertEquals(LocalDate.of(2026, 2, 1), ReceiptParser.parseEditableDate("2026-02-01"))
        // A year and month without a day give null.
        assertNull(ReceiptParser.parseEditableDate("2026/02"))

        val date = LocalDate.of(2026, 3, 9)
        // 12.5 is shown at two places, 12.50.
        assertEquals("09-03-2026 - £12.50", ReceiptParser.subject(date, "£", BigDecimal("12.5")))
        // Index 0 gives 001, 2 gives 002 and 1234 keeps all four digits.
        assertEquals("09-03-2026_GBP12.50_receipt_001.jpg", ReceiptParser.attachmentFileName(date, "£", BigDecimal("12.5"), 0))
        // The sign is trimmed and uppercased, so " kr " becomes KR.
        assertEquals("09-03-2026_KR3.00_receipt_1234.jpg", ReceiptParser.attachmentFileName(date, " kr ", BigDecimal(3), 1234))
        // For ¥ the name uses VALUE instead of a code.
        assertEquals("09-03-2026_VALUE3.00_receipt_002.jpg", ReceiptParser.attachmentFileName(date, "¥", BigDecimal(3), 2))
    }
}
