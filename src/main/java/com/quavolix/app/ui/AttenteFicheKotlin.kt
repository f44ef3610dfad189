/*
 * Kotlin form of AttenteFicheKt.resumeEnAttente, for the Kotlin fiches that import it by name.
 */
@file:JvmName("AttenteFicheKotlin")

package com.quavolix.app.ui

import android.widget.TextView

fun resumeEnAttente(vue: TextView) = AttenteFicheKt.resumeEnAttente(vue)
