/*
 * Holds one help card: its badge, title and text, plus what DessinAide needs to animate it. That
 * means the remote's key frames, whether OK is held and the finger gesture.
 */
package com.quavolix.app.aide;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;

/**
 * Une carte de l'aide : un badge, un titre, un texte, et de quoi animer le
 * dessin (touches de la télécommande étape par étape, OK maintenu, geste du doigt).
 */
public final class Geste {

    private final String badge;
    private final String texte;
    private final String titre;
    private final List<Set<Touche>> images;
    private final boolean okMaintenu;
    private final Doigt doigt;

    public Geste(String badge, String titre, String texte, List<? extends Set<? extends Touche>> images,
            boolean okMaintenu, Doigt doigt) {
        this.badge = badge;
        this.titre = titre;
        this.texte = texte;
        // Unchecked cast: the list is stored as given, and getImages returns that same list.
        this.images = (List<Set<Touche>>) (List) images;
        this.okMaintenu = okMaintenu;
        this.doigt = doigt;
    }

    /**
     * Valeurs par défaut selon le masque : images vides (8), pas d'OK
     * maintenu (0x10), geste TOUCHER (0x20).
     */
    public Geste(String badge, String titre, String texte, List images, boolean okMaintenu, Doigt doigt,
            int masque, DefaultConstructorMarker marker) {
        // Each set bit replaces its argument. Mask 24 (8 + 0x10) gives an empty list and no held
        // OK; 48 (0x10 + 0x20) gives no held OK and TOUCHER; 32 forces only TOUCHER. The marker is
        // not read.
        this(badge, titre, texte, (masque & 8) != 0 ? EmptyList.INSTANCE : images,
                (masque & 0x10) != 0 ? false : okMaintenu,
                (masque & 0x20) != 0 ? Doigt.TOUCHER : doigt);
    }

    public final String getBadge() {
        return badge;
    }

    public final Doigt getDoigt() {
        return doigt;
    }

    /** Les touches mises en avant, étape par étape. Vide pour la version tablette. */
    public final List<Set<Touche>> getImages() {
        return images;
    }

    /** OK est maintenu : le dessin montre l'appui long. */
    public final boolean getOkMaintenu() {
        return okMaintenu;
    }

    public final String getTexte() {
        return texte;
    }

    public final String getTitre() {
        return titre;
    }
}
