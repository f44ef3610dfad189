package unnamed;

import com.quavolix.app.moteur2.ElastiqueMoteur2;

import kotlin.jvm.functions.Function0;

/** Reads one value of an ElastiqueMoteur2 each time it is asked: its load duration (0) or its byte budget (1). */
public final class ValeurElastique implements Function0<Long> {
    private final ElastiqueMoteur2 moteur;
    private final byte genre;

    public ValeurElastique(ElastiqueMoteur2 moteur, byte genre) {
        this.moteur = moteur;
        this.genre = genre;
    }

    @Override
    public Long invoke() {
        return genre == 0 ? ElastiqueMoteur2.chargementMsDe(moteur) : ElastiqueMoteur2.budgetOctetsDe(moteur);
    }
}
