/*
 * Builds a scrollable two-column grid with one card per profile, in the order of Profils.liste.
 * Each card shows the avatar and display name, with a padlock when the profile has a code hash.
 * Taps go through ProfilsGestion.avecCode, and the activation and the call to suite run only from
 * its callback.
 */
package com.quavolix.app.telephone.pages.plus

import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ScrollView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.profils.Profils
import com.quavolix.app.profils.ProfilsGestion
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PageTelephone

/**
 * Écran « Qui regarde ? » du téléphone : grille des profils.
 * Le choix passe par le code du profil ([ProfilsGestion.avecCode]), active le profil
 * (via [Profils.activer]) puis appelle [suite].
 * [barreBas] vaut false.
 */
class PageQuiRegarde(telephone: CadreTelephone, private val suite: () -> Unit) : PageTelephone(telephone) {
    override fun getBarreBas() = false

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(kit.dp(16), kit.dp(60), kit.dp(16), kit.dp(16))
        }
        contenu.addView(kit.texte(Tr.t("Qui regarde ?"), 26f, 900).apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, kit.dp(28))
        })

        // The grid has two columns, which must match the index / 2 and index % 2 arithmetic used
        // to place each card below.
        val grille = GridLayout(kit.context).apply { columnCount = 2 }
        Profils.liste(kit.context).forEachIndexed { index, profil ->
            val carte = kit.colonne().apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(kit.dp(10), kit.dp(10), kit.dp(10), kit.dp(10))
                background = kit.fond(kit.p.surface, 20f)
                isClickable = true
            }
            carte.addView(
                ProfilsGestion.avatarView(cadre.activity, profil.avatar, kit.dp(84)),
                kit.lp(kit.dp(84), kit.dp(84))
            )
            carte.addView(
                kit.texte(Profils.nomAffiche(profil) + (if (profil.codeHash != null) "  🔒" else ""), 15f, 800).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, kit.dp(8), 0, 0)
                }
            )
            carte.setOnClickListener {
                ProfilsGestion.avecCode(cadre.activity, profil) {
                    Profils.activer(cadre.activity, profil.id)
                    suite()
                }
            }
            // The card's row is index / 2 and its column is index % 2, so index 3 goes to row 1,
            // column 1. A zero width with weight 1f splits the width equally between the two
            // columns.
            val largeur = GridLayout.LayoutParams(GridLayout.spec(index / 2), GridLayout.spec(index % 2, 1f)).apply {
                width = 0
                setMargins(kit.dp(8), kit.dp(8), kit.dp(8), kit.dp(8))
            }
            grille.addView(carte, largeur)
        }
        contenu.addView(grille, kit.lp(-1, -2))
        // The page is wrapped in a ScrollView so a long list of profiles can scroll past the
        // screen height.
        return ScrollView(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            addView(contenu)
        }
    }
}
