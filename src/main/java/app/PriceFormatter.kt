package app

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats the widgets' prices, changes and times, with Persian digits for the Persian locale. */
object PriceFormatter {

    /** [value] with [decimals] decimals and digit grouping, e.g. 1234.5 with 2 gives "1,234.50". */
    fun formatPrice(value: Double, decimals: Int, persian: Boolean): String {
        val pattern = if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0"
        return digits(DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(value), persian)
    }

    /** A signed percentage with two decimals, e.g. 5.0 gives "+5.00%". */
    fun formatChange(percent: Double, persian: Boolean): String =
        digits(String.format(Locale.US, "%+.2f%%", percent), persian)

    /** The local hours and minutes of [epochMillis], e.g. "14:05". */
    fun formatTime(epochMillis: Long, persian: Boolean): String =
        digits(SimpleDateFormat("HH:mm", Locale.US).format(Date(epochMillis)), persian)

    private fun digits(text: String, persian: Boolean): String =
        if (!persian) text else text.map { c -> if (c in '0'..'9') '۰' + (c - '0') else c }.joinToString("")
}
