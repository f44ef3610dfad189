/*
 * Holds a nullable Long, two flags and a DiagnosticImage cause as one immutable value.
 */
package com.quavolix.app.moteur

data class ImageCoupure(
    val sansImageS: Long?,
    val attend: Boolean,
    val lit: Boolean,
    val cause: DiagnosticImage.Cause,
)
