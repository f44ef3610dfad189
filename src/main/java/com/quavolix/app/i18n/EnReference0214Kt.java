/*
 * Holds the French lines of this set with their English wording. They cover the welcome and
 * guide-setup dialogue, which the app speaks in the first person, and the labels that tell who
 * syncs picture and sound during playback. Each Pair pairs a French text with its English one,
 * and Ranges.mapOf builds them into the static map the getter returns. Two sync labels are format
 * strings that take one string argument each.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0214Kt {
    /**
     * Synchronisation: %1$s and by quavoLix (normal mode) (%1$s) each take one string. The short
     * lowercase phrases around them, such as software decoding or equaliser on, carry no
     * placeholder. Filling the first label with by the TV (tunnel mode) gives Synchronisation: by
     * the TV (tunnel mode). The dialogue lines keep their spoken style in both languages, menu
     * paths use › as the separator on both sides, and two release notes close the list.
     */
    private static final Map<String, String> EN_REFERENCE_0214 = Ranges.mapOf(new Pair("Je lis vos chaînes pour trouver leurs pays", "I’m reading your channels to find their countries"), new Pair("Les pays de vos chaînes sont déjà cochés. Ajoutez-en si vous voulez !", "The countries of your channels are already ticked. Add more if you like!"), new Pair("Cochez ou décochez les guides, puis OK.", "Tick or untick the guides, then OK."), new Pair("Merci ! Je prépare vos guides.", "Thank you! I’m preparing your guides."), new Pair("Je n’ai pas encore reçu la liste des guides.", "I haven’t received the list of guides yet."), new Pair("Vous pourrez changer plus tard : Réglages › Guide TV › Mes guides", "You can change this later: Settings › TV Guide › My guides"), new Pair("Bonjour ! Je suis quavoLix. Ajoutons votre abonnement.", "Hello! I’m quavoLix. Let’s add your subscription."), new Pair("Le plus simple : scannez ce code avec votre téléphone et tout se remplit tout seul.", "The easiest way: scan this code with your phone and everything fills in by itself."), new Pair("Ou tapez les codes reçus de votre fournisseur, ici.", "Or type the codes you got from your provider, here."), new Pair("Parfait ! Il ne reste qu’à ajouter votre liste.", "Perfect! All that’s left is to add your list."), new Pair("Je vérifie votre liste", "I’m checking your list"), new Pair("Un petit souci. Le message sous le formulaire dit quoi faire.", "A small problem. The message under the form says what to do."), new Pair("Synchronisation par la TV", "Synchronisation by the TV"), new Pair("Auto : la TV cale elle-même l’image et le son des films et séries, quand elle sait le faire.", "Auto: the TV syncs picture and sound of movies and series itself, when it can."), new Pair("Synchronisation : %1$s", "Synchronisation: %1$s"), new Pair("par la TV (mode tunnel)", "by the TV (tunnel mode)"), new Pair("par quavoLix (mode normal)", "by quavoLix (normal mode)"), new Pair("par quavoLix (mode normal) (%1$s)", "by quavoLix (normal mode) (%1$s)"), new Pair("désactivée dans les réglages", "turned off in the settings"), new Pair("retour au mode normal pendant cette lecture", "back to normal mode during this playback"), new Pair("échec précédent sur cette TV", "earlier failure on this TV"), new Pair("décodage logiciel", "software decoding"), new Pair("égaliseur actif", "equaliser on"), new Pair("la TV ne le propose pas pour ce film", "the TV does not offer it for this movie"), new Pair("son non compatible", "sound not compatible"), new Pair("non mesurées en mode tunnel", "not measured in tunnel mode"), new Pair("Page des guides et page de bienvenue refaites d’après les maquettes : la petite télé vous accueille, lit vos chaînes et vous guide.", "Guides page and welcome page redesigned: the little TV greets you, reads your channels and guides you."), new Pair("Films et séries : la TV cale elle-même l’image et le son quand elle sait le faire (Réglages › Réglages avancés › Synchronisation par la TV).", "Movies and series: the TV syncs picture and sound itself when it can (Settings › Advanced settings › Synchronisation by the TV)."));

    /**
     * Returns the one map instance built at class load; no copy is made here.
     */
    public static final Map<String, String> getEN_REFERENCE_0214() {
        return EN_REFERENCE_0214;
    }
}
