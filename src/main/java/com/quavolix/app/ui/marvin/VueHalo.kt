/*
 * A plain view that only paints its background drawable (a halo or a beam) and lets the home tiles
 * fade and scale it.
 */
package com.quavolix.app.ui.marvin

import android.content.Context
import android.view.View

/** Une vue qui ne peint que son fond : le halo ou le faisceau d'une case de l'accueil. */
class VueHalo(context: Context) : View(context)
