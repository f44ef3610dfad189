/*
 * Picks and labels the versions of a film. visible removes duplicate versions and orders them best
 * first. main chooses the default version, and severalLanguages decides whether buttonName adds
 * the language to a label. withoutQuality strips resolution and codec words from a title.
 */
package com.quavolix.app.film;

import com.quavolix.app.settings.SettingsStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.ErreurImpossible;
import unnamed.IterableUtils;
import unnamed.QualityRegex;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class VersionChoice {
    public static final VersionChoice INSTANCE = new VersionChoice();
    /**
     * Matches quality words only as whole words, ignoring case.
     */
    private static final QualityRegex QUALITY_WORDS = new QualityRegex("(?i)\\b(?:2160p?|1080[pi]?|720[pi]?|4k|uhd|fhd|full[ ._-]?hd|hd|sd|hevc|h265|h264)\\b");

    private VersionChoice() {
    }

    public final String buttonName(FilmRepository.FilmVersion filmVersion, boolean showLanguage) {
        String string = name(filmVersion.getQuality());
        String language = filmVersion.getLanguage();
        // Builds a label such as "Full HD · fr". The language part is added only when showLanguage
        // is set and the version has a language.
        return ThemeColors.concat(string, language != null ? (showLanguage ? language : null) != null ? " \u00b7 ".concat(language) : "" : "");
    }

    /**
     * An exact externalId match wins. Otherwise the first version within the limit in list order
     * is chosen, falling back to the first version. On a best-first list with limit HD, [4K, Full
     * HD, HD] gives HD.
     */
    public final FilmRepository.FilmVersion main(List<FilmRepository.FilmVersion> list, String externalId, SettingsStore.FilmQualityLimit filmQualityLimit) {
        if (list.isEmpty()) {
            return null;
        }
        for (FilmRepository.FilmVersion filmVersion : list) {
            if (EqualsUtil.areEqual(filmVersion.getItem().getExternalId(), externalId)) {
                return filmVersion;
            }
        }
        int maxRank = maxRank(filmQualityLimit);
        for (FilmRepository.FilmVersion candidate : list) {
            if (candidate.getQuality().getRank() <= maxRank) {
                return candidate;
            }
        }
        return CollectionUtils.first(list);
    }

    public final int maxRank(SettingsStore.FilmQualityLimit filmQualityLimit) {
        switch (filmQualityLimit) {
            case HD:
                return FilmRepository.VideoQuality.HD.getRank();
            case FULL_HD:
                return FilmRepository.VideoQuality.FULL_HD.getRank();
            case BEST:
                // BEST sets no limit, so every rank passes.
                return Integer.MAX_VALUE;
            case SD:
                return FilmRepository.VideoQuality.SD.getRank();
            default:
                ErreurImpossible.throwNoBranch();
                return 0;
        }
    }

    public final String name(FilmRepository.VideoQuality videoQuality) {
        switch (videoQuality) {
            case UHD_4K:
                return "4K";
            case FULL_HD:
                return "Full HD";
            case HD:
                return "HD";
            case SD:
                return "SD";
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /**
     * A null language counts as its own value, so [fr, null] returns true.
     */
    public final boolean severalLanguages(List<FilmRepository.FilmVersion> list) {
        ArrayList languages = new ArrayList(IterableUtils.collectionSizeOrDefault(list, 10));
        Iterator<FilmRepository.FilmVersion> it = list.iterator();
        while (it.hasNext()) {
            languages.add(it.next().getLanguage());
        }
        return CollectionUtils.toList(CollectionUtils.toSet(languages)).size() > 1;
    }

    public final List<FilmRepository.FilmVersion> visible(List<FilmRepository.FilmVersion> list) {
        HashSet hashSet = new HashSet();
        ArrayList arrayList = new ArrayList();
        // Keep one version per quality and language pair.
        for (FilmRepository.FilmVersion filmVersion : list) {
            // For each quality and language pair, the first version in list order is kept.
            if (hashSet.add(new Pair(filmVersion.getQuality(), filmVersion.getLanguage()))) {
                arrayList.add(filmVersion);
            }
        }
        VersionQualityDescComparator byQuality = new VersionQualityDescComparator<>();
        // Versions are ordered by quality rank, highest first, and then by language.
        return CollectionUtils.sortedWith(arrayList, new VersionLanguageTieBreaker<>(byQuality));
    }

    public static final String withoutQuality(String title) {
        String replaceMatches = QUALITY_WORDS.replaceMatches(title, " ");
        Pattern compile = Pattern.compile("\\s+");
        compile.getClass();
        String replaceAll = compile.matcher(replaceMatches).replaceAll(" ");
        replaceAll.getClass();
        // After the quality words are removed and whitespace is collapsed, the text goes through
        // replaceChars with '-', '|', ':', the middle dot and space. If the result is blank, as
        // for the title "1080p", the original title is returned.
        String replaceChars = StringUtils.replaceChars(StringUtils.trim(replaceAll).toString(), '-', '|', ':', (char) 183, ' ');
        return StringUtils.isBlank(replaceChars) ? title : replaceChars;
    }
}
