/*
 * Turns one already-parsed request (method, path, query parameters) into a Reponse without
 * touching sockets or Android. traiter checks the session token first and then picks a route by
 * method and path. Read routes call a PontTelecommande getter and build the JSON text by hand.
 * Action routes call a pont command and turn its Resultat into a status code through resultat. A
 * null from a getter becomes a 503, and an unknown route or failed whitelist check becomes a 404.
 */
package com.quavolix.app.telecommande

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlin.Pair
/**
 * Le cerveau HTTP, sans Android ni socket dedans : une requete entre,
 * une reponse sort.
 *
 * Securite, deux murs : CHAQUE appel exige le jeton de session
 * (?t=...), compare en temps constant, et tout chemin qui n'existe pas
 * est un 404.
 */
class Routeur(
    private val jeton: String,
    private val pont: PontTelecommande,
    private val look: () -> String = { "modern" },
    private val page: () -> String,
) {
    // Holds either a text body in corps or a binary body in octets; when octets is set, corps is
    // left empty. cache defaults to no-store, so only responses that pass another value, such as
    // images, may be cached.
    class Reponse(
        val code: Int,
        val type: String,
        val corps: String,
        val octets: ByteArray? = null,
        val cache: String = "no-store",
    )

    // The token check comes before routing, so a request without a valid t gets 403 even on a path
    // that does not exist; 404 is only reachable with a good token. The when takes the first
    // branch that matches. A branch whose whitelist check fails, for example k=music, falls
    // through to the final 404. Numeric parameters that are missing or not numbers reach the pont
    // as -1. For /api/pas, only sens=-1 steps backwards and any other value steps forwards. For
    // /api/liste, an empty id is sent as null. Player commands receive every parameter except t.
    @Throws(InterruptedException::class)
    fun traiter(methode: String, chemin: String, params: Map<String, String>): Reponse {
        if (!jetonOk(params["t"])) return refus()
        return when {
            methode == "GET" && chemin == "/" ->
                Reponse(200, "text/html; charset=utf-8", page())
            methode == "GET" && chemin == "/api/etat" -> etat()
            methode == "GET" && chemin == "/api/listes" -> listes()
            methode == "GET" && chemin == "/api/chaines" -> chaines(params)
            methode == "POST" && chemin == "/api/zap" ->
                resultat(pont.zapper(params["id"].orEmpty()))
            methode == "POST" && chemin == "/api/pas" ->
                resultat(pont.pas(if (params["sens"] == "-1") -1 else 1))
            methode == "POST" && chemin == "/api/liste" ->
                resultat(pont.changerListe(params["id"]?.takeIf { it.isNotEmpty() }))
            methode == "GET" && chemin == "/api/lecteur" -> lecteur()
            methode == "GET" && chemin == "/api/epg" -> epg()
            methode == "GET" && chemin == "/api/infos" -> infos()
            methode == "GET" && chemin == "/api/catalogue" && params["k"] in TYPES ->
                catalogue(params["k"].orEmpty())
            methode == "POST" && chemin == "/api/catalogue/rayon" && params["k"] in TYPES ->
                resultat(pont.rayon(params["k"].orEmpty(), params["i"]?.toIntOrNull() ?: -1))
            methode == "POST" && chemin == "/api/catalogue/langue" && params["k"] in TYPES ->
                resultat(pont.langue(params["k"].orEmpty(), params["i"]?.toIntOrNull() ?: -1))
            methode == "POST" && chemin == "/api/catalogue/plus" && params["k"] in TYPES ->
                resultat(pont.plus(params["k"].orEmpty()))
            methode == "GET" && chemin == "/api/recherche" && params["k"] in TYPES ->
                recherche(params["k"].orEmpty(), params["q"].orEmpty())
            methode == "POST" && chemin == "/api/ouvrir" && params["k"] in TYPES ->
                resultat(pont.ouvrir(params["k"].orEmpty(), params["id"].orEmpty()))
            methode == "GET" && chemin == "/api/fiche" && params["k"] in TYPES ->
                fiche(params["k"].orEmpty(), params["id"].orEmpty())
            methode == "POST" && chemin == "/api/saison" ->
                resultat(pont.saison(params["i"]?.toIntOrNull() ?: -1))
            methode == "POST" && chemin == "/api/jouer" && params["k"] in TYPES ->
                resultat(pont.jouer(params["k"].orEmpty(), params["id"].orEmpty(), params["debut"] == "1"))
            methode == "POST" && chemin == "/api/ecran" && params["cible"] in ECRANS ->
                resultat(pont.naviguer(params["cible"].orEmpty()))
            methode == "GET" && chemin == "/api/replay" -> replay()
            methode == "POST" && chemin == "/api/replay/canal" ->
                resultat(pont.replayCanal(params["i"]?.toIntOrNull() ?: -1))
            methode == "POST" && chemin == "/api/replay/jour" ->
                resultat(pont.replayJour(params["i"]?.toIntOrNull() ?: -1))
            methode == "POST" && chemin == "/api/replay/jouer" ->
                resultat(pont.replayJouer(params["id"].orEmpty()))
            methode == "POST" && chemin == "/api/touche" && params["c"] in TOUCHES ->
                resultat(pont.touche(params["c"].orEmpty()))
            methode == "GET" && chemin == "/api/favoris" -> perso(pont.favoris())
            methode == "GET" && chemin == "/api/historique" -> perso(pont.historique())
            methode == "POST" && chemin == "/api/chaine" ->
                resultat(pont.ouvrirChaine(params["id"].orEmpty()))
            methode == "GET" && chemin == "/api/pochette" && params["k"] in IMAGES ->
                pochette(params["k"].orEmpty(), params["id"].orEmpty())
            methode == "POST" && chemin.startsWith("/api/lecteur/") &&
                chemin.substringAfterLast('/') in ACTIONS_LECTEUR ->
                resultat(pont.commande(chemin.substringAfterLast('/'), params - "t"))
            else -> Reponse(404, "text/plain; charset=utf-8", "Not Found")
        }
    }

    // A missing parameter is refused at once. Otherwise MessageDigest.isEqual compares the raw
    // bytes in time that does not depend on where they first differ, and it returns false when the
    // lengths differ.
    private fun jetonOk(recu: String?): Boolean {
        if (recu == null) return false
        return MessageDigest.isEqual(recu.toByteArray(), jeton.toByteArray())
    }

    private fun refus(): Reponse = Reponse(403, "text/plain; charset=utf-8", "Forbidden")

    // Maps each pont outcome to an HTTP status: OK to 200, INCONNU to 404, PROTEGEE to 403, and
    // INDISPONIBLE to 503. The error name is also placed in the JSON body so the client can tell
    // the cases apart.
    private fun resultat(r: PontTelecommande.Resultat): Reponse = when (r) {
        PontTelecommande.Resultat.OK -> json("""{"ok":true}""")
        PontTelecommande.Resultat.INCONNU ->
            json(404, """{"ok":false,"erreur":"inconnu"}""")
        PontTelecommande.Resultat.PROTEGEE ->
            json(403, """{"ok":false,"erreur":"protegee"}""")
        PontTelecommande.Resultat.INDISPONIBLE ->
            json(503, """{"ok":false,"erreur":"indisponible"}""")
    }

    // The one-argument form always answers with 200.
    private fun json(corps: String) = json(200, corps)
    private fun json(code: Int, corps: String) = Reponse(code, "application/json; charset=utf-8", corps)

    // Adds the page version and the current look() to the pont state, so one call gives the client
    // both the TV state and its own settings. Null ids and a null channel name are sent as empty
    // strings.
    private fun etat(): Reponse {
        val e = pont.etat() ?: return json(503, """{"ok":false}""")
        val chaine = Json.texte(e.chaine.orEmpty())
        return json(
            """{"ok":true,"liste":${Json.texte(e.liste)},"listeId":${Json.texte(e.listeId.orEmpty())},"chaineId":${Json.texte(e.chaineId.orEmpty())},"chaine":$chaine,"version":${Json.texte(e.version)},"ecran":${Json.texte(e.ecran)},"page":${Json.texte(PageTelecommande.VERSION)},"look":${Json.texte(look())}}""",
        )
    }

    private fun listes(): Reponse {
        val l = pont.listes() ?: return json(503, """{"ok":false}""")
        val corps = l.joinToString(",") {
            """{"id":${Json.texte(it.id.orEmpty())},"nom":${Json.texte(it.nom)},"protegee":${it.protegee}}"""
        }
        return json("""{"ok":true,"listes":[$corps]}""")
    }

    // The search text is trimmed and normalised, and each channel name is normalised the same way,
    // so the match ignores case and accents. Paging is applied after filtering, which means total
    // is the filtered count.
    private fun chaines(params: Map<String, String>): Reponse {
        val p = pont.chaines() ?: return json(503, """{"ok":false}""")
        val recherche = normaliser(params["q"].orEmpty().trim())
        val filtres = if (recherche.isEmpty()) p else p.filter {
            normaliser(it.nom).contains(recherche)
        }
        // Clamped to the filtered size. For example, debut=250 with 120 matches becomes 120 and
        // gives an empty page instead of an exception.
        val debut = (params["debut"]?.toIntOrNull() ?: 0).coerceIn(0, filtres.size)
        // Defaults to 100 and is kept between 1 and 300, so n=0 becomes 1 and n=1000 becomes 300.
        val taille = (params["n"]?.toIntOrNull() ?: 100).coerceIn(1, 300)
        // With debut=10, n=100 and 50 matches, this takes subList(10, 50), which is 40 channels.
        val pagine = filtres.subList(debut, minOf(filtres.size, debut + taille))
        // logo is only a flag saying whether the channel has an image. The image bytes themselves
        // are served by pochette.
        val corps = pagine.joinToString(",") { c ->
            """{"id":${Json.texte(c.id)},"nom":${Json.texte(c.nom)},"logo":${!c.image.isNullOrBlank()},"programme":${Json.texte(c.programme)},"horaire":${Json.texte(c.horaire)},"progression":${c.progression}}"""
        }
        return json("""{"ok":true,"total":${filtres.size},"debut":$debut,"chaines":[$corps]}""")
    }

    private fun epg(): Reponse {
        val e = pont.programmes() ?: return json(503, """{"ok":false}""")
        val corps = e.joinToString(",") {
            """{"horaire":${Json.texte(it.horaire)},"titre":${Json.texte(it.titre)},"courant":${it.courant}}"""
        }
        return json("""{"ok":true,"programmes":[$corps]}""")
    }

    private fun infos(): Reponse {
        val texte = pont.infos() ?: return json(503, """{"ok":false}""")
        return json("""{"ok":true,"texte":${Json.texte(texte)}}""")
    }

    // Shared by catalogue, recherche and perso, so every film or series card has the same shape,
    // with a pochette flag instead of the image.
    private fun carte(c: PontTelecommande.Carte): String =
        """{"id":${Json.texte(c.id)},"titre":${Json.texte(c.titre)},"detail":${Json.texte(c.detail)},"note":${Json.texte(c.note)},"pochette":${!c.image.isNullOrBlank()}}"""

    // Sends the catalogue's current rayon and langue indexes, the encore and charge flags, and the
    // lists as the pont returns them.
    private fun catalogue(type: String): Reponse {
        val c = pont.catalogue(type) ?: return json(503, """{"ok":false}""")
        val langues = c.langues.joinToString(",") { Json.texte(it) }
        val rayons = c.rayons.joinToString(",") {
            """{"nom":${Json.texte(it.nom)},"protege":${it.protege}}"""
        }
        val cartes = c.cartes.joinToString(",") { carte(it) }
        return json("""{"ok":true,"type":${Json.texte(c.type)},"rayon":${c.rayon},"langue":${c.langue},"langues":[$langues],"encore":${c.encore},"charge":${c.charge},"rayons":[$rayons],"cartes":[$cartes]}""")
    }

    private fun recherche(type: String, p1: String): Reponse {
        // A query of fewer than two non-blank characters returns an empty list without calling the
        // pont.
        if (p1.trim().length < 2) return json("""{"ok":true,"cartes":[]}""")
        // The query is trimmed and cut to 80 characters before it reaches the pont.
        val brut = pont.recherche(type, p1.trim().take(80))
            ?: return json(503, """{"ok":false}""")
        // At most RECHERCHE_MAX (60) cards are sent, whatever the pont returns.
        val cartes = brut.take(RECHERCHE_MAX).joinToString(",") { carte(it) }
        return json("""{"ok":true,"cartes":[$cartes]}""")
    }

    // Unlike the other reads, a null fiche is not an error: it answers 200 with attente true,
    // which tells the client the sheet is not ready yet.
    private fun fiche(type: String, id: String): Reponse {
        val f = pont.fiche(type, id)
            ?: return json("""{"ok":true,"attente":true}""")
        return json(
            """{"ok":true,"attente":false,"charge":${f.charge},"type":${Json.texte(f.type)},"id":${Json.texte(f.id)},"titre":${Json.texte(f.titre)},"infos":${Json.texte(f.infos)},"note":${Json.texte(f.note)},"resume":${Json.texte(f.resume)},"pochette":${!f.image.isNullOrBlank()},"reprise":${Json.texte(f.reprise)},"principal":${Json.texte(f.principal)},"versions":[${f.versions.joinToString(",") { versionJson(it) }}],"saisons":[${f.saisons.joinToString(",") { saisonJson(it) }}],"saison":${f.saison},"episodes":[${f.episodes.joinToString(",") { episodeJson(it) }}]}""",
        )
    }

    // canal and jour are sent as raw values next to the lists they select from.
    private fun replay(): Reponse {
        val r = pont.replay() ?: return json(503, """{"ok":false}""")
        return json(
            """{"ok":true,"canal":${r.canal},"jour":${r.jour},"charge":${r.charge},"erreur":${Json.texte(r.erreur)},"canaux":[${r.canaux.joinToString(",") { canalJson(it) }}],"jours":[${r.jours.joinToString(",") { Json.texte(it) }}],"emissions":[${r.emissions.joinToString(",") { emissionJson(it) }}]}""",
        )
    }

    private fun canalJson(c: PontTelecommande.Canal): String =
        """{"id":${Json.texte(c.id)},"nom":${Json.texte(c.nom)},"logo":${!c.image.isNullOrBlank()},"jours":${c.jours}}"""

    // first is sent as id and second as nom.
    private fun idNomJson(j: Pair<String, String>): String =
        """{"id":${Json.texte(j.first)},"nom":${Json.texte(j.second)}}"""

    private fun emissionJson(e: PontTelecommande.Emission): String =
        """{"id":${Json.texte(e.id)},"titre":${Json.texte(e.titre)},"horaire":${Json.texte(e.horaire)},"duree":${Json.texte(e.duree)},"direct":${e.direct}}"""

    private fun saisonJson(s: PontTelecommande.Saison): String =
        """{"nom":${Json.texte(s.nom)},"episodes":${s.episodes}}"""

    private fun episodeJson(e: PontTelecommande.Episode): String =
        """{"id":${Json.texte(e.id)},"titre":${Json.texte(e.titre)},"etat":${Json.texte(e.etat)},"duree":${Json.texte(e.duree)}}"""

    private fun versionJson(v: PontTelecommande.Version): String =
        """{"id":${Json.texte(v.id)},"nom":${Json.texte(v.nom)},"reprise":${Json.texte(v.reprise)}}"""

    // Bundles the whole player state into one object, including the tracks, the sound settings,
    // the sleep choices and the volume. A null son.probleme is sent as an empty string.
    private fun lecteur(): Reponse {
        val l = pont.lecteur() ?: return json(503, """{"ok":false}""")
        val son = l.son
        val volume = l.volume
        return json(
            """{"ok":true,"type":${Json.texte(l.type)},"pause":${l.pause},"pleinEcran":${l.pleinEcran},"remplir":${l.remplir},"debut":${l.debut},"replay":${l.replay},"titre":${Json.texte(l.titre)},"sousTitre":${Json.texte(l.sousTitre)},"position":${l.position},"duree":${l.duree},"peutSauter":${l.peutSauter},"suivant":${Json.texte(l.suivant)},"audio":[${l.audio.joinToString(",") { pisteJson(it) }}],"soustitres":[${l.soustitres.joinToString(",") { pisteJson(it) }}],"son":{"actif":${son.actif},"preset":${Json.texte(son.preset)},"probleme":${Json.texte(son.probleme.orEmpty())},"presets":[${son.presets.joinToString(",") { idNomJson(it) }}]},"veilleTexte":${Json.texte(l.veilleTexte)},"veilleChoix":[${l.veilleChoix.joinToString(",") { minNomJson(it) }}],"volume":{"niveau":${volume.niveau},"max":${volume.max},"muet":${volume.muet},"connu":${volume.connu}}}""",
        )
    }

    private fun pisteJson(p: PontTelecommande.Piste): String =
        """{"index":${p.index},"nom":${Json.texte(p.nom)},"choisie":${p.choisie}}"""

    private fun minNomJson(p: Pair<Int, String>): String =
        """{"min":${p.first},"nom":${Json.texte(p.second)}}"""

    // Favourites and history share this shape: live channels, then films and series cards.
    private fun perso(p: PontTelecommande.Perso?): Reponse {
        p ?: return json(503, """{"ok":false}""")
        // For channels, horaire is sent under the key detail.
        val tv = p.tv.joinToString(",") { c ->
            """{"id":${Json.texte(c.id)},"nom":${Json.texte(c.nom)},"logo":${!c.image.isNullOrBlank()},"detail":${Json.texte(c.horaire)}}"""
        }
        return json(
            """{"ok":true,"tv":[$tv],"films":[${p.films.joinToString(",") { carte(it) }}],"series":[${p.series.joinToString(",") { carte(it) }}]}""",
        )
    }

    // A null from the pont becomes a plain 404 rather than a JSON error, because this route
    // answers with binary data.
    @Throws(InterruptedException::class)
    private fun pochette(type: String, id: String): Reponse {
        val octets = pont.pochette(type, id)
            ?: return Reponse(404, "text/plain; charset=utf-8", "Not Found")
        // Type d'image devine d'apres les premiers octets (PNG, WebP, sinon JPEG)
        val t = when {
            // Checks bytes 0 and 1. The length test keeps the indexing inside the array.
            octets.size > 4 && octets[0] == 0x89.toByte() && octets[1] == 'P'.code.toByte() ->
                "image/png"
            // Checks bytes 8 and 9. The length guard covers those indexes, and anything that is
            // neither PNG nor WebP is labelled JPEG.
            octets.size > 12 && octets[8] == 'W'.code.toByte() &&
                octets[9] == 'E'.code.toByte() -> "image/webp"
            else -> "image/jpeg"
        }
        // The body goes in octets with an empty corps. This is the only response given a cache
        // lifetime: one hour, private to the client.
        return Reponse(200, t, "", octets, "private, max-age=3600")
    }

    // The sets are whitelists: only values listed here ever reach the pont through the guarded
    // routes.
    companion object {
        const val PAGE = 100
        const val PAGE_MAX = 300
        const val RECHERCHE_MAX = 60
        val TYPES = setOf("films", "series")
        val IMAGES = setOf("films", "series", "tv", "replay")
        val ECRANS = setOf("tv", "films", "series", "replay")
        val TOUCHES = setOf("haut", "bas", "gauche", "droite", "ok", "retour", "menu")
        val ACTIONS_LECTEUR = setOf(
            "pause", "debut", "format", "audio", "soustitres", "son", "veille",
            "saut", "stop", "suivant", "volume",
        )

        /**
         * Lowercases with Locale.ROOT so the result does not depend on the device locale. NFD then
         * splits each accented letter into a base letter and combining marks, and the regex
         * removes those marks, so "Élan" becomes "elan".
         */
        fun normaliser(s: String): String =
            Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
    }
}
