/*
 * Wraps a base extractor factory and returns its extractors, except that every default AVI
 * extractor is swapped for a new AviExtractor. Settings are written to the base factory while
 * holding its monitor. The text-transcoding flag and the subtitle parser are also kept locally,
 * because they feed each AviExtractor built later. Settings must therefore be applied before
 * createExtractors for the AVI replacement to see them.
 */
package com.quavolix.app.lofavod;

import android.net.Uri;

import com.quavolix.app.lofavod.avi.AviExtractor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AviDefaultExtractor;
import unnamed.ExtractorFactory;
import unnamed.ExtractorsFactory;
import unnamed.MediaExtractor;
import unnamed.SubtitleParserFactory;

/**
 * Fabrique d'extracteurs qui remplace l'extracteur AVI d'origine par {@link AviExtractor}.
 */
public final class ExtracteursFilm implements ExtractorsFactory {

    private final ExtractorFactory base;
    /**
     * Passed to every AviExtractor. When true, it also switches the base factory to indexless
     * seeking, once, at construction.
     */
    private final boolean sansIndex;
    // Transcodage des pistes de texte demandé.
    private boolean sousTitresLus;
    /**
     * Read each time remplacer runs, so a later setSubtitleParserFactory affects only extractors
     * created afterwards.
     */
    private SubtitleParserFactory analyseurSousTitres;

    public ExtracteursFilm(ExtractorFactory base, boolean sansIndex) {
        this.base = base;
        this.sansIndex = sansIndex;
        sousTitresLus = true;
        analyseurSousTitres = SubtitleParserFactory.DEFAUT;
        if (sansIndex) {
            synchronized (base) {
                base.indexlessSeeking = true;
            }
        }
    }

    /** Drapeaux de l'extracteur AVI : 1 quand le transcodage des sous-titres est coupé, sinon 0. */
    private final int drapeauxAvi() {
        return !sousTitresLus ? 1 : 0;
    }

    /** Remplace l'extracteur AVI d'origine par {@link AviExtractor}, avec le parseur de sous-titres choisi. */
    private final MediaExtractor[] remplacer(MediaExtractor[] originaux) {
        int length = originaux.length;
        MediaExtractor[] resultat = new MediaExtractor[length];
        for (int i = 0; i < length; i++) {
            MediaExtractor extracteur = originaux[i];
            // Only instances of AviDefaultExtractor are replaced. Every other extractor keeps its
            // position in the array.
            if (extracteur instanceof AviDefaultExtractor) {
                extracteur = new AviExtractor(drapeauxAvi(), analyseurSousTitres, sansIndex);
            }
            resultat[i] = extracteur;
        }
        return resultat;
    }

    public MediaExtractor[] createExtractors() {
        MediaExtractor[] extracteurs;
        synchronized (base) {
            // The no-argument variant asks the base factory with an empty Uri and no response
            // headers.
            extracteurs = base.createExtractors(Uri.EMPTY, new HashMap<>());
        }
        return remplacer(extracteurs);
    }

    @Override
    public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int flags) {
        synchronized (base) {
            base.codecsToParseWithinGopSampleDependencies = flags;
        }
        return this;
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean setting) {
        // The local copy must change as well as the base field, because drapeauxAvi reads it to
        // build the AVI extractor's flags.
        this.sousTitresLus = setting;
        synchronized (base) {
            base.textTrackTranscodingEnabled = setting;
        }
        return this;
    }

    public ExtractorsFactory setParseHagcMetadata(boolean parseHagcMetadata) {
        synchronized (base) {
            base.parseHagcMetadata = parseHagcMetadata;
        }
        return this;
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParserFactory subtitleParserFactory) {
        this.analyseurSousTitres = subtitleParserFactory;
        synchronized (base) {
            base.subtitleParserFactory = subtitleParserFactory;
        }
        return this;
    }

    @Override
    public MediaExtractor[] createExtractors(Uri uri, Map<String, ? extends List<String>> responseHeaders) {
        // getClass() on a null argument throws NullPointerException, which rejects null before the
        // base factory is called.
        uri.getClass();
        responseHeaders.getClass();
        return remplacer(base.createExtractors(uri, responseHeaders));
    }
}
