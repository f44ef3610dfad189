/*
 * Immutable holder of one Envoi plus the callbacks and lists that go with it. The eight-argument
 * constructor stores everything as given. The masked constructor first replaces selected arguments
 * with defaults. depuis builds a copy whose Envoi comes from Envoi.depuis, and hands every other
 * field over unchanged.
 */
package com.quavolix.app.cast;

import com.quavolix.app.catalog.CatalogItem;

import java.util.List;

import unnamed.ef0;
import unnamed.g40;
import unnamed.gf0;
import unnamed.j92;
import unnamed.pf1;
import unnamed.ww;

/** Une demande d'envoi : l'envoi lui-même et les rappels qui l'accompagnent. Simple donnée. */
public final class DemandeEnvoi {

    private final Envoi envoi;
    private final ef0 noterReprise;
    private final ef0 arreterTelephone;
    private final gf0 reprendreTelephone;
    /** Autres versions proposées (vide par défaut). */
    private final List<pf1> autresVersions;
    /** Rappel « suivant », ou null. */
    private final ef0 suivant;
    private final List<CatalogItem> chaines;
    private final gf0 versChaine;

    /**
     * Avec valeurs par défaut : chaque bit posé de {@code masque} remplace l'argument
     * correspondant par sa valeur par défaut.
     */
    public DemandeEnvoi(
            Envoi envoi,
            ef0 noterReprise,
            ef0 arreterTelephone,
            gf0 reprendreTelephone,
            List autresVersions,
            ef0 suivant,
            List chaines,
            gf0 versChaine,
            int masque,
            ww marqueur) {
        // Bit 2 turns noterReprise into a no-op and bit 4 does the same for arreterTelephone. Bits
        // 0x10 and 0x40 replace the two lists with g40.a, and bits 0x20 and 0x80 set suivant and
        // versChaine to null. Bits 1 and 8 have no effect: envoi and reprendreTelephone are always
        // passed through. For example, masque 0x22 gives a no-op noterReprise and a null suivant.
        this(
                envoi,
                (masque & 2) != 0 ? (ef0) () -> j92.a : noterReprise,
                (masque & 4) != 0 ? (ef0) () -> j92.a : arreterTelephone,
                reprendreTelephone,
                (masque & 0x10) != 0 ? g40.a : autresVersions,
                (masque & 0x20) != 0 ? null : suivant,
                (masque & 0x40) != 0 ? g40.a : chaines,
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

    public ef0 getArreterTelephone() {
        return arreterTelephone;
    }

    public List<pf1> getAutresVersions() {
        return autresVersions;
    }

    public List<CatalogItem> getChaines() {
        return chaines;
    }

    public Envoi getEnvoi() {
        return envoi;
    }

    public ef0 getNoterReprise() {
        return noterReprise;
    }

    public gf0 getReprendreTelephone() {
        return reprendreTelephone;
    }

    public ef0 getSuivant() {
        return suivant;
    }

    public gf0 getVersChaine() {
        return versChaine;
    }

    public DemandeEnvoi(
            Envoi envoi,
            ef0 noterReprise,
            ef0 arreterTelephone,
            gf0 reprendreTelephone,
            List<? extends pf1> autresVersions,
            ef0 suivant,
            List<CatalogItem> chaines,
            gf0 versChaine) {
        this.envoi = envoi;
        this.noterReprise = noterReprise;
        this.arreterTelephone = arreterTelephone;
        this.reprendreTelephone = reprendreTelephone;
        // The list is stored without copying, so this object shares it with the caller.
        this.autresVersions = (List<pf1>) autresVersions;
        this.suivant = suivant;
        this.chaines = chaines;
        this.versChaine = versChaine;
    }
}
