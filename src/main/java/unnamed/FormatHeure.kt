/*
 * Writes a time in milliseconds with the given format, as a guide grid shows its hours.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date

fun Long.formatHeure(format: SimpleDateFormat): String = format.format(Date(this))
