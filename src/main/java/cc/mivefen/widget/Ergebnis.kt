/*
 * Bundles the hourly values, the lowest felt temperature and its verdict.
 */
package cc.mivefen.widget

data class Ergebnis(val stunden: List<Stunde>, val minGefuehlt: Double, val urteil: String)
