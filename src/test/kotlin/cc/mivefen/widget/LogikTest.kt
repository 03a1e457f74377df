/*
 * Checks the pure logic: how gefuehlteTemp adjusts for each input and caps it, einstufung's class
 * bounds, the colour and icon for each class and fmt's decimal comma.
 */
package cc.mivefen.widget

import org.junit.Assert.assertEquals
import org.junit.Test

class LogikTest {
    @Test
    fun gefuehlteTempZaehltJedenEinflussBisZuSeinerGrenze() {
        assertEquals(20.0, gefuehlteTemp(20.0, 0.0, 0.0, 3, 10.0), 1e-9)
        // Radiation 400 adds 2; at 2000 the addition stops at 4.
        assertEquals(22.0, gefuehlteTemp(20.0, 400.0, 0.0, 3, 0.0), 1e-9)
        assertEquals(24.0, gefuehlteTemp(20.0, 2000.0, 0.0, 3, 0.0), 1e-9)
        // Precipitation 5 subtracts 4, weather codes 45 and 48 subtract 2 each, and wind 25
        // subtracts 1.5, reaching at most 3 at 90.
        assertEquals(16.0, gefuehlteTemp(20.0, 0.0, 5.0, 3, 0.0), 1e-9)
        assertEquals(18.0, gefuehlteTemp(20.0, 0.0, 0.0, 45, 0.0), 1e-9)
        assertEquals(18.0, gefuehlteTemp(20.0, 0.0, 0.0, 48, 0.0), 1e-9)
        assertEquals(18.5, gefuehlteTemp(20.0, 0.0, 0.0, 3, 25.0), 1e-9)
        assertEquals(17.0, gefuehlteTemp(20.0, 0.0, 0.0, 3, 90.0), 1e-9)
    }

    @Test
    fun grenzenGehoerenZurWaermerenKlasseUnbekanntesWieLangLang() {
        // 12.0 and 22.0 fall into the warmer class; unknown "?" gets lang-lang's colour and icon.
        assertEquals(listOf("lang-lang", "lang-kurz", "lang-kurz", "kurz-kurz"), listOf(11.99, 12.0, 21.99, 22.0).map(::einstufung))
        assertEquals(listOf(0xFF5DBB63.toInt(), 0xFFF2B134.toInt(), 0xFF7FB2E5.toInt(), 0xFF7FB2E5.toInt()),
            listOf("kurz-kurz", "lang-kurz", "lang-lang", "?").map(::farbe))
        assertEquals(listOf(R.drawable.ic_kurz_kurz, R.drawable.ic_lang_kurz, R.drawable.ic_lang_lang, R.drawable.ic_lang_lang),
            listOf("kurz-kurz", "lang-kurz", "lang-lang", "?").map(::icon))
        assertEquals("12,3°", fmt(12.34))
    }
}
