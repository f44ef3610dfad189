/*
 * A stub update record makes the app offer a newer version at launch. The test then accepts the
 * offer with the remote. It checks the intent handed to the system installer: an APK type and a
 * content address under the app's update authority.
 */
package com.quavolix.app.update

import android.content.Intent
import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** App update: a newer version is offered at the start, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class MiseAJourTest {

    @Test
    fun uneVersionPlusRecenteVaALInstallateur() {
        // A tab-separated record: the update file, a number, the version name, the APK file name
        // and its release note.
        ServicesEnLigne("update\tversion.json\t1000390\t0.0.390\tquavolix-0.0.390.apk\tLecture plus fluide.\n").use { app ->
            app.lancer()
            // Up to 30 seconds for the check, which runs at launch.
            app.attendreTexte("Version 0.0.390", 30.0)
            assertTrue(app.voit("Lecture plus fluide."))
            // Down to the offer's button, then OK accepts it.
            Appareil.touche("DPAD_DOWN")
            Appareil.touche("DPAD_CENTER")
            var intention: Intent? = null
            // nextStartedActivity takes the intent out of Robolectric's queue, so the first one
            // caught is kept instead of being polled again.
            assertTrue(Appareil.attendreQue({
                intention = intention ?: shadowOf(app.activite).nextStartedActivity
                intention != null
            }, 20.0))
            assertEquals("application/vnd.android.package-archive", intention!!.type)
            // The downloaded APK is handed over through the app's updates content authority under
            // its own file name.
            assertEquals("content://com.quavolix.app.updates/quavolix-0.0.390.apk", intention!!.data.toString())
        }
    }
}
