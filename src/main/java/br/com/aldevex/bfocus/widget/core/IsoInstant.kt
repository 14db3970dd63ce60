package br.com.aldevex.bfocus.widget.core

import kotlin.text.Regex

/**
 * ISO-8601/RFC-3339 → epoch MICROSSEGUNDOS. Calendário proléptico gregoriano
 * puro (sem java.time): frações > 6 dígitos TRUNCADAS (não arredondadas),
 * fração ausente ⇒ 0, TZ ausente ⇒ UTC, '+hhmm' válido.
 */
object IsoInstant {

    private val RE = Regex(
        """^(\d{4})-(\d{2})-(\d{2})[Tt ](\d{2}):(\d{2})(?::(\d{2})(?:[.,](\d+))?)?\s*(Z|z|[+-]\d{2}(?::?\d{2})?)?$""",
    )

    /** Epoch em µs, ou null se a string não for um datetime ISO reconhecido. */
    fun toEpochMicros(value: String): Long? {
        val m = RE.matchEntire(value.trim()) ?: return null
        val (y, mo, d, h, mi, s, frac, z) = m.destructured
        val year = y.toInt()
        val month = mo.toInt()
        val day = d.toInt()
        val hour = h.toInt()
        val minute = mi.toInt()
        val sec = s.ifEmpty { "0" }.toInt()
        // sec 60 is accepted as a leap second and counts as the next minute's first second.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59 || sec > 60) return null
        // Pad, then keep 6 digits: "5" → 500000, "1234567" → 123456, truncated.
        val micros = (frac + "000000").substring(0, 6).toLong()
        // Subtracting the offset converts to UTC: 12:00+03:00 gives offMin 180, so 09:00Z.
        val offMin = when (z) {
            "", "Z", "z" -> 0
            else -> {
                // ':' is dropped first, so "+05:30" and "+0530" both give 330 minutes; "+05" gives
                // 300.
                val body = z.substring(1).replace(":", "")
                val hh = body.substring(0, 2).toInt()
                val mm = if (body.length >= 4) body.substring(2, 4).toInt() else 0
                (hh * 60 + mm) * (if (z[0] == '-') -1 else 1)
            }
        }
        val secs = daysFromCivil(year, month, day) * 86_400L + hour * 3_600L + minute * 60L + sec - offMin * 60L
        return secs * 1_000_000L + micros
    }

    /** true se `a` é cronologicamente posterior a `b`. Cai em compare lexicográfico se irreconhecível. */
    fun isAfter(a: String, b: String): Boolean {
        val x = toEpochMicros(a)
        val y = toEpochMicros(b)
        // Falls back to string order when either value fails to parse.
        return if (x != null && y != null) x > y else a.compareTo(b) > 0
    }

    // Dias desde 1970-01-01 do calendário proléptico gregoriano.
    private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // Years start in March, so the leap day lands at the end of the year.
        val y = if (m <= 2) y0 - 1 else y0
        // Kotlin `/` truncates toward zero; subtracting 399 makes era round down for negative
        // years.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 is the day count from 0000-03-01 to 1970-01-01, so 1970-01-01 maps to 0.
        return era * 146097L + doe - 719468L
    }
}
