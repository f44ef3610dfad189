/*
 * Keeps at most one phone-remote session in `session` and shows the dialog with its QR code.
 * `ouvrir` reuses a running session or builds a new one. It takes the stored token (or a new one),
 * starts `ServeurTelecommande` on the saved port, stores the token and actual port, and starts
 * `RappelQr`. `redemarrerSiAppairee` silently rebuilds the same session after a restart, retrying
 * while the network has no local address. The dialog's Disconnect button stops everything and
 * clears the stored pairing, so the next pairing uses a new token.
 */
package com.quavolix.app.telecommande

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.MainActivity
import com.quavolix.app.i18n.Tr
import com.quavolix.app.saisiemobile.SaisieTelephone
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.showUnique

/**
 * Télécommande par téléphone : boîte avec le QR de l'adresse à ouvrir, relance de l'écouteur après un
 * redémarrage, et arrêt. Le jeton et le port restent dans les préférences [PREFS_APPAIRAGE].
 */
object TelecommandeApp {
    private const val PREFS_APPAIRAGE = "telecommande_appairage"

    /**
     * Can still hold a session whose server stopped itself after inactivity. Callers therefore
     * check `actif` rather than only testing for null.
     */
    private var session: SessionTelecommande? = null

    /** Efface le jeton et le port enregistrés. */
    private fun oublierAppairage(activity: MainActivity) {
        activity.applicationContext.getSharedPreferences(PREFS_APPAIRAGE, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /** Arrête la session en cours et le rappel du QR. */
    fun arreter() {
        // Stops the server before the QR reminder, then drops the reference. The stored token and
        // port are kept, unlike with Disconnect.
        session?.arreter()
        RappelQr.arreter()
        session = null
    }

    /**
     * Relance l'écouteur avec le jeton et le port enregistrés quand un téléphone était appairé et
     * qu'aucune session n'est active.
     */
    fun redemarrerSiAppairee(activity: MainActivity, essai: Int = 0) {
        // A session that stopped itself is not active, so it is replaced here.
        if (session?.actif == true) return
        val prefs = activity.applicationContext.getSharedPreferences(PREFS_APPAIRAGE, Context.MODE_PRIVATE)
        val jeton = prefs.getString("jeton", null)
        // No stored token means the phone was never paired or was disconnected, so there is
        // nothing to restart.
        if (jeton.isNullOrBlank()) return
        // Pas encore d'adresse locale (réseau pas prêt) : nouvel essai toutes les 10 s, 18 fois au plus (~3 min).
        val adresse = SaisieTelephone.adresseLocale()
        if (adresse == null) {
            // `essai` starts at 0, so there are at most 18 retries, 10 s apart, about 180 s in
            // total.
            if (essai < 18) Handler(Looper.getMainLooper()).postDelayed({ redemarrerSiAppairee(activity, essai + 1) }, 10_000)
            return
        }
        val serveur = ServeurTelecommande(Routeur(
            jeton,
            PontApp(activity),
            { SettingsStore(activity).lookTelecommande() },
            { PageTelecommande.html(jeton, SettingsStore(activity).lookTelecommande()) },
        ))
        // With no saved port, 0 lets the system choose. The port actually bound is saved so the
        // next restart can keep the same address. If starting fails, nothing is stored and no
        // retry is scheduled.
        if (serveur.demarrer(prefs.getInt("port", 0))) {
            prefs.edit().putInt("port", serveur.port).apply()
            val recree = SessionTelecommande(serveur, "http://$adresse:${serveur.port}/?t=$jeton")
            session = recree
            RappelQr.demarrer(activity, recree)
        }
    }

    /** Ouvre la boîte de la télécommande : QR de l'adresse et état de la connexion du téléphone. */
    fun ouvrir(activity: Activity) {
        // Only a `MainActivity` can open the remote. Any other activity returns without showing
        // anything.
        val mini = activity as? MainActivity ?: return
        val ui = UiKit(activity)

        // Réutilise l'écouteur déjà ouvert plutôt que d'en lancer un second à chaque ouverture.
        var sess = session
        if (sess == null || !sess.actif) {
            val adresse = SaisieTelephone.adresseLocale()
            if (adresse == null) {
                DialogButtons.builder(activity)
                    .setTitle(Tr.t("Télécommande téléphone"))
                    .setMessage(Tr.t("La télé n'est pas sur un réseau local (Wi-Fi ou câble) : impossible d'afficher le code."))
                    .setPositiveButton("OK", null)
                    .show()
                    .also { DialogButtons.style(activity, it) }
                return
            }
            val prefs = mini.applicationContext.getSharedPreferences(PREFS_APPAIRAGE, Context.MODE_PRIVATE)
            // Reusing the stored token keeps an already-paired phone working. A blank token is
            // treated as missing.
            val jeton = prefs.getString("jeton", null)?.takeIf { it.isNotBlank() } ?: SaisieTelephone.nouveauJeton()
            val serveur = ServeurTelecommande(Routeur(
                jeton,
                PontApp(mini),
                { SettingsStore(mini).lookTelecommande() },
                { PageTelecommande.html(jeton, SettingsStore(mini).lookTelecommande()) },
            ))
            if (!serveur.demarrer(prefs.getInt("port", 0))) {
                DialogButtons.builder(activity)
                    .setTitle(Tr.t("Télécommande téléphone"))
                    .setMessage(Tr.t("La télé n'a pas pu ouvrir la réception. Réessayez, ou utilisez un fichier texte."))
                    .setPositiveButton("OK", null)
                    .show()
                    .also { DialogButtons.style(activity, it) }
                return
            }
            // The token and port are saved only after the server has started, so a failed start
            // leaves no new pairing behind.
            prefs.edit().putString("jeton", jeton).putInt("port", serveur.port).apply()
            sess = SessionTelecommande(serveur, "http://$adresse:${serveur.port}/?t=$jeton")
            RappelQr.demarrer(mini, sess)
            session = sess
        }
        val active = sess

        val apparence = AppTheme
        apparence.ink(Color.rgb(17, 28, 55))
        val reglages = SettingsStore(mini)

        val statut = TextView(activity).apply {
            ui.textPx(this, 0.019f)
            setTextColor(apparence.ink(Color.rgb(29, 158, 117)))
            setPadding(0, ui.vh(0.016f), 0, 0)
        }
        val contenu = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setGravity(Gravity.CENTER_VERTICAL)
            setPadding(ui.vw(0.014f), ui.vh(0.010f), ui.vw(0.014f), ui.vh(0.006f))
            // QR de l'adresse à ouvrir sur le téléphone.
            SaisieTelephone.qrBitmap(active.adresse, ui.vh(0.34f))?.let { qr ->
                addView(ImageView(activity).apply { setImageBitmap(qr) },
                    LinearLayout.LayoutParams(ui.vh(0.34f), ui.vh(0.34f)))
            }
            // Colonne du statut, à côté du QR.
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.vw(0.02f), 0, 0, 0)
                addView(statut)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val handler = Handler(Looper.getMainLooper())
        lateinit var boite: android.app.AlertDialog
        // Refreshes the status every second while the dialog is shown. It stops itself once
        // `boite` is no longer showing, and the dismiss listener also removes it.
        val suivi = object : Runnable {
            override fun run() {
                if (!boite.isShowing) return
                statut.text = if (active.connecte) Tr.t("Téléphone connecté ✓") else Tr.t("En attente du téléphone…")
                handler.postDelayed(this, 1000)
            }
        }
        // `boite` must be assigned before `suivi` first runs, because `run` reads
        // `boite.isShowing`. The first run happens at the `handler.post` below, so this holds.
        boite = DialogButtons.builder(activity)
            .setTitle(Tr.t("Télécommande téléphone"))
            .setView(contenu)
            .setPositiveButton(Tr.t("Fermer"), null)
            .setNeutralButton(LookTelecommande.libelle(reglages), null)
            .setNegativeButton(Tr.t("Déconnecter")) { _, _ ->
                // Arrête la session et oublie le jeton : le prochain appairage en tire un nouveau.
                active.arreter()
                RappelQr.arreter()
                oublierAppairage(mini)
                // Ne retire la session que si une autre ne l'a pas déjà remplacée.
                if (session === active) session = null
            }
            .create()
        boite.setOnDismissListener { handler.removeCallbacks(suivi) }
        boite.showUnique()
        DialogButtons.style(activity, boite)
        // Le bouton neutre n'existe qu'une fois la boîte affichée : il sert au choix du look.
        LookTelecommande.brancher(boite.getButton(DialogInterface.BUTTON_NEUTRAL), reglages)
        // The first status update runs right away. Later updates follow every 1000 ms.
        handler.post(suivi)
    }
}
