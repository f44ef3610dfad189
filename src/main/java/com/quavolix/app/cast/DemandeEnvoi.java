/*
 * Immutable holder of one Envoi plus the callbacks and lists that go with it. The eight-argument
 * constructor stores everything as given. The masked constructor first replaces selected arguments
 * with defaults. depuis builds a copy whose Envoi comes from Envoi.depuis, and hands every other
 * field over unchanged.
 */
package com.quavolix.app.cast;

import com.quavolix.app.catalog.CatalogItem;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;

/** Une demande d'envoi : l'envoi lui-même et les rappels qui l'accompagnent. Simple donnée. */
public final class DemandeEnvoi {

    private final Envoi envoi;
    private final Function0 noterReprise;
    private final Function0 arreterTelephone;
    private final Function1 reprendreTelephone;
    /** Autres versions proposées (vide par défaut). */
    private final List<Pair<String, Function0<DemandeEnvoi>>> autresVersions;
    /** Rappel « suivant », ou null. */
    private final Function0<DemandeEnvoi> suivant;
    private final List<CatalogItem> chaines;
    private final Function1<CatalogItem, DemandeEnvoi> versChaine;

    /**
     * Avec valeurs par défaut : chaque bit posé de {@code masque} remplace l'argument
     * correspondant par sa valeur par défaut.
     */
    public DemandeEnvoi(
            Envoi envoi,
            Function0 noterReprise,
            Function0 arreterTelephone,
            Function1 reprendreTelephone,
            List autresVersions,
            Function0<DemandeEnvoi> suivant,
            List chaines,
            Function1<CatalogItem, DemandeEnvoi> versChaine,
            int masque,
            DefaultConstructorMarker marqueur) {
        // Bit 2 turns noterReprise into a no-op and bit 4 does the same for arreterTelephone. Bits
        // 0x10 and 0x40 replace the two lists with EmptyList.INSTANCE, and bits 0x20 and 0x80 set suivant and
        // versChaine to null. Bits 1 and 8 have no effect: envoi and reprendreTelephone are always
        // passed through. For example, masque 0x22 gives a no-op noterReprise and a null suivant.
        this(
                envoi,
                (masque & 2) != 0 ? (Function0) () -> Unit.INSTANCE : noterReprise,
                (masque & 4) != 0 ? (Function0) () -> Unit.INSTANCE : arreterTelephone,
                reprendreTelephone,
                (masque & 0x10) != 0 ? EmptyList.INSTANCE : autresVersions,
                (masque & 0x20) != 0 ? null : suivant,
                (masque & 0x40) != 0 ? EmptyList.INSTANCE : chaines,
                (masque & 0x80) != 0 ? null : versChaine);
    }

    /** Copie avec l'envoi repris depuis cette position. */
    public DemandeEnvoi depuis(long positionMs) {
        // Only the Envoi is rebuilt; the callbacks and lists are the same objects as in this
        // instance.
        Envoi avance = this.envoi.depuis(positionMs);
        return new DemandeEnvoi(
                avance, this.noterReprise, this.arreterTelephone, this.reprendreTelephone,
                this.autresVersions, this.suivant, this.chaines, this.versChaine);
    }

    public Function0 getArreterTelephone() {
        return arreterTelephone;
    }

    public List<Pair<String, Function0<DemandeEnvoi>>> getAutresVersions() {
        return autresVersions;
    }

    public List<CatalogItem> getChaines() {
        return chaines;
    }

    public Envoi getEnvoi() {
        return envoi;
    }

    public Function0 getNoterReprise() {
        return noterReprise;
    }

    public Function1 getReprendreTelephone() {
        return reprendreTelephone;
    }

    public Function0<DemandeEnvoi> getSuivant() {
        return suivant;
    }

    public Function1<CatalogItem, DemandeEnvoi> getVersChaine() {
        return versChaine;
    }

    public DemandeEnvoi(
            Envoi envoi,
            Function0 noterReprise,
            Function0 arreterTelephone,
            Function1 reprendreTelephone,
            List<? extends Pair<String, Function0<DemandeEnvoi>>> autresVersions,
            Function0<DemandeEnvoi> suivant,
            List<CatalogItem> chaines,
            Function1<CatalogItem, DemandeEnvoi> versChaine) {
        this.envoi = envoi;
        this.noterReprise = noterReprise;
        this.arreterTelephone = arreterTelephone;
        this.reprendreTelephone = reprendreTelephone;
        // The list is stored without copying, so this object shares it with the caller.
        this.autresVersions = (List<Pair<String, Function0<DemandeEnvoi>>>) autresVersions;
        this.suivant = suivant;
        this.chaines = chaines;
        this.versChaine = versChaine;
    }
}
