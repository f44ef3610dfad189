/*
 * Hosts the phone UI in portrait. onCreate initialises translations, creates DemarrageTelephone,
 * builds the CadreTelephone view tree, registers the system back callback and the casting link,
 * then starts demarrage. Every key and touch is reported to FermetureAuto before normal dispatch,
 * and onPause and onResume hand background time to it. onResume stops early when FermetureAuto has
 * recreated the activity. Features plug in through the surResultat, surTouche and surPermission
 * hooks, which see events before the default handling.
 */
package com.quavolix.app.telephone

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.window.OnBackInvokedCallback
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.DerniereFermetureFlux
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Kit
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.cadre.RegleToucheRetour
import com.quavolix.app.telephone.reglages.ReglagesTelephone
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.update.UpdateCoordinator
import unnamed.BackDispatch

/**
 * Activité principale de l'appli sur téléphone, en portrait.
 */
class TelephoneActivity : Activity() {

    /**
     * Both are set in onCreate. demarrage is created first, so the cadre's page and exit lambdas
     * always find it.
     */
    internal lateinit var cadre: CadreTelephone
    internal lateinit var demarrage: DemarrageTelephone

    /** Rappel de retour enregistré auprès du système (Android 13 et plus). */
    private var retourSysteme: OnBackInvokedCallback? = null

    /**
     * Created on first use, which is envoi.brancher() in onCreate.
     */
    internal val envoi by lazy { CastEnvoi(EnvoiTelephone(this)) }

    /** Rappels optionnels pour les résultats d'activité et les touches. */
    internal var surResultat: ((Int, Int, Intent?) -> Boolean)? = null
    internal var surTouche: ((KeyEvent) -> Boolean)? = null

    /**
     * Built as a property initialiser, so its idle clock starts when the activity object is
     * constructed.
     */
    private val fermeture = FermetureAuto(this)

    /** Rappel de résultat des demandes de permission. */
    internal var surPermission: ((Int, Array<String>, IntArray) -> Unit)? = null

    internal var forfaitAccepte = false

    override fun onCreate(memoire: Bundle?) {
        super.onCreate(memoire)
        Tr.init(this)
        CheminReglages.telephone = true
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        demarrage = DemarrageTelephone(this)
        // avantAffichage runs before the cadre is built and before any content view is set.
        demarrage.avantAffichage()
        construireCadre()
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the system back gesture goes straight to cadre.retour. The
            // callback is kept so onDestroy can unregister it.
            retourSysteme = OnBackInvokedCallback { cadre.retour() }.also {
                BackDispatch.register(onBackInvokedDispatcher, it)
            }
        }
        envoi.brancher()
        demarrage.lancer()
    }

    private fun construireCadre() {
        val palette = palette()
        cadre = CadreTelephone(this, Kit(this, palette),
            { demarrage.pageDeRubrique(it) },
            { demarrage.confirmerSortie() })
        // les barres système prennent le fond de la palette
        window.statusBarColor = palette.fond
        window.navigationBarColor = palette.fond
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            if (palette.sombre) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(cadre.racine)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        fermeture.usage()
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here. RegleToucheRetour decides from the SDK level and
            // whether this event is a key-up if it triggers cadre.retour; other back events are
            // swallowed without action.
            if (RegleToucheRetour.agirSurTouche(Build.VERSION.SDK_INT, event.action == KeyEvent.ACTION_UP)) cadre.retour()
            return true
        }
        // Order matters: volume keys go to casting first, then the optional surTouche hook, and
        // only unclaimed keys reach default dispatch.
        if (envoi.toucheVolume(event)) return true
        if (surTouche?.invoke(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        fermeture.usage()
        return super.dispatchTouchEvent(event)
    }

    override fun onBackPressed() {
        if (!RegleToucheRetour.agirSurRappel(Build.VERSION.SDK_INT)) {
            cadre.retour()
        }
    }

    /**
     * Recharge le thème et reconstruit le cadre en gardant ses données.
     */
    internal fun refaireApparence() {
        // After loading the theme, phone text is forced to normal size and non-bold.
        AppTheme.load(this)
        AppTheme.setTextSize(SettingsStore.TextSize.NORMAL)
        AppTheme.setBoldText(false)
        // The data is taken before liberer and put back on the new cadre, so a palette change
        // keeps the displayed content.
        val donnees = cadre.donnees
        cadre.liberer()
        construireCadre()
        cadre.donnees = donnees
        demarrage.rouvrirApresApparence()
    }

    override fun onNewIntent(intentRecu: Intent) {
        super.onNewIntent(intentRecu)
        // A new intent reopens the remote control only while the TV is playing.
        if (envoi.teleLit()) envoi.ouvrirTelecommande()
    }

    override fun onPause() {
        // Stops the idle check and records the departure time before anything else pauses.
        fermeture.auPause()
        // Read before requests are suspended and playback is force-closed, so it reflects whether
        // a stream was playing when the pause began.
        val en_lecture = ProviderNetworkGate.isPlaybackReserved()
        ProviderNetworkGate.suspendRequests()
        demarrage.pause()
        cadre.enPause()
        ProviderPlaybackGuard.forceClose()
        // note la fermeture d'un flux qui était en lecture
        if (en_lecture) DerniereFermetureFlux(this).noter()
        BackupCoordinator.schedule(this)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An exception from AutreLecteur is logged and counted as not handled, so the result still
        // falls through to surResultat and super.
        val repris = runCatching { AutreLecteur.surResultat(requestCode, resultCode, data) }
            .onFailure { Erreurs.noter("telephone", "retour d'un autre lecteur", it) }
            .getOrDefault(false)
        if (repris) {
            // Flags the return so the next onResume does not recreate the activity, however long
            // the other player ran.
            fermeture.retourAutreLecteur()
            return
        }
        if (surResultat?.invoke(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The callback exists only on API 33 and above, because it is created only there.
        retourSysteme?.let {
            if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
        }
        envoi.debrancher()
        demarrage.detruire()
        cadre.liberer()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        code: Int, permissions: Array<String>, grants: IntArray
    ) {
        // The hook runs before the default handling and cannot stop it.
        surPermission?.invoke(code, permissions, grants)
        super.onRequestPermissionsResult(code, permissions, grants)
    }

    override fun onResume() {
        super.onResume()
        // If FermetureAuto recreated the activity, nothing else resumes here. The new instance
        // starts again from onCreate.
        if (fermeture.auRetour()) return
        ProviderNetworkGate.enterForeground()
        LicenceApp.auPremierPlan(this)
        UpdateCoordinator.auRetour(this)
        demarrage.reprise()
        cadre.reprise()
    }

    internal fun palette(): RegleTheme.Palette {
        // Night mode comes from the uiMode bits of the current configuration and is combined with
        // the phone theme setting. The highlight colour comes from SettingsStore.
        val nuit = (resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) ==
            Configuration.UI_MODE_NIGHT_YES
        return RegleTheme.palette(
            RegleTheme.sombre(ReglagesTelephone(this).theme(), nuit),
            SettingsStore(this).highlightColorInt()
        )
    }
}
