/*
 * Holds one hour's time text, temperature and felt temperature.
 */
package cc.mivefen.widget

data class Stunde(val zeit: String, val temp: Double, val gefuehlt: Double)
