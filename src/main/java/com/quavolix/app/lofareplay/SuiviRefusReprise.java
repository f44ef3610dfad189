/*
 * Chooses how long to wait before retrying after a provider refusal. Codes that RegleRefus treats
 * as refusals go through RegleRefus.suite: only an UnEssai outcome counts as an attempt and gives
 * a wait, and every other outcome gives null. All other codes use the attentesRefusMs table.
 */
package com.quavolix.app.lofareplay;

import com.quavolix.app.surveillance.RegleRefus;

public final class SuiviRefusReprise {
    private final long[] attentesRefusMs;
    private int essaisDeRepriseFaits;

    public SuiviRefusReprise(final long[] attentesRefusMs) {
        super();
        attentesRefusMs.getClass();
        this.attentesRefusMs = attentesRefusMs;
    }

    public final Long attenteApres(final RefusFournisseur refus, final int essais, final long nowMs) {
        refus.getClass();
        if (RegleRefus.INSTANCE.estRefus(refus.getCode())) {
            final RegleRefus.Suite suite = RegleRefus.INSTANCE.suite(true, nowMs, essaisDeRepriseFaits, refus.getRetryAfterMs());
            final Long resultat;
            if (suite instanceof RegleRefus.Suite.UnEssai) {
                essaisDeRepriseFaits += 1;
                resultat = ((RegleRefus.Suite.UnEssai) suite).getAttenteMs();
            } else {
                resultat = null;
            }
            return resultat;
        } else {
            // The index is capped at the last entry. For example, with three waits and essais 5,
            // index 2 is used. The table must not be empty.
            final int indice = Math.min(essais, this.attentesRefusMs.length - 1);
            return this.attentesRefusMs[indice];
        }
    }
}
