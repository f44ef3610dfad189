/*
 * Turns synchronisation values that have already been read (the mode applied, where the choice
 * came from, the cadence verdict, the audio correction counts) into ready-to-show strings for the
 * settings dialog, the player help, the comparison dialog and the log. Almost every user-facing
 * string goes through `Tr.t` or `Tr.f`, so the French literal acts as the translation key.
 * `bilanJournal` and `phraseJournal` are the exception: they build a fixed French log line with
 * `Locale.FRANCE`. Nothing is stored between calls, so the functions can be called in any order.
 */
package com.quavolix.app.synchroimageson

import com.quavolix.app.i18n.Tr
import com.quavolix.app.vod.player.InfosSynchro
import com.quavolix.app.vod.player.RegleTunnel
import com.quavolix.app.vod.player.SurveillanceTunnel
import com.quavolix.app.vod.player.TextesSynchro
import java.util.Locale

/**
 * Les textes de la synchronisation image et son, tous assemblés dans cet objet. Ces fonctions
 * reçoivent des valeurs déjà lues et renvoient du texte, traduit par `Tr.t()` ou `Tr.f()`, sauf la
 * ligne du journal, qui reste en français.
 *
 * Effets de bord : aucun. Fonctions pures.
 */
object TextesSynchroImageSon {

    /**
     * Le mode réellement appliqué à la lecture, tel qu'il est affiché : tunnel, intelligent, ou
     * normal.
     *
     * Effets de bord : aucun. Donnée pure.
     */
    enum class ModeAffiche { TUNNEL, INTELLIGENT, NORMAL }

    /**
     * La ligne d'état du réglage :
     * « Mode : intelligent · choisi par : ce film ».
     * Le vocabulaire grand public : « normal » pour le mode sans tunnel ni correction,
     * « réglage général » et « ce film » pour l'origine du choix.
     *
     * Effets de bord : aucun.
     */
    fun ligneMode(affiche: ModeAffiche, source: ChoixModeSynchro.Source): String {
        // The mode word is chosen first and translated afterwards through `Tr.t(mode)` below, so
        // each lowercase French word must stay identical to its translation key.
        val mode = when (affiche) {
            ModeAffiche.TUNNEL -> "tunnel"
            ModeAffiche.INTELLIGENT -> "intelligent"
            ModeAffiche.NORMAL -> "normal"
        }
        // These are the same origin labels that `bilanJournal` writes to the log, but here they
        // are translated; "Automatique" reuses the key that `nomCourt` also uses.
        val origine = when (source) {
            ChoixModeSynchro.Source.AUTOMATIQUE -> "Automatique"
            ChoixModeSynchro.Source.REGLAGE -> "réglage général"
            ChoixModeSynchro.Source.FILM -> "ce film"
        }
        // The two pieces are inserted by position, so a translation may reverse their order; for
        // INTELLIGENT and FILM this gives "Mode : intelligent · choisi par : ce film".
        return Tr.f("Mode : %1\$s · choisi par : %2\$s", Tr.t(mode), Tr.t(origine))
    }

    /**
     * La synchronisation mémorisée pour ce film.
     *
     * Effets de bord : aucun.
     */
    fun ligneFilm(synchro: ModeSynchro): String =
        Tr.f("Synchronisation de ce film : %1\$s", nomCourt(synchro))

    /**
     * La description d'un choix du réglage.
     *
     * Effets de bord : aucun.
     */
    fun descriptionChoix(synchro: ModeSynchro): String = when (synchro) {
        // The `when` covers every `ModeSynchro` constant without an `else`, so adding a constant
        // stops compilation until this, `nomCourt` and `choix` each get a branch.
        ModeSynchro.AUTOMATIQUE -> Tr.t(
            "TvZapeo choisit pour chaque film : tunnel par défaut, mode intelligent pour les films dont les images ne tombent pas juste sur l'écran, quand c'est possible."
        )
        ModeSynchro.TUNNEL -> Tr.t(
            "La télévision décode et synchronise elle-même, y compris avec un amplificateur. Des saccades régulières restent possibles sur certains films."
        )
        ModeSynchro.INTELLIGENT -> Tr.t(
            "TvZapeo décode et ajuste très légèrement le son pour garder l'image fluide. Ne marche pas si le son passe par un amplificateur ou une barre de son : le film se lit alors sans cet ajustement."
        )
    }

    // --- Dialogue de réglage ---------------------------------------------------------------------

    fun titreReglage(): String = Tr.t("Synchronisation image et son")

    /**
     * The description offered next to the setting title; it names the two actors that can keep
     * image and sound in step and states what the setting does not affect.
     */
    fun descriptionReglage(): String = Tr.t(
        "Choisit qui cale l'image sur le son pendant les films et séries : la télévision (tunnel) ou TvZapeo (intelligent). Sans effet sur la télévision en direct et sur la qualité de l'image."
    )

    fun ouvrir(): String = Tr.t("Ouvrir")

    // --- Ligne d'état du dialogue ----------------------------------------------------------------

    fun nomCourt(synchro: ModeSynchro): String = when (synchro) {
        // `nomCourt` also supplies the value that `ligneFilm` inserts, so changing a label here
        // changes both lines.
        ModeSynchro.AUTOMATIQUE -> Tr.t("Automatique")
        ModeSynchro.TUNNEL -> Tr.t("Tunnel")
        ModeSynchro.INTELLIGENT -> Tr.t("Intelligent")
    }

    // --- Aide dans le lecteur --------------------------------------------------------------------

    fun titreAide(): String = Tr.t("Image qui saccade")

    /**
     * Button labels for the player help; only AUTOMATIQUE is marked as recommended.
     */
    fun choix(synchro: ModeSynchro): String = when (synchro) {
        ModeSynchro.AUTOMATIQUE -> Tr.t("Automatique (recommandé)")
        ModeSynchro.TUNNEL -> Tr.t("Toujours tunnel")
        ModeSynchro.INTELLIGENT -> Tr.t("Toujours intelligent")
    }

    // --- Explication -----------------------------------------------------------------------------

    fun titreExplication(): String = Tr.t("À quoi ça sert, et ses limites")

    /**
     * Four paragraphs are translated separately and returned in a fixed order (purpose, limits,
     * failure cases, per-film trial), so a caller can show them as separate blocks.
     */
    fun explication(): List<String> =
        listOf(
            Tr.t("À QUOI ÇA SERT : certains films (par exemple 23,976 images par seconde sur un écran à 24 Hz) ne tombent pas juste sur l'écran, et une image est répétée toutes les quelques dizaines de secondes. Le mode intelligent évite cette saccade en ajustant le son d'une quantité qui ne s'entend pas."),
            Tr.t("CE QUE ÇA NE FAIT PAS : il ne change ni la qualité de l'image, ni les couleurs, ni la résolution ; il ne supprime pas les petits à-coups réguliers d'un film en 24 ou 25 images par seconde sur un écran qui n'affiche que 60 Hz (limite de l'écran) ; il ne répare ni un fichier abîmé, ni un réseau lent ; il ne s'applique jamais à la télévision en direct."),
            Tr.t("QUAND ÇA NE MARCHE PAS : si le son passe par un amplificateur, une barre de son ou un récepteur HDMI avec le son envoyé tel quel (Dolby Digital, DTS, Atmos…), TvZapeo ne peut pas toucher à ce son : en Automatique le film reste en tunnel, en « Toujours intelligent » il se lit sans ajustement du son. Si vous avez un amplificateur, laissez Automatique ou Tunnel."),
            Tr.t("CHAQUE FILM : pendant un film, « Image saccadée ? Essayer l'autre mode » permet d'essayer l'autre mode tout de suite et de le garder pour ce film.")
        )

    /**
     * `sonDecode` and `sonEnvoyeTelQuel` form a pair; the caller picks one depending on whether
     * the audio is decoded by the app or passed through unchanged to the amplifier.
     */
    fun sonDecode(): String =
        Tr.t("Votre son est décodé par TvZapeo : le mode intelligent pourra ajuster le son.")

    fun sonEnvoyeTelQuel(): String =
        Tr.t("Votre son est envoyé tel quel à l'ampli : le mode intelligent ne pourra pas ajuster le son.")

    // --- Dialogue de comparaison -----------------------------------------------------------------

    fun oui(): String = Tr.t("Oui")

    fun non(): String = Tr.t("Non")

    /**
     * Texts for the dialog shown after trying the other mode: the question, its yes/no answers,
     * closing, and the reset to Automatique for this film.
     */
    fun questionGarder(): String = Tr.t("Garder ce mode pour ce film ?")

    fun fermer(): String = Tr.t("Fermer")

    fun remettreAutomatique(): String = Tr.t("Remettre Automatique pour ce film")

    // --- Messages de résultat --------------------------------------------------------------------

    /**
     * Le message qui explique pourquoi ce mode est appliqué. `messageTunnel` précise l'échec du
     * tunnel ; sans lui, l'erreur du décodeur est nommée.
     *
     * Effets de bord : aucun.
     */
    fun phrase(phrase: ChoixModeSynchro.Phrase, messageTunnel: String?): String = when (phrase) {
        // `messageTunnel` is read only by the TUNNEL_IMPOSSIBLE branch; every other phrase ignores
        // it, null or not.
        ChoixModeSynchro.Phrase.INTELLIGENT_SON_TEL_QUEL ->
            Tr.t(
                "Mode intelligent : ajustement du son impossible, son envoyé tel quel à l'ampli. Des saccades régulières sont possibles."
            )
        ChoixModeSynchro.Phrase.AUTO_SON_TEL_QUEL ->
            Tr.t("Mode intelligent non appliqué : son envoyé tel quel à l'ampli.")
        // When `messageTunnel` is null the fallback is the same translated text that `causeRetour`
        // returns for ERREUR_DECODEUR, so both paths show identical wording.
        ChoixModeSynchro.Phrase.TUNNEL_IMPOSSIBLE -> Tr.f(
            "Tunnel impossible pour ce film (%1\$s) : lu en mode normal.",
            messageTunnel ?: Tr.t("erreur du décodeur")
        )
        ChoixModeSynchro.Phrase.EXIGE_TUNNEL ->
            Tr.t("Ce film ne se lit qu'en tunnel sur cet appareil : il reste en tunnel.")
        ChoixModeSynchro.Phrase.AUTO_GARDE ->
            Tr.t("Mode intelligent écarté pour ce film lors d'une lecture précédente : il reste en tunnel.")
        ChoixModeSynchro.Phrase.RETOUR_AUTO ->
            // le mode intelligent n'a rien donné après trois minutes : retour au mode d'avant
            Tr.t(
                "Mode intelligent sans effet sur ce film après 3 minutes : retour au mode d'avant, gardé pour ce film."
            )
        ChoixModeSynchro.Phrase.RETOUR_MESURE ->
            // la cadence mesurée sur l'écran ne confirme pas le film mal calé
            Tr.t(
                "Mode intelligent annulé : la cadence mesurée sur l'écran ne confirme pas un film mal calé. Retour au tunnel, gardé pour ce film."
            )
        ChoixModeSynchro.Phrase.AUTO_GARDE_NORMAL ->
            Tr.t(
                "Mode intelligent écarté pour ce film lors d'une lecture précédente : il est lu en mode normal, sans correction du son."
            )
    }

    /** La cause du retour hors du tunnel, en quelques mots. */
    internal fun causeRetour(cause: SurveillanceTunnel.Cause): String = when (cause) {
        // The durations in these labels are plain text; changing a threshold elsewhere does not
        // update them, and the exhaustive `when` forces a label for every new `Cause`.
        SurveillanceTunnel.Cause.PAS_D_IMAGE -> Tr.t("pas d’image après 10 s")
        SurveillanceTunnel.Cause.POSITION_FIGEE -> Tr.t("image figée 6 s")
        SurveillanceTunnel.Cause.SAUT_BLOQUE -> Tr.t("saut qui ne repart pas")
        SurveillanceTunnel.Cause.ERREUR_DECODEUR -> Tr.t("erreur du décodeur")
        SurveillanceTunnel.Cause.REFUS_DU_SON -> Tr.t("son refusé par la TV")
    }

    /**
     * The count is inserted as an integer, so with 4 it reads "Correction du son : 4 retraits de
     * 10 à 20 ms", whatever the value.
     */
    fun correctionRetraits(retraits: Int): String =
        Tr.f("Correction du son : %1\$d retraits de 10 à 20 ms", retraits)

    /**
     * `ecart` is a fraction, not a percentage. With 0.001 and a French device locale,
     * `pourcentSigne` produces "+0,10 %", and the explicit sign shows whether the speed went up or
     * down.
     */
    fun correctionVitesse(ecart: Double): String =
        Tr.f("Correction du son : vitesse ajustée de %1\$s, hauteur du son gardée", pourcentSigne(ecart))

    /**
     * Builds a player-engine line through `TextesSynchro`, giving the synchronisation choice as
     * the reason for normal playback.
     */
    internal fun ligneMoteurChoixDuModule(): String =
        TextesSynchro.INSTANCE.ligne(TextesSynchro.INSTANCE.normalAvecRaison(Tr.t("choix de la synchronisation image et son")))

    /**
     * The `RegleTunnel.Mode` is built with `false` and `Raison.REGLAGE`, and `TextesSynchro` is
     * passed to supply the wording, so the text follows `RegleTunnel.ligne`'s formatting.
     */
    internal fun ligneMoteurReglage(): String =
        RegleTunnel.ligne(RegleTunnel.Mode(false, RegleTunnel.Raison.REGLAGE), TextesSynchro.INSTANCE)

    // --- Dialogue « image qui saccade ? » --------------------------------------------------------

    /**
     * Le bouton du lecteur qui propose d'essayer l'autre mode.
     *
     * Effets de bord : aucun.
     */
    fun boutonEssai(): String = Tr.t("Image saccadée ? Essayer l'autre mode")

    /**
     * Shown while the cadence is being measured, before `lignesVerdict` has a verdict to describe.
     */
    fun mesureEnCours(): String = Tr.t("Mesure de la cadence en cours…")

    /**
     * Les lignes qui décrivent le verdict sur la cadence du film face à l'écran.
     *
     * Effets de bord : aucun.
     */
    fun lignesVerdict(verdict: FilmMalCale.Verdict): List<String> = when (verdict.etat) {
        // Either cadence may be null here; `ips` then prints "?" instead of failing, for example
        // "annoncée 23,976 i/s, mesurée ?".
        FilmMalCale.Etat.INCERTAINE -> listOf(
            Tr.f(
                "Cadence variable ou incertaine : annoncée %1\$s, mesurée %2\$s",
                ips(verdict.annoncee), ips(verdict.mesuree)
            )
        )
        // `derive` is a fraction shown with two decimals in the device locale, so 0.05 appears as
        // "5,00 %" in French.
        FilmMalCale.Etat.HORS_LIMITE -> listOf(
            Tr.f("Écart trop grand avec l'écran (%1\$s) : aucune correction", pourcent(verdict.derive))
        )
        FilmMalCale.Etat.CALE -> listOf(
            Tr.f("Dérive mesurée : %1\$s", pourcent(verdict.derive)),
            Tr.t("Film calé sur l'écran : pas de correction nécessaire")
        )
        // This branch returns one line, or two when a saccade period is known: `listOfNotNull`
        // drops the saccade line when `periodeSaccadeS` is null, and a period of 41.71 s is shown
        // with one decimal as "41,7" in French.
        FilmMalCale.Etat.MAL_CALE -> {
            val derive = Tr.f("Dérive mesurée : %1\$s", pourcent(verdict.derive))
            val saccade = verdict.periodeSaccadeS?.let {
                Tr.f("Saccade attendue : une image répétée toutes les %1\$s s", nombre(it, 1))
            }
            listOfNotNull(derive, saccade)
        }
    }

    /**
     * La ligne de journal qui résume le choix image et son d'un film : mode, origine du choix,
     * verdict sur la cadence, sauts, retraits et étirement du son.
     *
     * Effets de bord : aucun.
     */
    fun bilanJournal(
        affiche: ModeAffiche,
        source: ChoixModeSynchro.Source,
        verdict: FilmMalCale.Verdict?,
        sauts: Int?,
        dureeFilmMs: Long,
        microRetraits: Int,
        etirementTempo: Double?,
        phrase: ChoixModeSynchro.Phrase?,
        stagnationStoppee: Boolean = false
    ): String {
        // Unlike the rest of the object, this line is not translated; `Locale.FRANCE` gives
        // decimal commas whatever the device language, so log lines stay comparable.
        val s = StringBuilder()
        // The enum name is lowercased, giving "tunnel", "intelligent" or "normal"; renaming a
        // constant changes the log text.
        s.append("image et son : ").append(affiche.name.lowercase(Locale.FRANCE))
        s.append(" (choisi par ").append(
            when (source) {
                ChoixModeSynchro.Source.AUTOMATIQUE -> "Automatique"
                ChoixModeSynchro.Source.REGLAGE -> "réglage général"
                ChoixModeSynchro.Source.FILM -> "ce film"
            }
        ).append(')')
        // When `verdict` is null the whole block of cadence, screen, drift and saccade entries is
        // left out.
        if (verdict != null) {
            s.append(" · cadence ")
                .append(verdict.cadence?.let { String.format(Locale.FRANCE, "%.3f i/s", it) } ?: "incertaine")
            s.append(" · écran ").append(String.format(Locale.FRANCE, "%.3f Hz", verdict.ecranHz))
            // Drift is written only when the cadence is known. A `derive` of 0.001 gives "0,100
            // %", and the doubled `%%` prints a literal percent sign.
            if (verdict.cadence != null) {
                s.append(" · dérive ")
                    .append(String.format(Locale.FRANCE, "%.3f %%", verdict.derive * 100.0))
            }
            verdict.periodeSaccadeS?.let {
                s.append(" · saccade attendue toutes les ")
                    .append(String.format(Locale.FRANCE, "%.1f s", it))
            }
        }
        // A null `sauts` means "not measured in tunnel", which is different from zero; 0 is
        // printed as "sauts mesurés : 0" with no frequency.
        if (sauts == null) {
            s.append(" · sauts : non mesurés en tunnel")
        } else {
            s.append(" · sauts mesurés : ").append(sauts)
            // The `sauts > 0` guard keeps the integer division from dividing by zero, and a
            // duration of zero or less skips the parenthesis.
            if (sauts > 0 && dureeFilmMs > 0) s.append(" (un toutes les ").append(dureeFilmMs / sauts).append(" s)")
        }
        // The micro-withdrawal count is always written, including 0.
        s.append(" · retraits de 10 à 20 ms : ").append(microRetraits)
        // `etirementTempo` is a ratio around 1.0: 1.001 becomes "+0,100 %", 0.999 becomes "-0,100
        // %", and null becomes "aucun".
        s.append(" · étirement : ").append(
            if (etirementTempo != null) String.format(Locale.FRANCE, "%+.3f %%", (etirementTempo - 1.0) * 100.0)
            else "aucun"
        )
        // "(arrêté)" is added only when a stretch value exists; `stagnationStoppee` alone has no
        // effect.
        if (etirementTempo != null && stagnationStoppee) s.append(" (arrêté)")
        // la raison du mode, quand une phrase l'accompagne
        if (phrase != null) s.append(" · ").append(phraseJournal(phrase))
        return s.toString()
    }

    /** La phrase du journal qui explique pourquoi ce mode est appliqué. */
    private fun phraseJournal(phrase: ChoixModeSynchro.Phrase): String = when (phrase) {
        // This is the untranslated log counterpart of `phrase`; both `when` blocks are exhaustive,
        // so a new `Phrase` constant needs a branch in each.
        ChoixModeSynchro.Phrase.INTELLIGENT_SON_TEL_QUEL ->
            "mode intelligent sans ajustement du son : son envoyé tel quel à l'ampli"
        ChoixModeSynchro.Phrase.AUTO_SON_TEL_QUEL ->
            "mode intelligent non appliqué : son envoyé tel quel à l'ampli"
        ChoixModeSynchro.Phrase.TUNNEL_IMPOSSIBLE ->
            "tunnel demandé mais impossible pour ce film, lu en mode normal"
        ChoixModeSynchro.Phrase.EXIGE_TUNNEL ->
            "film qui ne se lit qu'en tunnel sur cet appareil, gardé en tunnel"
        ChoixModeSynchro.Phrase.RETOUR_AUTO ->
            "sauts encore présents après 3 minutes de mode intelligent, retour au mode d'avant"
        ChoixModeSynchro.Phrase.RETOUR_MESURE ->
            "mesure sur l'écran non concluante, retour au tunnel"
        ChoixModeSynchro.Phrase.AUTO_GARDE ->
            "mode intelligent écarté pour ce film lors d'une lecture précédente"
        ChoixModeSynchro.Phrase.AUTO_GARDE_NORMAL ->
            "mode intelligent écarté pour ce film lors d'une lecture précédente, lu en mode normal sans correction"
    }

    // --- Mise en forme des nombres ---------------------------------------------------------------

    /** Une cadence en images par seconde, ou « ? » quand elle est inconnue. */
    private fun ips(cadence: Double?): String {
        // A null cadence yields "?" without the unit; otherwise there are three decimals followed
        // by " i/s".
        if (cadence == null) {
            return "?"
        }
        return nombre(cadence, 3) + " i/s"
    }

    /**
     * Delegates to `InfosSynchro.nombre` with the value narrowed to Float; the locale is the
     * device default unless a caller gives one.
     */
    private fun nombre(valeur: Double, decimales: Int, locale: Locale = Locale.getDefault()): String =
        InfosSynchro.nombre(valeur.toFloat(), decimales, locale)

    /**
     * Multiplies a fraction by 100 and keeps two decimals in the device locale: 0.0125 becomes
     * "1,25 %" in French or "1.25 %" in English.
     */
    private fun pourcent(valeur: Double): String =
        String.format(Locale.getDefault(), "%.2f %%", valeur * 100.0)

    /**
     * Same conversion as `pourcent`, but the `+` flag always prints the sign, so 0.0125 gives
     * "+1,25 %" and -0.0125 gives "-1,25 %".
     */
    private fun pourcentSigne(valeur: Double): String =
        String.format(Locale.getDefault(), "%+.2f %%", valeur * 100.0)
}
