/*
 * Packs several unrelated roles into one class with six untyped slots, where the byte id tells
 * which role an instance plays and what each slot holds. Id 6 describes an HTTP request and is
 * read by buildConfig and toString. Id 4 builds and caches media source factories per content
 * type. Id 3 tracks timeline periods through collectPeriods. The default path of the byte
 * constructor fills the int arrays that resolveColorStateList scans. Calling a method meant for
 * another role casts a slot to the wrong type and fails with ClassCastException or
 * NullPointerException.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kotlin.Pair;

// Holder shared by several kinds of objects; id tells which kind and what the fields hold.
public final class MultiTypeHolder {
    /**
     * Set by every constructor, but in this class it is read only by toString; every other method
     * relies on the caller using an instance of the right role.
     */
    public final byte id;
    /**
     * Each method casts the slots to what its role needs. For example, slot two is the method
     * String for id 6 but the HashMap of factory suppliers for id 4.
     */
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;
    public Object sixth;

    /**
     * Id 1 leaves every slot null. Any other id fills all six slots with int arrays, which
     * resolveColorStateList later searches with containsId.
     */
    public MultiTypeHolder(byte id) {
        this.id = id;
        switch (id) {
            case 1:
                return;
            default:
                first = new int[]{2131165267, 2131165265, 2131165184};
                second = new int[]{2131165208, 2131165249, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
                third = new int[]{2131165264, 2131165266, 2131165201, 2131165257, 2131165258, 2131165260, 2131165262,
                        2131165259, 2131165261, 2131165263};
                fourth = new int[]{2131165239, 2131165199, 2131165238};
                fifth = new int[]{2131165255, 2131165268};
                sixth = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
                return;
        }
    }

    /**
     * A linear scan that returns true at the first equal entry; an empty array gives false.
     */
    public static boolean containsId(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a four-state list. The disabled state uses the disabled theme colour, pressed and
     * focused both use the highlight colour composited over the base colour, and every other state
     * gets the base colour unchanged. ColorStateList takes the first state set that matches, so
     * EMPTY_STATE_SET must stay last as the catch-all.
     */
    public static ColorStateList createColorStateList(Context context, int baseColorThemeAttr) {
        int colorControlHighlight = ThemeColors.getThemeAttrColor(context, 2130903175);
        int defaultColor = ThemeColors.getDisabledThemeAttrColor(context, 2130903173);
        int[] iArr = {defaultColor, ColorMath.compositeColors(colorControlHighlight, baseColorThemeAttr), ColorMath.compositeColors(colorControlHighlight, baseColorThemeAttr), baseColorThemeAttr};
        return new ColorStateList(new int[][]{ThemeColors.DISABLED_STATE_SET, ThemeColors.PRESSED_STATE_SET, ThemeColors.FOCUSED_STATE_SET, ThemeColors.EMPTY_STATE_SET}, iArr);
    }

    /**
     * Finds the item that describes where the player is now. It reads the current period's uid,
     * which is null for an empty timeline. When no ad is playing, it also finds the next ad group
     * after the current position. It then returns the first item in items that matchesPeriod
     * accepts.
     */
    public static PeriodId findMatchingItem(PlaybackControl player, ReadOnlyList items, PeriodId itemForCurrentSlidingWindow, TimelinePeriod period) {
        Object uid;
        MediaTimeline timeline = ((PlaybackEngine) player).getCurrentTimeline();
        int windowIndex = ((PlaybackEngine) player).getCurrentPeriodIndex();
        if (timeline.isEmpty()) {
            uid = null;
        } else {
            uid = timeline.getUidOfPeriod(windowIndex);
        }
        // Stays -1 while an ad plays or the timeline is empty. Otherwise the position is converted
        // from milliseconds to microseconds and made relative to the period by subtracting
        // positionInWindowUs.
        int adGroupIndex = -1;
        if (!((PlaybackEngine) player).isPlayingAd() && !timeline.isEmpty()) {
            adGroupIndex = timeline.getPeriod(windowIndex, period, false).getAdGroupIndexAfterPositionUs(MediaUtil.msToUs(((PlaybackEngine) player).getCurrentPosition()) - period.positionInWindowUs);
        }
        for (int i = 0; i < items.size(); i++) {
            PeriodId candidateItem = (PeriodId) items.get(i);
            if (matchesPeriod(candidateItem, uid, ((PlaybackEngine) player).isPlayingAd(), ((PlaybackEngine) player).getCurrentAdGroupIndex(), ((PlaybackEngine) player).getCurrentAdIndexInAdGroup(), adGroupIndex)) {
                return candidateItem;
            }
        }
        // The fallback item is returned only when items is empty and the fallback itself matches.
        // A non-empty list with no match returns null, even if the fallback would have matched.
        if (!items.isEmpty() || itemForCurrentSlidingWindow == null || !matchesPeriod(itemForCurrentSlidingWindow, uid, ((PlaybackEngine) player).isPlayingAd(), ((PlaybackEngine) player).getCurrentAdGroupIndex(), ((PlaybackEngine) player).getCurrentAdIndexInAdGroup(), adGroupIndex)) {
            return null;
        }
        return itemForCurrentSlidingWindow;
    }

    /**
     * An item matches only if its periodUid equals uid. During an ad, its adGroupIndex must also
     * equal the fourth argument and its adIndexInAdGroup the fifth. Outside an ad, its
     * adGroupIndex must be -1 and its nextAdGroupIndex must equal the last argument. Example: with
     * no ad playing, an item with adGroupIndex -1 and nextAdGroupIndex 2 matches when the last
     * argument is 2.
     */
    public static boolean matchesPeriod(PeriodId item, Object uid, boolean areAdsPlaying, int currentWindowIndex, int currentAdGroup, int currentAd) {
        Object obj = item.periodUid;
        int i = item.adGroupIndex;
        if (!obj.equals(uid)) {
            return false;
        }
        if ((areAdsPlaying && i == currentWindowIndex && item.adIndexInAdGroup == currentAdGroup) || (!areAdsPlaying && i == -1 && item.nextAdGroupIndex == currentAd)) {
            return true;
        }
        return false;
    }

    /**
     * Mutates the drawable first when DrawableChecks allows it, so the filter applies to this
     * drawable's own state rather than to state it may share with others. A null mode falls back
     * to DrawableTints.DEFAULT_MODE.
     */
    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (DrawableChecks.canSafelyMutate(drawable)) {
            drawable = drawable.mutate();
        }
        if (mode == null) {
            mode = DrawableTints.DEFAULT_MODE;
        }
        PorterDuff.Mode defaultMode = DrawableTints.DEFAULT_MODE;
        PorterDuffColorFilter filter;
        // The filter lookup runs while holding the DrawableTints class lock, which serialises it
        // with any other code that locks the same class.
        synchronized (DrawableTints.class) {
            filter = TintFilters.getPorterDuffColorFilter(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * Slot six must already hold the metadata HashMap. Otherwise an illegal state is reported
     * through ErreurImpossible, and no map is created.
     */
    public void addMetadata(String key, String value) {
        HashMap hashMap = (HashMap) this.sixth;
        if (hashMap != null) {
            hashMap.put(key, value);
        } else {
            ErreurImpossible.throwIllegalState("Property \"autoMetadata\" has not been set");
        }
    }

    /**
     * Records previousPeriod against a timeline. It uses the given timeline if that timeline still
     * contains the period's uid, and otherwise the timeline last stored for that period in slot
     * three. A null period, or one found in neither place, adds nothing.
     */
    public void addAsPreviousPeriodIfExists(SqliteOpenHelperDelegate builder, PeriodId previousPeriod, MediaTimeline timeline) {
        if (previousPeriod != null) {
            if (timeline.getIndexOfPeriod(previousPeriod.periodUid) != -1) {
                builder.put(previousPeriod, timeline);
            } else {
                MediaTimeline latestPeriodTimeline = (MediaTimeline) ((ReadOnlyHashMap) this.third).get(previousPeriod);
                if (latestPeriodTimeline != null) {
                    builder.put(previousPeriod, latestPeriodTimeline);
                }
            }
        }
    }

    /**
     * Checks every required slot before building and appends each missing name to one string. For
     * example, a holder lacking the transport name and the event time reports "Missing required
     * properties: transportName eventMillis". Slot two, the Integer, is optional and may stay
     * null.
     */
    public TransportEvent build() {
        String str;
        if ((String) this.first == null) {
            str = " transportName";
        } else {
            str = "";
        }
        if ((EncodedPayload) this.third == null) {
            str = str.concat(" encodedPayload");
        }
        if ((Long) this.fourth == null) {
            str = str.concat(" eventMillis");
        }
        if ((Long) this.fifth == null) {
            str = str.concat(" uptimeMillis");
        }
        if ((HashMap) this.sixth == null) {
            str = str.concat(" autoMetadata");
        }
        if (str.isEmpty()) {
            return new TransportEvent((String) this.first, (Integer) this.second, (EncodedPayload) this.third, (Long) this.fourth, (Long) this.fifth, (HashMap) this.sixth);
        }
        ErreurImpossible.throwIllegalState("Missing required properties:".concat(str));
        return null;
    }

    /**
     * Returns the factory cached in slot three for contentType, creating it on the first request.
     * A supplier is taken from slot two, or made and stored there. The new factory then gets the
     * DRM provider from slot six if one is set, the load error policy from slot five, and the
     * subtitle and extraction options. Only then is it cached.
     */
    public MediaSourceFactory createMediaSource(int contentType) {
        try {
            HashMap hashMap = (HashMap) this.third;
            MediaSourceFactory mediaSource = (MediaSourceFactory) hashMap.get(Integer.valueOf(contentType));
            if (mediaSource != null) {
                return mediaSource;
            }
            HashMap hashMap2 = (HashMap) this.second;
            SourceSupplier mediaSourceFactorySupplier = (SourceSupplier) hashMap2.get(Integer.valueOf(contentType));
            // Each supplier is built once per content type and kept. Types 0 and 2 use factory
            // classes referenced directly. Types 1 and 3 are looked up by name with Class.forName.
            // Type 4 passes this holder itself.
            if (mediaSourceFactorySupplier == null) {
                DataSourceFactory provider = (DataSourceFactory) this.fourth;
                // Throws NullPointerException at this point if slot four holds no data source
                // factory, before any supplier is stored.
                provider.getClass();
                if (contentType == 0) {
                    Class<? extends MediaSourceFactory> asSubclass = DashMediaSource.Factory.class.asSubclass(MediaSourceFactory.class);
                    mediaSourceFactorySupplier = new DataSourceFactorySupplier(asSubclass, provider, (byte) 0);
                    hashMap2.put(Integer.valueOf(contentType), mediaSourceFactorySupplier);
                } else if (contentType == 1) {
                    Class<? extends MediaSourceFactory> asSubclass2 = Class.forName("androidx.media3.exoplayer.smoothstreaming.SsMediaSource$Factory").asSubclass(MediaSourceFactory.class);
                    mediaSourceFactorySupplier = new DataSourceFactorySupplier(asSubclass2, provider, (byte) 1);
                    hashMap2.put(Integer.valueOf(contentType), mediaSourceFactorySupplier);
                } else if (contentType == 2) {
                    Class<? extends MediaSourceFactory> asSubclass3 = HlsMediaSource.Factory.class.asSubclass(MediaSourceFactory.class);
                    mediaSourceFactorySupplier = new DataSourceFactorySupplier(asSubclass3, provider, (byte) 2);
                    hashMap2.put(Integer.valueOf(contentType), mediaSourceFactorySupplier);
                } else if (contentType == 3) {
                    Class<? extends MediaSourceFactory> asSubclass4 = Class.forName("androidx.media3.exoplayer.rtsp.RtspMediaSource$Factory").asSubclass(MediaSourceFactory.class);
                    mediaSourceFactorySupplier = new ReflectiveFactorySupplier(asSubclass4, (byte) 0);
                    hashMap2.put(Integer.valueOf(contentType), mediaSourceFactorySupplier);
                } else if (contentType == 4) {
                    mediaSourceFactorySupplier = new DataSourceFactorySupplier(this, provider, (byte) 3);
                    hashMap2.put(Integer.valueOf(contentType), mediaSourceFactorySupplier);
                } else {
                    // Any contentType outside 0 to 4 is reported as an illegal argument, and the
                    // message includes the value.
                    ErreurImpossible.throwIllegalArgument(StringConcat.concat(contentType, "Unrecognized contentType: "));
                    mediaSourceFactorySupplier = null;
                }
            }
            MediaSourceFactory mediaSource2 = (MediaSourceFactory) mediaSourceFactorySupplier.get();
            DrmProvider drmSessionManagerProvider = (DrmProvider) this.sixth;
            if (drmSessionManagerProvider != null) {
                mediaSource2.setDrmProvider(drmSessionManagerProvider);
            }
            LoadErrorPolicy loadErrorHandlingPolicy = (LoadErrorPolicy) this.fifth;
            mediaSource2.setLoadErrorPolicy(loadErrorHandlingPolicy);
            mediaSource2.applySubtitleOptions();
            mediaSource2.applyExtractionOptions();
            // Cached only after all configuration, so later calls for the same type return the
            // configured factory and skip every step above.
            hashMap.put(Integer.valueOf(contentType), mediaSource2);
            return mediaSource2;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Maps an id to a colour state list. A few ids are tested one by one, then the int arrays in
     * slots two, five and six are scanned, and an id that matches nothing gives null. The instance
     * must come from the default branch of the byte constructor, or the slot casts fail. The first
     * test that matches wins.
     */
    public ColorStateList resolveColorStateList(Context context, int id) {
        if (id == 2131165204) {
            int marker = CompatResources.SENTINEL;
            return context.getColorStateList(2131034132);
        } else if (id == 2131165254) {
            int marker = CompatResources.SENTINEL;
            return context.getColorStateList(2131034135);
        } else {
            if (id == 2131165253) {
                int[][] iArr = new int[3][];
                int[] iArr2 = new int[3];
                ColorStateList themeColorStateList = ThemeColors.getThemeAttrColorStateList(context, 2130903181);
                // Without a stateful theme list, all three colours come straight from theme
                // attributes. With one, its disabled and default colours are reused, while the
                // checked colour always comes from a separate attribute.
                if (themeColorStateList == null || !themeColorStateList.isStateful()) {
                    iArr[0] = ThemeColors.DISABLED_STATE_SET;
                    iArr2[0] = ThemeColors.getDisabledThemeAttrColor(context, 2130903181);
                    iArr[1] = ThemeColors.CHECKED_STATE_SET;
                    iArr2[1] = ThemeColors.getThemeAttrColor(context, 2130903174);
                    iArr[2] = ThemeColors.EMPTY_STATE_SET;
                    iArr2[2] = ThemeColors.getThemeAttrColor(context, 2130903181);
                } else {
                    iArr[0] = ThemeColors.DISABLED_STATE_SET;
                    iArr2[0] = themeColorStateList.getColorForState(iArr[0], 0);
                    iArr[1] = ThemeColors.CHECKED_STATE_SET;
                    iArr2[1] = ThemeColors.getThemeAttrColor(context, 2130903174);
                    iArr[2] = ThemeColors.EMPTY_STATE_SET;
                    iArr2[2] = themeColorStateList.getDefaultColor();
                }
                return new ColorStateList(iArr, iArr2);
            } else if (id == 2131165192) {
                return createColorStateList(context, ThemeColors.getThemeAttrColor(context, 2130903173));
            } else {
                if (id == 2131165186) {
                    return createColorStateList(context, 0);
                }
                if (id == 2131165191) {
                    return createColorStateList(context, ThemeColors.getThemeAttrColor(context, 2130903171));
                }
                if (id == 2131165251 || id == 2131165252) {
                    int marker = CompatResources.SENTINEL;
                    return context.getColorStateList(2131034134);
                } else if (containsId((int[]) this.second, id)) {
                    return ThemeColors.getThemeAttrColorStateList(context, 2130903176);
                } else {
                    if (containsId((int[]) this.fifth, id)) {
                        int marker = CompatResources.SENTINEL;
                        return context.getColorStateList(2131034131);
                    } else if (containsId((int[]) this.sixth, id)) {
                        int marker = CompatResources.SENTINEL;
                        return context.getColorStateList(2131034130);
                    } else if (id == 2131165248) {
                        int marker = CompatResources.SENTINEL;
                        return context.getColorStateList(2131034133);
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Copies the id 6 request description into a fresh StatusUpdateTask. The url, method and body
     * are assigned as they are. The tags get a new LinkedHashMap, so later changes to the result's
     * tags leave slot five untouched. The headers come from newBuilder on the stored list.
     */
    public StatusUpdateTask buildConfig() {
        StatusUpdateTask requestBuilder = new StatusUpdateTask(false);
        requestBuilder.tags = new LinkedHashMap();
        requestBuilder.url = (WebUrl) this.first;
        requestBuilder.method = (String) this.second;
        requestBuilder.body = (RequestContent) this.fourth;
        Map tagFilter = (Map) this.fifth;
        if (tagFilter.isEmpty()) {
            requestBuilder.tags = new LinkedHashMap();
        } else {
            requestBuilder.tags = new LinkedHashMap(tagFilter);
        }
        requestBuilder.headers = ((HeaderList) this.third).newBuilder();
        return requestBuilder;
    }

    /**
     * Acts only when slot one holds a DefaultExtractorSource. It sets enabled while holding that
     * object's own lock, so code that synchronises on the same object sees the change. Any other
     * extractor is left alone.
     */
    public void markFinished() {
        ExtractorSource source = (ExtractorSource) this.first;
        if (source instanceof DefaultExtractorSource) {
            DefaultExtractorSource gaplessInfoHolder = (DefaultExtractorSource) source;
            synchronized (gaplessInfoHolder) {
                gaplessInfoHolder.enabled = true;
            }
        }
    }

    /**
     * Rebuilds slot three, the period-to-timeline map, for a new timeline. If the list in slot two
     * is empty, it adds the periods in slots five, six and four, skipping repeats. Otherwise it
     * adds every listed period, then slot four if it is not in the list. A period missing from the
     * new timeline keeps the timeline last stored for it.
     */
    public void collectPeriods(MediaTimeline timeline) {
        SqliteOpenHelperDelegate builder = new SqliteOpenHelperDelegate(4, (byte) 2);
        if (((ReadOnlyList) this.second).isEmpty()) {
            addAsPreviousPeriodIfExists(builder, (PeriodId) this.fifth, timeline);
            // Equal periods are added only once; Objects.equals also treats two nulls as equal.
            if (!Objects.equals((PeriodId) this.sixth, (PeriodId) this.fifth)) {
                addAsPreviousPeriodIfExists(builder, (PeriodId) this.sixth, timeline);
            }
            if (!Objects.equals((PeriodId) this.fourth, (PeriodId) this.fifth) && !Objects.equals((PeriodId) this.fourth, (PeriodId) this.sixth)) {
                addAsPreviousPeriodIfExists(builder, (PeriodId) this.fourth, timeline);
            }
        } else {
            for (int i = 0; i < ((ReadOnlyList) this.second).size(); i++) {
                addAsPreviousPeriodIfExists(builder, (PeriodId) ((ReadOnlyList) this.second).get(i), timeline);
            }
            if (!((ReadOnlyList) this.second).contains((PeriodId) this.fourth)) {
                addAsPreviousPeriodIfExists(builder, (PeriodId) this.fourth, timeline);
            }
        }
        // Slot three is replaced only at the end, because addAsPreviousPeriodIfExists reads the
        // old map while the new one is being built.
        this.third = builder.build(true);
    }

    @Override
    public String toString() {
        switch (this.id) {
            case 6:
                Map tags = (Map) this.fifth;
                StringBuilder builder = new StringBuilder("Request{method=");
                builder.append((String) this.second);
                builder.append(", url=");
                builder.append((WebUrl) this.first);
                HeaderList headers = (HeaderList) this.third;
                if (headers.size() != 0) {
                    builder.append(", headers=[");
                    ArrayCursor it = (ArrayCursor) headers.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = index + 1;
                        // Stops with an index overflow if the counter wraps negative.
                        if (index < 0) {
                            ArrayUtils.throwIndexOverflow();
                            throw null;
                        }
                        Pair aideRow = (Pair) next;
                        String name = (String) aideRow.getFirst();
                        String value = (String) aideRow.getSecond();
                        // A separator goes before every header except the first, which gives "a:1,
                        // b:2".
                        if (index > 0) {
                            builder.append(", ");
                        }
                        builder.append(name);
                        builder.append(':');
                        builder.append(value);
                        index = nextIndex;
                    }
                    builder.append(']');
                }
                if (!tags.isEmpty()) {
                    builder.append(", tags=");
                    builder.append(tags);
                }
                return builder.append('}').toString();
            default:
                return super.toString();
        }
    }

    /**
     * Role 6 stores the url, method, header list and tags. The RequestContent parameter named tag
     * goes into slot four, which buildConfig uses as the body.
     */
    public MultiTypeHolder(WebUrl url, String method, HeaderList headers, RequestContent tag, Map tags) {
        this.id = 6;
        this.first = url;
        this.second = method;
        this.third = headers;
        this.fourth = tag;
        this.fifth = tags;
    }

    /**
     * Role 2 turns a null set into the empty set and otherwise stores an unmodifiable view of it
     * in slot one. Slot two gets a separate unmodifiable copy, so later changes to the caller's
     * set show through slot one but not through slot two.
     */
    public MultiTypeHolder(String key, String defaultAppProfile, Set set) {
        this.id = 2;
        set = set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
        this.first = set;
        Map map = Collections.EMPTY_MAP;
        this.third = key;
        this.fourth = defaultAppProfile;
        this.fifth = ClientOptions.DEFAULT;
        HashSet hashSet = new HashSet(set);
        Iterator it = map.values().iterator();
        if (it.hasNext()) {
            it.next();
            Exhausted.fail();
            throw null;
        }
        this.second = Collections.unmodifiableSet(hashSet);
    }

    /**
     * Role 5 keeps the config in slot one and ConfigDefaults.INSTANCE in slot six; the other slots
     * stay null.
     */
    public MultiTypeHolder(ClientConfig config) {
        this.id = 5;
        this.first = config;
        this.sixth = ConfigDefaults.INSTANCE;
    }

    /**
     * Role 4 is used by createMediaSource. Slot two starts as an empty supplier map and slot three
     * as an empty factory cache. Slot four must hold a data source factory before a new content
     * type is requested.
     */
    public MultiTypeHolder(ExtractorSource mp3Extractor, LoadErrorPolicy loadErrorHandlingPolicy) {
        this.id = 4;
        this.first = mp3Extractor;
        this.fifth = loadErrorHandlingPolicy;
        this.second = new HashMap();
        this.third = new HashMap();
    }

    /**
     * Role 3 is used by collectPeriods. The period list in slot two starts empty, and the period
     * map in slot three starts as the empty map.
     */
    public MultiTypeHolder(TimelinePeriod period) {
        this.id = 3;
        this.first = period;
        ReadOnlyListIterator emptyIterator = ReadOnlyList.EMPTY_ITERATOR;
        this.second = ReadOnlyArrayList.EMPTY;
        this.third = ReadOnlyHashMap.EMPTY;
    }

    // Rethrows checked exceptions (from Class.forName) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
