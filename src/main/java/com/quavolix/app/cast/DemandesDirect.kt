/*
 * Builds Cast requests for live channels from what a channel screen provides in Chaines.
 * versionEtAdresse loads the channels of the item's category and lets RegleEnvoiDirect pick among
 * the matching versions. RegleEnvoiDirect then builds the stream address from the profile and the
 * provider's allowed formats. demande wraps that address in a DIRECT m3u8 Envoi with callbacks
 * taken from Chaines. raison checks the conditions in order and returns the first blocking
 * message.
 */
package com.quavolix.app.cast

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository

/**
 * Les envois du direct vers la télé : une chaîne part en m3u8, dans la version retenue par
 * [RegleEnvoiDirect]. Si rien ne peut partir, [raison] dit pourquoi.
 */
object DemandesDirect {

    /** La demande d'envoi pour cette chaîne, ou null si aucune adresse ne peut partir vers la télé. */
    fun demande(chaines: Chaines, item: CatalogItem): DemandeEnvoi? {
        val url = versionEtAdresse(chaines, item)?.second ?: return null
        // The position is fixed at 0, and the resume callback ignores its position argument,
        // re-selecting the item instead; the last argument builds a request for any other channel
        // of chaines.liste by recursing into demande.
        return DemandeEnvoi(
            Envoi(
                Envoi.Type.DIRECT, url, 0L, NomChaine.affiche(item), null,
                item.imageUrl, null, item.externalId, null, "m3u8",
            ),
            { chaines.noter(item) },
            chaines.arreter,
            { _: Long -> chaines.reprendre(item) },
            null,
            null,
            chaines.liste,
            { autre: CatalogItem -> demande(chaines, autre) },
        )
    }

    /**
     * La version de la chaîne retenue et l'adresse de son flux ([RegleEnvoiDirect.adresse]).
     * Null = rien à envoyer ([raison] dit pourquoi).
     */
    fun versionEtAdresse(chaines: Chaines, item: CatalogItem): Pair<CatalogItem, String>? {
        val tout = try {
            chaines.tv.channels(chaines.profile, item.categoryExternalId)
        } catch (_: Throwable) {
            // A failed channel load is treated like an empty category rather than being
            // propagated.
            emptyList()
        }
        val version = RegleEnvoiDirect.version(
            RegleEnvoiDirect.memesChaines(item, tout, { it.name }, { it.externalId }),
            { it.name },
        ) ?: return null
        val formats = ProviderSessionModule.providerCapabilities().allowedOutputFormats
        val url = RegleEnvoiDirect.adresse(
            chaines.profile.type == ConnectionType.XTREAM,
            chaines.profile.serverUrl,
            chaines.profile.username,
            chaines.profile.password,
            version.externalId,
            version.streamUrl,
            formats,
        ) ?: return null
        return Pair(version, url)
    }

    /** La raison de l'indisponibilité, null si l'envoi est possible. */
    fun raison(chaines: Chaines, item: CatalogItem, m3u8Autorise: Boolean): String? {
        if (!m3u8Autorise) return "envoi du direct retiré pour cet abonnement"
        // Xtream profiles are judged by the provider's allowed formats, other profiles by whether
        // the item's own URL is m3u8; a null URL fails that check.
        if (chaines.profile.type == ConnectionType.XTREAM) {
            val formats = ProviderSessionModule.providerCapabilities().allowedOutputFormats
            if (!RegleEnvoiDirect.m3u8Autorise(formats)) {
                return "formats du fournisseur sans m3u8 : ${formats.joinToString(", ")}"
            }
        } else if (item.streamUrl?.let { RegleEnvoiDirect.enM3u8(it) } != true) {
            // Liste M3U : on vérifie l'adresse, la liste des formats ne s'applique qu'au Xtream.
            return "liste M3U : chaîne pas en .m3u8"
        }
        // Once the format checks pass, any null from versionEtAdresse yields the Full HD message.
        if (versionEtAdresse(chaines, item) == null)
            return "seulement des versions Full HD ou plus"
        return null
    }

    /** Ce que l'écran des chaînes fournit pour construire les demandes d'envoi. */
    class Chaines(
        val profile: ConnectionProfile,
        val tv: TvRepository,
        val liste: List<CatalogItem>,
        val noter: (CatalogItem) -> Unit,
        val arreter: () -> Unit,
        val reprendre: (CatalogItem) -> Unit,
    )
}
