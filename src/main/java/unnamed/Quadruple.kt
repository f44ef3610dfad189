package unnamed

import java.io.Serializable

/** Four values held together, read as first to fourth. */
data class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
) : Serializable
