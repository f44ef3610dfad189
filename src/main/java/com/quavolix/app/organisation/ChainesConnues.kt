package com.quavolix.app.organisation

import com.quavolix.app.tv.ChannelNameCleaner

/**
 * Table des chaînes connues : chaîne reconnue à partir de son NOM → catégorie,
 * pays et langue.
 *
 * Format : `catégorie|type|PAYS-langue|alias1;alias2`. Les alias sont normalisés
 * au chargement ; les préfixes les plus longs sont essayés en premier.
 */
object ChainesConnues {

    /** Ce que la table connaît d'une chaîne. [pays]/[langue] null = pas d'avis. */
    data class Connue(val categorie: String, val pays: String?, val langue: String?)

    private val exacts = HashMap<String, Connue>()
    private val prefixes = ArrayList<Pair<String, Connue>>()

    init {
        for (ligne in LIGNES.split("\n")) {
            if (ligne.isBlank()) continue
            val c = ligne.split('|')
            // « PAYS-langue » : INT = pas de pays ; sans langue, null sauf cas particulier.
            val codePays = c[2].substringBefore('-')
            val pays = if (codePays == "INT") null else codePays
            val langue = c[2].substringAfter('-', "").ifEmpty {
                if (pays == "") "" else null
            }
            val connue = Connue(c[0], pays, langue)
            for (alias in c[3].split(';')) {
                val k = Texte.INSTANCE.norm(alias)
                if (k.isEmpty()) continue
                if (c[1] == "") exacts[k] = connue else prefixes.add(k to connue)
            }
        }
        prefixes.sortByDescending { it.first.length }
    }

    /** Chaîne reconnue par son nom, null sinon. */
    fun chercher(nom: String): Connue? {
        val k = cle(nom)
        if (k.isEmpty()) return null
        exacts[k]?.let { return it }
        for ((p, connue) in prefixes) {
            if (k == p || k.startsWith("$p ")) return connue
        }
        // Décrochages régionaux de France 3 (« France 3 Occitanie »…) -> régionales
        if (k.startsWith("france 3 ") && k.length > 9) return Connue("regionales", "", "")
        if (k.startsWith("") && k.removePrefix("") in VILLES_BFM)
            return Connue("regionales", "", "")
        if (k.endsWith(" locale")) return Connue("regionales", "", "")
        return null
    }

    /**
     * Clé de reconnaissance : le nom normalisé, sans « full hd » / « ultra hd »,
     * sans mots de bruit et sans préfixes/suffixes pays.
     */
    fun cle(nom: String): String {
        val mots = Texte.INSTANCE.norm(ChannelNameCleaner.clean(nom))
            .replace("full hd", " ").replace("ultra hd", " ")
            .split(' ')
            .filter { it.isNotEmpty() && it !in BRUIT }
        // Retire les préfixes puis les suffixes pays tant qu'il reste plus d'un mot
        // (on ne dépouille jamais un nom entièrement constitué de mots-pays).
        var r = mots
        while (r.size > 1 && r.first() in PREFIXES_PAYS) r = r.drop(1)
        while (r.size > 1 && r.last() in SUFFIXES_PAYS) r = r.dropLast(1)
        return r.joinToString(" ")
    }

    /** Nombre d'alias chargés (exacts + préfixes). */
    internal fun nombre(): Int = exacts.size + prefixes.size

    // Mots ignorés dans la clé.
    private val BRUIT = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
    )
    // Préfixes pays retirés de la clé.
    private val PREFIXES_PAYS = setOf("", "", "", "", "", "", "", "")
    // Suffixes pays retirés de la clé.
    private val SUFFIXES_PAYS = setOf("", "", "", "", "")
    // Villes BFM reconnues comme régionales.
    private val VILLES_BFM = setOf(
        "paris", "lyon", "marseille", "lille", "grand lille",
        "cote d azur", "toulon", "var", "alsace", "littoral", "grand littoral",
        "normandie", "bordeaux", "provence", "grand paris",
    )

    // ---------------------------------------------------------------------
    // Données : une ligne par groupe de chaînes.
    // ---------------------------------------------------------------------
    private const val LIGNES =
        "generalistes|E|FR|TF1;France 2;France2;France 3;France3;France 5;France5;M6;Canal+;Canal Plus;TMC;C8\n" +
        "generalistes|E|BE-fr|La Une;RTBF La Une;RTL-TVI;RTL TVI\n" +
        "generalistes|E|BE-nl|VRT 1;Een;E\u00e9n;VTM\n" +
        "infos|E|FR|BFM TV;BFMTV;CNews;C News;LCI;franceinfo;France Info;Franceinfo TV;LCP;LCP AN;LCP Assembl\u00e9e nationale;Public S\u00e9nat;BFM Business;BFM Biz\n" +
        "infos|E|BE-fr|LN24\n" +
        "cinema|P|FR|Canal+ Cin\u00e9ma;Canal+ Cin\u00e9mas;Canal+ Grand \u00c9cran;Cin\u00e9+;OCS;Cin\u00e9 FX;TCM Cin\u00e9ma;Paramount Channel\n" +
        "cinema|E|FR|Action\n" +
        "cinema|P|INT|Filmbox\n" +
        "series|E|FR|S\u00e9rie Club;13\u00e8me Rue;13 Rue;Syfy;AB1;TF1 S\u00e9ries Films;T\u00e9va;Paramount Network;Crime District;TV Breizh;Novelas TV\n" +
        "series|P|FR|Warner TV;Canal+ S\u00e9ries\n" +
        "documentaires|E|INT|Discovery Channel;Discovery Science;BBC Earth;History\n" +
        "documentaires|P|INT|Investigation Discovery;National Geographic;Nat Geo\n" +
        "documentaires|E|FR|RMC D\u00e9couverte;Histoire TV;Toute l'Histoire;Ushua\u00efa TV;Science & Vie TV;Animaux;Seasons;Chasse et P\u00eache;Trek;Voyage\n" +
        "documentaires|P|FR|Plan\u00e8te+;Canal+ Docs\n" +
        "documentaires|E|BE-fr|AB Xplore;ABXplore\n" +
        "sport|P|INT|Eurosport;DAZN;Sky Sports;TNT Sports;ESPN;Fox Sports\n" +
        "sport|P|FR|beIN Sports;RMC Sport;Canal+ Sport;Canal+ Foot;SFR Sport;Ligue 1+;Equidia\n" +
        "sport|E|FR|L'\u00c9quipe;Lequipe;Automoto;Golf Channel;Golf+;Infosport+;OM TV;OL TV;Sport en France;BFM Sport\n" +
        "sport|E|INT|Motorsport.tv;Red Bull TV\n" +
        "sport|E|BE-nl|Sporza\n" +
        "sport|P|BE|Eleven Sports;Eleven Pro League;Play Sports;Pickx Sports\n" +
        "jeunesse|E|FR|Gulli;TiJi;Piwi+;Canal J;Mangas;J-One;Game One\n" +
        "jeunesse|P|FR|T\u00e9l\u00e9toon+;Canal+ Kids\n" +
        "jeunesse|E|INT|Disney Channel;Disney Junior;Disney XD;Cartoon Network;Cartoonito;Boomerang;Boing;Baby TV\n" +
        "jeunesse|P|INT|Nickelodeon;Nick Jr;Nicktoons\n" +
        "jeunesse|P|BE-nl|Ketnet;VTM Kids\n" +
        "jeunesse|E|BE-nl|Studio 100 TV\n" +
        "musique|P|INT|MTV;Trace;Mezzo;Stingray;Vevo\n" +
        "musique|E|FR|NRJ Hits;M6 Music;MCM;Melody;Clubbing TV;Rire & Chansons;RFM TV\n" +
        "musique|E|INT|Deluxe Music\n" +
        "divertissement|E|FR|W9;TFX;NRJ12;6ter;RMC Story;Ch\u00e9rie 25;France 4;Com\u00e9die+;Paris Premi\u00e8re;RTL9;T18;Novo19;RMC Life;Cuisine+;Canal+ D\u00e9cal\u00e9\n" +
        "divertissement|E|INT|Comedy Central\n" +
        "divertissement|E|BE-fr|Tipik;RTBF Tipik;Club RTL;RTL Club;Plug RTL;RTL Plug;AB3\n" +
        "divertissement|E|BE-nl|JIM;VTM 2;VTM 3;VTM 4;Q2;Play4;Play 4;Play5;Play 5;Play6;Play 6;Play7;Play 7;Vitaya;Njam;Njam!\n" +
        "culture|E|FR|Arte;Museum TV\n" +
        "culture|E|INT|Medici.tv;Stingray Classica\n" +
        "culture|E|BE-fr|La Trois;RTBF La Trois\n" +
        "culture|E|BE-nl|VRT Canvas;Canvas\n" +
        "regionales|E|BE-fr|BX1;Not\u00e9l\u00e9;TV Lux;Canal C;T\u00e9l\u00e9 MB;T\u00e9l\u00e9sambre;TVCom;Antenne Centre;Canal Zoom\n" +
        "regionales|E|BE-nl|Bruzz;ATV;WTV;TV Oost;TVL\n" +
        "regionales|E|FR|TV Rennes;T\u00e9b\u00e9o;TL7;TLM;T\u00e9l\u00e9nantes\n" +
        "internationales|P|INT|TV5Monde;TV5 Monde;Euronews;CGTN;DW;NHK World;Al Jazeera;France 24\n" +
        "internationales|E|INT|BBC World News;CNN International;Africanews"
}
