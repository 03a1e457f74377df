package cc.mivefen.widget

import java.util.Locale

// Schwellen der Einstufung nach gefühlter Temperatur.
const val GRENZE_UNTEN = 12.0   // gefühlt <12 °C  -> lang-lang
const val GRENZE_OBEN = 22.0    // gefühlt >=22 °C -> kurz-kurz, sonst lang-kurz
private fun clamp01(x: Double) = x.coerceIn(0.0, 1.0)

/** Gefühlte Temperatur: 2-m-Temperatur plus Sonne, minus Regen, Nebel (Code 45/48) und Wind. */
fun gefuehlteTemp(temp: Double, strahlung: Double, niederschlag: Double, code: Int, windKmh: Double): Double {
    // Example: 400 W/m² gives 0.5, so +2 °C. Anything at or above 800 caps at +4.
    val sonne = clamp01(strahlung / 800.0)       // Sonne: bis zu +4 °C
    val nass = clamp01(niederschlag / 1.0)       // starker Regen: bis zu -4 °C
    val nebel = if (code == 45 || code == 48) 1.0 else 0.0   // Nebel: -2 °C
    // Below 10 km/h wind has no effect. Example: 25 km/h gives 0.5, so -1.5 °C.
    val wind = clamp01((windKmh - 10.0) / 30.0)  // ab 40 km/h: -3 °C
    return temp + 4.0 * sonne - 4.0 * nass - 2.0 * nebel - 3.0 * wind
}

/**
 * Boundaries belong to the warmer class: exactly 12.0 is lang-kurz, exactly 22.0 is kurz-kurz.
 */
fun einstufung(t: Double): String = when {
    t < GRENZE_UNTEN -> "lang-lang"
    t < GRENZE_OBEN -> "lang-kurz"
    else -> "kurz-kurz"
}

/**
 * Any unknown verdict falls through to the lang-lang colour; icon() does the same.
 */
fun farbe(urteil: String): Int = when (urteil) {
    "kurz-kurz" -> 0xFF5DBB63.toInt()
    "lang-kurz" -> 0xFFF2B134.toInt()
    else -> 0xFF7FB2E5.toInt()
}

fun icon(urteil: String): Int = when (urteil) {
    "kurz-kurz" -> R.drawable.ic_kurz_kurz
    "lang-kurz" -> R.drawable.ic_lang_kurz
    else -> R.drawable.ic_lang_lang
}

/**
 * The German locale gives a decimal comma: 12.34 becomes "12,3°".
 */
fun fmt(t: Double) = "%.1f°".format(Locale.GERMANY, t)
