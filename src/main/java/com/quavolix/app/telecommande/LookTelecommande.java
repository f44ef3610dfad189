/*
 * Manages the web remote's two appearances, stored as the strings "modern" and "toon" in
 * SettingsStore. classe maps a stored value to a body CSS class, and getCSS supplies the style
 * rules scoped to those two classes. The toggle path flips the stored value and then rewrites a
 * settings button's label from the store. brancher sets the label from the current setting before
 * installing a click listener built from the store and the button.
 */
package com.quavolix.app.telecommande;

import android.view.View;
import android.widget.Button;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.settings.SettingsStore;

import unnamed.EqualsUtil;

/**
 * Apparence de la télécommande web : « modern » ou « toon », persistée via SettingsStore.
 */
public final class LookTelecommande {
    public static final LookTelecommande INSTANCE = new LookTelecommande();

    private LookTelecommande() {}

    /**
     * basculer writes only these two values. classe, basculer and libelle treat only TOON
     * specially, so any other stored value behaves as Modern; in basculer and libelle a null
     * stored value does too.
     */
    public static final String MODERN = "modern";
    public static final String TOON = "toon";

    /** Classe CSS appliquée au <body> selon l'apparence. */
    public static final String classe(String look) {
        // The test is exact and case-sensitive, so "Toon" or an unknown value gets look-mod. look
        // must be non-null, since equals is called on it.
        if (look.equals(TOON)) return "look-toon";
        return "look-mod";
    }

    public static final void basculer(SettingsStore store) {
        // Anything that is not exactly TOON, including null or an unrecognised value, switches to
        // TOON. Only TOON switches back to MODERN, so two calls starting from "modern" end on
        // "modern".
        String nouveau = EqualsUtil.areEqual(store.lookTelecommande(), TOON) ? MODERN : TOON;
        store.setLookTelecommande(nouveau);
    }

    public static final String libelle(SettingsStore store) {
        String nom = EqualsUtil.areEqual(store.lookTelecommande(), TOON) ? "Toon" : "Modern";
        // The result is the translated Apparence label, then " : ", the current look's name and a
        // two-way arrow, ending in " : Toon  ⇄" when the store holds TOON.
        return Tr.INSTANCE.t("Apparence") + " : " + nom + "  ⇄";
    }

    /** Branche le bouton de réglage « Apparence » pour basculer et rafraîchir le libellé. */
    public static final void brancher(final android.widget.Button bouton, final SettingsStore store) {
        // A null button is tolerated by doing nothing, so neither the label nor a listener is set.
        if (bouton == null) return;
        // Setting the text here makes the button show the current appearance before any click
        // happens.
        bouton.setText(libelle(store));
        // The listener is built from the store, this button and a byte tag. A click flips the
        // appearance and relabels the button.
        bouton.setOnClickListener(v -> basculerEtMajLibelle(store, bouton, v.getRootView()));
    }

    public static void toggleAndRefresh(SettingsStore store, Button button, View root) {
        // Delegates to the private helper, which flips the stored appearance and relabels button.
        // Unlike brancher, this path does not check for a null button.
        basculerEtMajLibelle(store, button, root);
    }

    private static void basculerEtMajLibelle(SettingsStore store, Button button, View root) {
        // The flip must come first: libelle reads the store, so swapping these two lines would
        // show the previous appearance's name.
        LookTelecommande.INSTANCE.basculer(store);
        button.setText(LookTelecommande.INSTANCE.libelle(store));
    }

    /**
     * CSS des apparences : classes .look-mod / .look-toon, surcouches visuelles.
     */
    public static final String CSS =
        "\n"
        + "/* Apparence « Modern » : affiches droites avec leur titre dessous, lueurs douces, croix en cadran. */\n"
        + "body.look-mod{background:radial-gradient(520px 320px at 0 0,rgba(255,93,122,.30),transparent 70%),"
        + "radial-gradient(520px 340px at 100% 18%,rgba(139,92,246,.30),transparent 70%),"
        + "radial-gradient(520px 340px at 10% 100%,rgba(61,224,255,.14),transparent 70%),var(--fond);background-attachment:fixed}\n"
        + "body.look-mod header{background:linear-gradient(135deg,rgba(255,93,122,.2),rgba(139,92,246,.2));border-bottom:1px solid var(--trait)}\n"
        + "body.look-mod .grille{grid-template-columns:repeat(3,minmax(0,1fr));gap:18px 12px}\n"
        + "@media (min-width:560px){body.look-mod .grille{grid-template-columns:repeat(5,minmax(0,1fr))}}\n"
        + "body.look-mod .cart{aspect-ratio:auto;overflow:visible;background:none;border:0;box-shadow:none}\n"
        + "body.look-mod .cart img,body.look-mod .cart .vide{display:flex;aspect-ratio:2/3;width:100%;height:auto;border-radius:14px;"
        + "background:var(--carte2);box-shadow:0 14px 28px rgba(0,0,0,.5),0 10px 26px rgba(139,92,246,.28)}\n"
        + "body.look-mod .cart .bas{position:static;background:none;padding:9px 2px 0;color:var(--encre)}\n"
        + "body.look-mod .cart .bas b{font-size:13px;max-height:2.4em}\n"
        + "body.look-mod .cart .bas small{color:var(--doux)}\n"
        + "body.look-mod .cart .pastille{top:8px;right:8px;background:rgba(10,7,18,.62);border:1px solid rgba(255,255,255,.18);"
        + "backdrop-filter:blur(6px);-webkit-backdrop-filter:blur(6px)}\n"
        + "body.look-mod li{border:0;background:var(--carte);box-shadow:none}\n"
        + "body.look-mod .logo{border-radius:14px}\n"
        + "body.look-mod .pad{position:relative}\n"
        + "body.look-mod .pad:before{content:\"\";position:absolute;left:10%;right:10%;top:10%;bottom:10%;border-radius:50%;"
        + "background:var(--carte);border:1px solid var(--trait);box-shadow:inset 0 0 0 10px rgba(255,255,255,.03)}\n"
        + "body.look-mod .pad button{position:relative}\n"
        + "body.look-mod .pad button.ok{box-shadow:0 10px 26px rgba(255,93,122,.5)}\n"
        + "/* Apparence « Toon » : autocollants, contours épais, ombres décalées, affiches légèrement penchées. */\n"
        + "body.look-toon{--doux:#c9b8ea;--trait:#0b0614;--carte:#fff7ec;--carte2:#ffe8c4;--nav:#fff7ec;--ombre:0 5px 0 #0b0614;"
        + "--doux2:rgba(255,79,163,.3);--accent:#ff4fa3;--accent2:#ff4fa3;"
        + "background:radial-gradient(420px 300px at 8% 0,rgba(255,79,163,.42),transparent 70%),"
        + "radial-gradient(440px 320px at 105% 22%,rgba(61,224,255,.28),transparent 70%),"
        + "radial-gradient(420px 320px at 15% 100%,rgba(182,255,59,.2),transparent 70%),linear-gradient(180deg,#150a26,#241040);"
        + "background-attachment:fixed}\n"
        + "body.look-toon header{background:none;backdrop-filter:none;-webkit-backdrop-filter:none;border:0}\n"
        + "body.look-toon .marque{display:inline-flex;background:#ffd23f;color:#0b0614;padding:6px 13px 6px 8px;border:3px solid #0b0614;"
        + "border-radius:16px;box-shadow:0 4px 0 #0b0614;transform:rotate(-3deg)}\n"
        + "body.look-toon .marque em{color:#ff4fa3}\n"
        + "body.look-toon .marque i{background:#ff4fa3;border:2px solid #0b0614;box-shadow:none}\n"
        + "body.look-toon #encours{color:#ffd23f}\n"
        + "body.look-toon li,body.look-toon .choix,body.look-toon .large,body.look-toon .carte,body.look-toon .prog,body.look-toon .ep,"
        + "body.look-toon pre,body.look-toon .volbox,body.look-toon select,body.look-toon input[type=search]{background:#fff7ec;color:#0b0614;"
        + "border:3px solid #0b0614;box-shadow:0 5px 0 #0b0614}\n"
        + "body.look-toon li.actif,body.look-toon .choix.on,body.look-toon .prog.cour{background:#ffd23f}\n"
        + "body.look-toon .txt .pg,body.look-toon .txt small,body.look-toon .carte .s,body.look-toon .tps,body.look-toon .ep .etat,"
        + "body.look-toon .prog small{color:#5b4580}\n"
        + "body.look-toon .logo{background:#ffe8c4;border:2px solid #0b0614;color:#ff4fa3}\n"
        + "body.look-toon .mini,body.look-toon .piste{background:#fff;border:2px solid #0b0614;height:10px}\n"
        + "body.look-toon .mini i,body.look-toon .piste i{background:repeating-linear-gradient(135deg,#ff4fa3 0 6px,#ff7cbd 6px 12px);height:100%}\n"
        + "body.look-toon .barre button,body.look-toon .fiche .play,body.look-toon .chips button.on,"
        + "body.look-toon .seg button.on{background:#ff4fa3;color:#fff;border:3px solid #0b0614;box-shadow:0 5px 0 #0b0614}\n"
        + "body.look-toon .barre button.sec,body.look-toon .fiche .play.sec,body.look-toon .chips button,"
        + "body.look-toon .seg button,body.look-toon .bande button{background:#fff7ec;color:#0b0614;border:3px solid #0b0614;"
        + "box-shadow:0 4px 0 #0b0614}\n"
        + "body.look-toon .seg{background:none;border:0;padding:0;gap:10px}\n"
        + "body.look-toon .seg button.on{background:#3de0ff;color:#0b0614}\n"
        + "body.look-toon h2{color:#ffd23f;transform:rotate(-1deg);transform-origin:left}\n"
        + "body.look-toon .note{color:#c9b8ea}\n"
        + "body.look-toon nav{background:#fff7ec;border:3px solid #0b0614;box-shadow:0 6px 0 #0b0614;border-radius:28px}\n"
        + "body.look-toon nav button{color:#0b0614}\n"
        + "body.look-toon nav button.on{background:#ffd23f;color:#0b0614;border:2px solid #0b0614;box-shadow:0 3px 0 #0b0614}\n"
        + "body.look-toon .grille{gap:18px 12px}\n"
        + "body.look-toon .cart{border:4px solid #fff7ec;border-radius:14px;box-shadow:0 7px 0 rgba(0,0,0,.45)}\n"
        + "body.look-toon .grille .cart:nth-child(4n+1){transform:rotate(-2deg)}\n"
        + "body.look-toon .grille .cart:nth-child(4n+2){transform:rotate(1.8deg) translateY(10px)}\n"
        + "body.look-toon .grille .cart:nth-child(4n+3){transform:rotate(1.4deg)}\n"
        + "body.look-toon .grille .cart:nth-child(4n+4){transform:rotate(-1.6deg) translateY(10px)}\n"
        + "body.look-toon .cart .pastille{background:#ffd23f;color:#0b0614;border:2px solid #0b0614;box-shadow:0 3px 0 #0b0614}\n"
        + "body.look-toon .pad button{border:3px solid #0b0614;box-shadow:0 4px 0 #0b0614;color:#0b0614;background:#fff7ec}\n"
        + "body.look-toon .pad button:nth-child(2){background:#3de0ff}\n"
        + "body.look-toon .pad button:nth-child(4){background:#ffd23f}\n"
        + "body.look-toon .pad button:nth-child(6){background:#8b5cf6;color:#fff}\n"
        + "body.look-toon .pad button:nth-child(8){background:#b6ff3b}\n"
        + "body.look-toon .pad button.ok{background:#ff4fa3;color:#fff}\n"
        + "body.look-toon .volbox button{background:#ffd23f;color:#0b0614;border:3px solid #0b0614;box-shadow:0 4px 0 #0b0614}\n"
        + "body.look-toon .volbox button:nth-of-type(1){background:#b6ff3b}\n"
        + "body.look-toon .volbox .muet.on{background:#ff4fa3;color:#fff}\n"
        + "body.look-toon .volbox .niv{color:#0b0614}\n"
        ;

    /**
     * Returns the shared constant, the same text on every call. Every rule is prefixed by
     * body.look-mod or body.look-toon, so the sheet changes nothing until classe's result is set
     * on the body element. Modern uses three grid columns, rising to five from 560px wide. Toon
     * redefines colour custom properties such as --carte and --accent on the body. It also tilts
     * grid cards in a repeating cycle of four through nth-child(4n+1) to (4n+4), with alternate
     * cards shifted down 10px.
     */
    public static final String getCSS() { return CSS; }
}
