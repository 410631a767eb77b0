/*
 * Extracts merchant, date, total and currency from free-form receipt text, and formats chosen
 * values into a subject line and an attachment file name. parse splits the text into trimmed
 * non-blank lines and passes them to separate finders for date, total and merchant. Each finder
 * collects every regex match as a candidate and scores it by the words on its line and the line's
 * position, and the highest score wins. Currency comes from the whole text unless the winning
 * total carried its own symbol, and no state is kept between calls.
 */
package uk.co.beltavia.receiptcapture

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.abs

object ReceiptParser {
    data class ParsedReceipt(
        val merchant: String = "",
        val date: LocalDate? = null,
        val total: BigDecimal? = null,
        val currency: String = "£",
        val rawText: String = ""
    )

    /**
     * Matches two-digit-or-less fields such as "05/04/24"; findDate decides which field is the
     * day.
     */
    private val numericDate = Regex("\\b([0-3]?\\d)[/.-]([0-3]?\\d)[/.-](\\d{2,4})\\b")
    /**
     * Year-first dates only for 19xx and 20xx, so "2024-04-05" is read as year, month, day.
     */
    private val isoDate = Regex("\\b(20\\d{2}|19\\d{2})[-/.]([01]?\\d)[-/.]([0-3]?\\d)\\b")
    private val monthNames = mapOf(
        "jan" to 1, "january" to 1,
        "feb" to 2, "february" to 2,
        "mar" to 3, "march" to 3,
        "apr" to 4, "april" to 4,
        "may" to 5,
        "jun" to 6, "june" to 6,
        "jul" to 7, "july" to 7,
        "aug" to 8, "august" to 8,
        "sep" to 9, "sept" to 9, "september" to 9,
        "oct" to 10, "october" to 10,
        "nov" to 11, "november" to 11,
        "dec" to 12, "december" to 12
    )
    /**
     * The month word is any 3 to 9 letters; words not in monthNames are dropped in findDate.
     */
    private val dayMonthName = Regex(
        "\\b([0-3]?\\d)(?:st|nd|rd|th)?\\s+([A-Za-z]{3,9})[,]?\\s+(\\d{2,4})\\b",
        RegexOption.IGNORE_CASE
    )
    private val monthNameDay = Regex(
        "\\b([A-Za-z]{3,9})\\s+([0-3]?\\d)(?:st|nd|rd|th)?[,]?\\s+(\\d{2,4})\\b",
        RegexOption.IGNORE_CASE
    )
    // An amount never ends before a digit, so "1234.56" falls to the second form instead of "123".
    private val moneyRegex = Regex("(?:(£|€|\\$)\\s*)?(\\d{1,3}(?:[, .]\\d{3})*(?:[.,]\\d{1,2})?|\\d+(?:[.,]\\d{1,2})?)(?!\\d)")

    /**
     * The finders are independent, so their call order does not change the result.
     */
    fun parse(text: String): ParsedReceipt {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        val date = findDate(lines)
        val currency = detectCurrency(text)
        val total = findTotal(lines, currency)
        val merchant = findMerchant(lines)
        /**
         * A symbol attached to the winning amount overrides the currency detected from the whole
         * text.
         */
        return ParsedReceipt(
            merchant = merchant,
            date = date,
            total = total?.first,
            currency = total?.second ?: currency,
            rawText = text
        )
    }

    private fun findDate(lines: List<String>): LocalDate? {
        data class Candidate(val date: LocalDate, val score: Int)

        // Scoring depends on the current date, so the same text can pick a different date on
        // another day.
        val today = LocalDate.now()
        val candidates = mutableListOf<Candidate>()
        fun add(index: Int, date: LocalDate?) {
            if (date == null) return
            val lower = lines[index].lowercase(Locale.UK)
            val labelScore = when {
                lower.contains("transaction date") || lower.contains("purchase date") -> 45
                lower.contains(Regex("\\bdate\\b")) -> 35
                index < 8 -> 12
                else -> 0
            }
            /**
             * Closeness to today adds up to 20, e.g. 5 days away gives 15, and 20 or more days,
             * past or future, gives 0.
             */
            val proximityScore = (20 - (abs(date.toEpochDay() - today.toEpochDay()).coerceAtMost(20))).toInt()
            /**
             * Drops dates more than 15 years from today or more than a year ahead, after scoring,
             * so they never become candidates.
             */
            if (abs(date.year - today.year) > 15 || date.isAfter(today.plusYears(1))) return
            candidates += Candidate(date, labelScore + proximityScore)
        }
        lines.forEachIndexed { index, line ->
            isoDate.findAll(line).forEach {
                add(index, safeDate(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()))
            }
            numericDate.findAll(line).forEach {
                val first = it.groupValues[1].toInt()
                val second = it.groupValues[2].toInt()
                val year = normaliseYear(it.groupValues[3].toInt())
                // Day-first unless the second field can only be a day
                add(index, if (second > 12 && first <= 12) safeDate(year, first, second) else safeDate(year, second, first))
            }
            dayMonthName.findAll(line).forEach {
                // Skips words such as "Table" that merely look like month names.
                val month = monthNames[it.groupValues[2].lowercase(Locale.UK)] ?: return@forEach
                val year = normaliseYear(it.groupValues[3].toInt())
                add(index, safeDate(year, month, it.groupValues[1].toInt()))
            }
            monthNameDay.findAll(line).forEach {
                val month = monthNames[it.groupValues[1].lowercase(Locale.UK)] ?: return@forEach
                val year = normaliseYear(it.groupValues[3].toInt())
                add(index, safeDate(year, month, it.groupValues[2].toInt()))
            }
        }
        // maxByOrNull keeps the first of equal scores, so an earlier line wins ties.
        return candidates.maxByOrNull { it.score }?.date
    }

    /**
     * Two-digit years split at 70: "69" gives 2069 and "70" gives 1970; wrong centuries are then
     * dropped by the range check in findDate.
     */
    private fun normaliseYear(year: Int): Int = when {
        year >= 100 -> year
        year >= 70 -> 1900 + year
        else -> 2000 + year
    }

    /**
     * Impossible dates such as 31 February or month 13 become null instead of throwing.
     */
    private fun safeDate(year: Int, month: Int, day: Int): LocalDate? = try {
        LocalDate.of(year, month, day)
    } catch (_: Exception) {
        null
    }

    private fun findTotal(lines: List<String>, defaultCurrency: String): Pair<BigDecimal, String>? {
        data class MoneyCandidate(val value: BigDecimal, val currency: String, val score: Int, val order: Int)

        val candidates = mutableListOf<MoneyCandidate>()
        var order = 0
        lines.forEachIndexed { index, line ->
            val lower = line.lowercase(Locale.UK)
            // The first matching label wins. "subtotal" does not match the word-bounded "total",
            // but "sub total" does and is then cancelled by the penalty below.
            val labelScore = when {
                lower.contains("grand total") -> 130
                lower.contains("amount due") || lower.contains("balance due") || lower.contains("total due") -> 125
                lower.contains(Regex("\\btotal\\b")) -> 110
                lower.contains("amount paid") || lower.contains("paid") -> 100
                lower.contains("card total") || lower.contains("card payment") -> 90
                else -> 15
            }
            var negativeScore = 0
            if (lower.contains("subtotal") || lower.contains("sub total")) negativeScore -= 130
            if (lower.contains(Regex("\\bvat\\b|\\btax\\b"))) negativeScore -= 90
            if (lower.contains("change") || lower.contains("cashback")) negativeScore -= 120
            if (lower.contains("tender") || lower.contains("cash given")) negativeScore -= 70
            if (lower.contains(Regex("\\bdate\\b|\\btime\\b"))) negativeScore -= 60
            // Amounts in the last eight lines get a small bonus, e.g. "Total £12.50" there scores
            // 110 + 8 = 118.
            val position = if (index >= lines.size - 8) 8 else 0
            val score = labelScore + negativeScore + position
            moneyRegex.findAll(line).forEach { match ->
                val raw = match.groupValues[2]
                val labelled = match.groupValues[1]
                // Bare whole numbers only count on strongly labelled lines
                if (labelled.isBlank() && !raw.contains('.') && !raw.contains(',') && score < 80) return@forEach
                val value = parseMoney(raw) ?: return@forEach
                // Zero and amounts above one million are rejected; the regex has no sign, so
                // negatives cannot appear.
                if (value <= BigDecimal.ZERO || value > BigDecimal("1000000")) return@forEach
                val currency = labelled.ifBlank { defaultCurrency }
                candidates += MoneyCandidate(value, currency, score, order++)
            }
        }
        // Equal scores go to the later amount, because the highest order wins the tie.
        val best = candidates.maxWithOrNull(compareBy<MoneyCandidate> { it.score }.thenBy { it.order }) ?: return null
        // Always two decimals, e.g. 12.5 becomes 12.50.
        return best.value.setScale(2, RoundingMode.HALF_UP) to best.currency
    }

    /**
     * Works out whether commas or dots are decimal marks: with both present, the later one is the
     * decimal, so "1.234,56" and "1,234.56" both give 1234.56. A lone comma such as "12,50" gives
     * 12.50.
     */
    private fun parseMoney(raw: String): BigDecimal? {
        val normalised = when {
            raw.contains(',') && raw.contains('.') -> if (raw.lastIndexOf(',') > raw.lastIndexOf('.')) raw.replace(".", "").replace(',', '.') else raw.replace(",", "")
            // A last separator with three digits after it groups thousands ("1,234", "1.234"); else it is the decimal mark.
            raw.contains(',') -> if (raw.length - raw.lastIndexOf(',') == 4) raw.replace(",", "") else raw.replace(',', '.')
            // Same rule as for commas: "1.234" gives 1234, while "12.5" stays a decimal.
            raw.contains('.') && raw.length - raw.lastIndexOf('.') == 4 -> raw.replace(".", "")
            else -> raw
        }.replace(" ", "")
        // Spaces used as grouping are removed first, so "1 234.56" gives 1234.56; malformed text
        // gives null.
        return normalised.toBigDecimalOrNull()
    }

    private fun findMerchant(lines: List<String>): String {
        // Matching is by substring, so any line containing words such as "date" or "tax" is
        // skipped as a merchant name.
        val ignore = Regex("receipt|invoice|tax|vat|\\btel\\b|telephone|date|time|cashier|server|table|transaction|merchant id|terminal|www\\.|https?", RegexOption.IGNORE_CASE)
        // Takes the first of the top ten lines that is 2 to 60 characters, has a letter and is
        // less than half digits; returns "" if none fits.
        return lines.take(10).firstOrNull { line ->
            line.length in 2..60 && line.any { it.isLetter() } && !ignore.containsMatchIn(line) && line.count { it.isDigit() } < line.length / 2
        }.orEmpty()
    }

    /**
     * When several currencies appear, £ is preferred over €, and € over $; with none, £ is
     * assumed.
     */
    private fun detectCurrency(text: String): String = when {
        text.contains('£') || Regex("\\bGBP\\b").containsMatchIn(text.uppercase(Locale.UK)) -> "£"
        text.contains('€') || Regex("\\bEUR\\b").containsMatchIn(text.uppercase(Locale.UK)) -> "€"
        text.contains('$') || Regex("\\bUSD\\b").containsMatchIn(text.uppercase(Locale.UK)) -> "$"
        else -> "£"
    }

    /**
     * Formats are tried in order and the first that parses wins, e.g. "5/4/2024" gives 5 April;
     * anything else returns null.
     */
    fun parseEditableDate(value: String): LocalDate? {
        val formats = listOf(DateTimeFormatter.ofPattern("d/M/uuuu"), DateTimeFormatter.ofPattern("d-M-uuuu"), DateTimeFormatter.ISO_LOCAL_DATE)
        formats.forEach { format ->
            try {
                return LocalDate.parse(value.trim(), format)
            } catch (_: DateTimeParseException) {
            }
        }
        return null
    }

    /**
     * 5 April 2024, "£" and 12.5 give "05-04-2024 - £12.50".
     */
    fun subject(date: LocalDate, currency: String, total: BigDecimal): String =
        "${date.format(DateTimeFormatter.ofPattern("dd-MM-uuuu"))} - $currency${total.setScale(2, RoundingMode.HALF_UP).toPlainString()}"

    fun attachmentFileName(receiptDate: LocalDate, currency: String, total: BigDecimal, receiptNumber: Int): String {
        val datePart = receiptDate.format(DateTimeFormatter.ofPattern("dd-MM-uuuu"))
        // Unknown currencies keep only A–Z and 0–9 after upper-casing, so " us$ " becomes "US" and
        // symbol-only input becomes "VALUE".
        val currencyPart = when (currency.trim()) {
            "£" -> "GBP"
            "€" -> "EUR"
            "$" -> "USD"
            else -> currency.trim().uppercase(Locale.UK).replace(Regex("[^A-Z0-9]"), "").ifBlank { "VALUE" }
        }
        val valuePart = total.setScale(2, RoundingMode.HALF_UP).toPlainString()
        // Numbers below 1 become 1 and are padded to three digits, so 7 gives "007" while 1234
        // stays "1234".
        val receiptPart = receiptNumber.coerceAtLeast(1).toString().padStart(3, '0')
        // E.g. "05-04-2024_GBP12.50_receipt_001.jpg".
        return "${datePart}_${currencyPart}${valuePart}_receipt_${receiptPart}.jpg"
    }
}
