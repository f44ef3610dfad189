/*
 * Static helpers for media playback, fonts, text and collections: splitting a byte buffer into
 * typed chunks, building a pssh box, scanning SEI payloads for caption data and handing it to
 * every sample output, reading a seek table, ASCII case handling, and turning collections into
 * arrays. Subclasses supply the two abstract typeface factories, and createFromResourcesFontFile
 * loads a font resource through a temporary file. The static Boolean fields cache system feature
 * lookups, so the package manager is queried only until a result has been stored. Nothing else
 * links the helpers, so each can be called on its own.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.ObuParser;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.TrackOutput;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public abstract class MediaUtil {
    public abstract Typeface createFromFontFiles(Context context, FontFileResourceEntry[] fonts, int style);

    public abstract Typeface createFromFamilyEntry(Context context, FontFamilyFilesResourceEntry family, Resources resources, int style);

    public static Boolean extraFeatureFlag;
    public static Boolean otherFeatureFlag;
    public static final Triple EMPTY_HOLDER = new Triple(null, null, null);
    public static Triple sharedCache;

    /**
     * Shared zero-length result that collectionToArray returns for empty collections, so no new
     * array is made on each call.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Cached answer of the watch feature lookup in isRestrictedWearable; null means it has not
     * been queried yet.
     */
    public static Boolean watchFeature;
    /**
     * Cached answer of the "cn.google" feature lookup; null means it has not been queried yet.
     */
    public static Boolean cnGoogleFeature;

    public MediaUtil() {
        new ConcurrentHashMap<>();
    }

    /**
     * Clears the slots from fromIndex up to but not including toIndex, and does nothing when
     * fromIndex >= toIndex; an index outside the array throws ArrayIndexOutOfBoundsException once
     * the loop reaches it.
     */
    public static void fillWithNull(Object[] array, int fromIndex, int toIndex) {
        while (fromIndex < toIndex) {
            array[fromIndex] = null;
            ++fromIndex;
        }
    }

    /**
     * Wraps SettingsParams(-1, -1, 0, true) and then forces enabled to false, whatever the
     * constructor set it to.
     */
    public static ParcelableSettings createDefault() {
        SettingsParams result = new SettingsParams(-1, -1, 0, true);
        Parcelable.Creator<ParcelableSettings> creator = ParcelableSettings.CREATOR;
        ParcelableSettings parcel = new ParcelableSettings(result, false);
        parcel.enabled = false;
        return parcel;
    }

    /**
     * Stores each buffer under a key made of "csd-" and its list index,
     * in list order. ByteBuffer.wrap does not copy, so later changes to an array show through in
     * the format.
     */
    public static void setCodecSpecificData(MediaFormat format, List<byte[]> csd) {
        for (int csdIndex = 0; csdIndex < csd.size(); ++csdIndex) {
            String key = "csd-" + csdIndex;
            format.setByteBuffer(key, ByteBuffer.wrap(csd.get(csdIndex)));
        }
    }

    /**
     * Reads the buffer as a run of chunks, each a header byte, an optional extra byte, an optional
     * size and a body, and returns one ObuParser.Obu per chunk with its type and a view of only its
     * body. It works on a read-only view with its own position, so the caller's buffer position is
     * left unchanged.
     */
    public static final ArrayList<ObuParser.Obu> splitIntoPackets(ByteBuffer buffer) {
        ByteBuffer source = buffer.asReadOnlyBuffer();
        ArrayList<ObuParser.Obu> packets = new ArrayList();

        while(source.hasRemaining()) {
            ByteBuffer packetBuffer = source.duplicate();

            int type;
            int size;
            try {
                byte header = source.get();
                // Bits 3 to 6 give the type, bit 2 says an extra header byte follows (it is
                // skipped), and bit 1 says a size field follows. Example: header 0x32 (0011 0010)
                // gives type 6, no extra byte, and a size field.
                type = header >> 3 & 15;
                int extensionFlag = header >> 2 & 1;
                int sizeFlag = header >> 1 & 1;
                if (extensionFlag != 0) {
                    source.get();
                }

                int obuSize;
                if (sizeFlag != 0) {
                    obuSize = readVarint(source);
                } else {
                    // Without a size field the chunk runs to the end of the buffer.
                    obuSize = source.remaining();
                }

                size = obuSize;
            } catch (BufferUnderflowException e) {
                break;
            }

            int bodyEnd = source.position() + size;
            // A size that reaches past the limit also ends the walk, so no truncated body is ever
            // returned.
            if (bodyEnd > source.limit()) {
                break;
            }

            packetBuffer.limit(source.position());
            // The body view shares content with the input and spans exactly size bytes from the
            // current position; moving source past it puts the next header in place.
            ByteBuffer bodyBuffer = source.duplicate();
            bodyBuffer.limit(source.position() + size);
            packets.add(new ObuParser.Obu(type, bodyBuffer));
            source.position(source.position() + size);
        }

        return packets;
    }

    // Reads a little-endian base-128 value of at most 8 bytes.
    public static int readVarint(ByteBuffer buffer) {
        int i = 0;

        // Each byte adds its low seven bits at the next seven-bit offset until a byte has its top
        // bit clear. Example: 0x96 then 0x01 gives 22 + (1 << 7) = 150. A buffer that ends inside
        // a value throws BufferUnderflowException, which splitIntoPackets treats as the end of the
        // data.
        for(int shift = 0; shift < 8; ++shift) {
            byte current = buffer.get();
            i |= (current & 127) << shift * 7;
            if ((current & 128) == 0) {
                break;
            }
        }

        return i;
    }

    /**
     * Formats size elements starting at startIndex as "[a, b]". An element that is self by
     * reference is written as "(this Collection)", so a collection that holds itself does not
     * recurse into its own toString.
     */
    public static final String arrayToString(Object[] array, int startIndex, int size, Collection self) {
        StringBuilder stringBuilder = new StringBuilder(size * 3 + 2);
        stringBuilder.append("[");
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                stringBuilder.append(", ");
            }
            Object element = array[startIndex + index];
            if (element == self) {
                stringBuilder.append("(this Collection)");
            } else {
                stringBuilder.append(element);
            }
        }
        return stringBuilder.append("]").toString();
    }

    /**
     * Changes only A to Z and leaves every other character, non-ASCII letters included, as it is.
     * When nothing needs changing it returns the same String instance without copying.
     */
    public static final String toLowerAscii(String str) {
        int length = str.length();
        boolean hasUppercase = false;

        for (int i = 0; i < length; ++i) {
            if (isAsciiUpper(str.charAt(i))) {
                hasUppercase = true;
                break;
            }
        }

        if (!hasUppercase) {
            return str;
        }

        char[] array = str.toCharArray();
        for (int i = 0; i < length; ++i) {
            char c = array[i];
            if (isAsciiUpper(c)) {
                // Flipping bit 0x20 maps 'A' (65) to 'a' (97); this holds only because
                // isAsciiUpper has limited c to A to Z.
                array[i] = (char) (c ^ 32);
            }
        }

        return String.valueOf(array);
    }

    /**
     * Mirror of toLowerAscii: only a to z change, and the same instance comes back when there is
     * no lowercase ASCII letter.
     */
    public static final String toUpperAscii(String str) {
        int length = str.length();
        boolean hasLowercase = false;

        for (int i = 0; i < length; ++i) {
            char c = str.charAt(i);
            // 97 to 122 are 'a' to 'z' in ASCII.
            if (c >= 97 && c <= 122) {
                hasLowercase = true;
                break;
            }
        }

        if (!hasLowercase) {
            return str;
        }

        char[] array = str.toCharArray();
        for (int i = 0; i < length; ++i) {
            char c = array[i];
            if (c >= 97 && c <= 122) {
                array[i] = (char) (c ^ 32);
            }
        }

        return String.valueOf(array);
    }

    /**
     * 65 to 90 are 'A' to 'Z' in ASCII.
     */
    public static boolean isAsciiUpper(char c) {
        return c >= 65 && c <= 90;
    }

    public static final FeatureDescriptor[] DEFAULT_SETTINGS = new FeatureDescriptor[]{new FeatureDescriptor("usage_and_diagnostics_listener", -1, 1L, true), new FeatureDescriptor("usage_and_diagnostics_consents", -1, 1L, true), new FeatureDescriptor("usage_and_diagnostics_check_consents", -1, 1L, true), new FeatureDescriptor("usage_and_diagnostics_settings_access", -1, 1L, true), new FeatureDescriptor("el_capitan", -1, 1L, false), new FeatureDescriptor("stats", -1, 1L, true)};

    /**
     * Compacts the backing store first and judges emptiness by its size after compaction; an empty
     * store gives the shared SizedContainer.EMPTY instead of the container.
     */
    public static SizedContainer activeFromMode(SizedContainer container) {
        ContainerStore store = container.backing;
        store.compact();
        if (store.size > 0) {
            return container;
        }
        return SizedContainer.EMPTY;
    }

    /**
     * The box records its own total length in its first four bytes. Size: 32 fixed bytes (size,
     * type, version, 16-byte system id, 4-byte data length) plus the data, plus 4 + 16 per key id
     * when key ids are given. Example: two key ids and 10 data bytes give 10 + 32 + 36 = 78.
     */
    public static byte[] buildPsshBox(UUID systemId, UUID[] keyIds, byte[] data) {
        int boxSize;
        if (data != null) {
            boxSize = data.length;
        } else {
            boxSize = 0;
        }
        boxSize += 32;
        if (keyIds != null) {
            boxSize += keyIds.length * 16 + 4;
        }
        ByteBuffer buffer = ByteBuffer.allocate(boxSize);
        buffer.putInt(boxSize);
        // Box type "pssh", then version 1 when key ids are present.
        buffer.putInt(1886614376);
        buffer.putInt(keyIds != null ? 16777216 : 0);
        buffer.putLong(systemId.getMostSignificantBits());
        buffer.putLong(systemId.getLeastSignificantBits());
        if (keyIds != null) {
            buffer.putInt(keyIds.length);
            for (UUID keyId : keyIds) {
                buffer.putLong(keyId.getMostSignificantBits());
                buffer.putLong(keyId.getLeastSignificantBits());
            }
        }
        // Null and empty data both write a zero length and no payload, which matches the size
        // computed above.
        if (data != null && data.length != 0) {
            buffer.putInt(data.length);
            buffer.put(data);
        } else {
            buffer.putInt(0);
        }
        // The writes fill the buffer exactly, so its backing array is the whole box.
        return buffer.array();
    }

    /**
     * With at least one callback it returns the comparator that compares by each in
     * turn. With none it calls ErreurImpossible.throwIllegalArgument, and returns null if that call comes back.
     */
    public static Comparator createRequirement(Function1... requirements) {
        if (requirements.length > 0) {
            return ComparisonsKt.compareBy(requirements);
        }
        ErreurImpossible.throwIllegalArgument("Failed requirement.");
        return null;
    }

    /**
     * Two identical references, two nulls included, compare equal, and null sorts before any
     * non-null value; otherwise first.compareTo(second) decides.
     */
    public static int compareValues(Comparable first, Comparable second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    /**
     * Walks the messages of one unit, each a type, a size and a payload, and passes qualifying
     * type 4 payloads to readCeaCcData. The loop stops once at most one byte remains.
     */
    public static void consumeSeiMessages(long presentationTimeUs, ParsableByteArray seiBuffer, TrackOutput[] outputs) {
        while (seiBuffer.bytesLeft() > 1) {
            int payloadType = 0;
            int typeByte;
            // Type and size each add up every byte for as long as the byte read is 255. Example:
            // 255, 255, 4 gives 514. Running out of bytes marks the value -1.
            do {
                if (seiBuffer.bytesLeft() == 0) {
                    payloadType = -1;
                    break;
                }
                typeByte = seiBuffer.readUnsignedByte();
                payloadType += typeByte;
            } while (typeByte == 255);

            int payloadSize = 0;
            int sizeByte;
            do {
                if (seiBuffer.bytesLeft() == 0) {
                    payloadSize = -1;
                    break;
                }
                sizeByte = seiBuffer.readUnsignedByte();
                payloadSize += sizeByte;
            } while (sizeByte == 255);

            // The next message starts payloadSize bytes past here whatever readCeaCcData consumes,
            // because the position is set to this value at the end of the loop.
            int nextPayloadPosition = seiBuffer.position + payloadSize;
            if (payloadSize != -1 && payloadSize <= seiBuffer.bytesLeft()) {
                // Only type 4 payloads of at least 8 bytes are examined. The fields read next are
                // a country byte, a two-byte provider, a four-byte identifier only for provider
                // 49, a type byte, and one skipped byte for provider 47. Together they decide
                // whether caption data follows.
                if (payloadType == 4 && payloadSize >= 8) {
                    int countryCode = seiBuffer.readUnsignedByte();
                    int providerCode = seiBuffer.readUnsignedShort();
                    int userIdentifier = providerCode == 49 ? seiBuffer.readInt() : 0;
                    int userDataTypeCode = seiBuffer.readUnsignedByte();
                    if (providerCode == 47) {
                        seiBuffer.skipBytes(1);
                    }
                    boolean itutT35CountryCode = countryCode == 181 && (providerCode == 49 || providerCode == 47) && userDataTypeCode == 3;
                    if (providerCode == 49) {
                        // "GA94" user identifier.
                        itutT35CountryCode &= userIdentifier == 1195456820;
                    }
                    if (itutT35CountryCode) {
                        readCeaCcData(presentationTimeUs, seiBuffer, outputs);
                    }
                }
            } else {
                // A missing or oversized size skips the rest of the unit: the position jumps to
                // the limit, which also ends the loop.
                Log.w("CeaUtil", "Skipping remainder of malformed SEI NAL unit.");
                nextPayloadPosition = seiBuffer.limit;
            }
            seiBuffer.setPosition(nextPayloadPosition);
        }
    }

    /**
     * Reads a flags byte, and only if its 0x40 bit is set skips one byte and takes the low five
     * bits as a count of three-byte entries. Example: 0x43 gives 3 entries, 9 bytes.
     */
    public static void readCeaCcData(long presentationTimeUs, ParsableByteArray seiBuffer, TrackOutput[] outputs) {
        int captionDataByte = seiBuffer.readUnsignedByte();
        if ((captionDataByte & 0x40) != 0) {
            seiBuffer.skipBytes(1);
            int sampleLength = (captionDataByte & 0x1f) * 3;
            int nextPayloadPosition = seiBuffer.position;
            for (TrackOutput output : outputs) {
                // Every output gets the same bytes, so the position is rewound to the start of the
                // entries before each one.
                seiBuffer.setPosition(nextPayloadPosition);
                output.sampleData(seiBuffer, sampleLength);
                // A presentation time of Long.MIN_VALUE + 1 fails this check, but only after the
                // first output has already received its data.
                Assertions.checkState(presentationTimeUs != -9223372036854775807L);
                output.sampleMetadata(presentationTimeUs, 1, sampleLength, 0, null);
            }
        }
    }

    /**
     * True when type equals test, or when one outer pair of parentheses encloses all of type and
     * its trimmed inside equals test. Example: "( abc )" matches "abc", but "(a)(b)" does not,
     * because its first pair closes before the last character. An unbalanced type such as "((a)"
     * never matches.
     */
    public static boolean matchesParenthesized(String type, String test) {
        if (type.equals(test)) {
            return true;
        }
        if (type.length() != 0) {
            int depth = 0;
            for (int index = 0; index < type.length(); index++) {
                char c = type.charAt(index);
                if (index == 0 && c != '(') {
                    return false;
                }
                if (c == '(') {
                    ++depth;
                } else if (c == ')' && --depth == 0 && index != type.length() - 1) {
                    return false;
                }
            }
            if (depth == 0) {
                return EqualsUtil.areEqual(TextOps.trim(type.substring(1, type.length() - 1)).toString(), test);
            }
            return false;
        }
        return false;
    }

    /**
     * Checks length first, then each character. Two differing characters still match only when
     * both are the same ASCII letter in different case.
     */
    public static boolean equalsIgnoreAsciiCase(String first, String test) {
        int length = first.length();
        if (first == test) {
            return true;
        } else if (length != test.length()) {
            return false;
        } else {
            for (int i = 0; i < length; ++i) {
                char a = first.charAt(i);
                char b = test.charAt(i);
                if (a != b) {
                    // OR-ing 32 lowercases an ASCII letter, and subtracting 'a' as an unsigned
                    // char maps a to z onto 0 to 25, so any non-letter lands at 26 or above and
                    // fails. Example: 'Q' (81) | 32 = 113, minus 97 = 16, and 'q' also gives 16.
                    char aLower = (char) ((a | 32) - 97);
                    if (aLower >= '\u001a' || aLower != (char) ((b | 32) - 97)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Scores each font as twice its weight distance from 700 (bold bit set) or 400, plus one if
     * its italic flag differs from the italic bit, and keeps the lowest score; on a tie the
     * earlier font stays. Example: for bold italic, weight 600 italic scores 200 and weight 700
     * upright scores 1, so the upright font wins. An empty array gives null.
     */
    public static FontFileResourceEntry findBestFontMatch(int textStyle, FontFileResourceEntry[] fonts) {
        boolean wantBold = (textStyle & 1) != 0;
        int targetWeight = wantBold ? 700 : 400;
        boolean wantItalic = (textStyle & 2) != 0;
        FontFileResourceEntry bestMatch = null;
        int bestScore = Integer.MAX_VALUE;

        for (FontFileResourceEntry candidate : fonts) {
            int weightScore = Math.abs(candidate.weight - targetWeight);
            int weightCost = 2 * weightScore;
            int styleCost = (candidate.italic == wantItalic) ? 0 : 1;
            int totalScore = weightCost + styleCost;

            if (bestMatch == null || bestScore > totalScore) {
                bestMatch = candidate;
                bestScore = totalScore;
            }
        }

        return bestMatch;
    }

    // True on watches before API 24, and on "cn.google" devices unless the version check rules them out.
    public static boolean isRestrictedWearable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Boolean watch = watchFeature;
        // After the first query the result is kept in the static field, so later calls skip the
        // package manager.
        if (watch == null) {
            watch = packageManager.hasSystemFeature("android.hardware.type.watch");
            watchFeature = watch;
        }
        if (!watch || Build.VERSION.SDK_INT >= 24) {
            Boolean cnGoogle = cnGoogleFeature;
            if (cnGoogle == null) {
                cnGoogle = context.getPackageManager().hasSystemFeature("cn.google");
                cnGoogleFeature = cnGoogle;
            }
            // A "cn.google" device still counts as unrestricted when
            // VersionChecks.isRecentRelease() holds and the API level is below 30.
            if (!cnGoogle || VersionChecks.isRecentRelease() && Build.VERSION.SDK_INT < 30) {
                return false;
            }
        }
        return true;
    }

    /**
     * When flag bit 8 is set, length drops by one before the padding is subtracted. Padding larger
     * than what remains raises a protocol error, and 0 is returned if that call comes back.
     * Example: length 10, flags 8, padding 4 gives 9 - 4 = 5.
     */
    public static int lengthWithoutPadding(int length, int flags, int padding) {
        if ((flags & 8) != 0) {
            length--;
        }
        if (padding <= length) {
            return length - padding;
        }
        ErreurImpossible.throwIllegalState("PROTOCOL_ERROR padding " + padding + " > remaining length " + length);
        return 0;
    }

    /**
     * -1 means unset, so the key is left out of the format rather than stored as -1.
     */
    public static void setIntegerIfSet(MediaFormat format, String key, int value) {
        if (value != -1) {
            format.setInteger(key, value);
        }
    }

    /**
     * The filter is PRIMARY when enabled is false, SECONDARY when both flags are true, and none
     * when only enabled is true. A null or empty result comes back as null, so callers need to
     * check only one case.
     */
    public static Metadata peekMetadata(ExtractorInput input, boolean enabled, boolean alternate) {
        FrameFilter filter = !enabled ? FrameFilters.PRIMARY : alternate ? FrameFilters.SECONDARY : null;
        Metadata entries = new MetadataPeeker((byte) 0).peek(input, filter, 0);
        if (entries != null && entries.length() != 0) {
            return entries;
        }
        return null;
    }

    /**
     * Skips one byte, reads the block length, and reads the block as 18-byte points: an 8-byte
     * sample number, an 8-byte offset and 2 skipped bytes. A sample number of -1 ends the table
     * early and trims both arrays to the points read. Example: length 54 allows up to 3 points.
     */
    public static FlacStreamMetadata.SeekTable readSeekTable(ParsableByteArray data) {
        data.skipBytes(1);
        int length = data.readUnsignedInt24();
        long endPosition = (long) data.position + length;
        int pointCount = length / 18;
        long[] sampleNumbers = new long[pointCount];
        long[] offsets = new long[pointCount];
        for (int index = 0; index < pointCount; index++) {
            long sampleNumber = data.readLong();
            if (sampleNumber == -1L) {
                sampleNumbers = Arrays.copyOf(sampleNumbers, index);
                offsets = Arrays.copyOf(offsets, index);
                break;
            }
            sampleNumbers[index] = sampleNumber;
            offsets[index] = data.readLong();
            data.skipBytes(2);
        }
        // However much the loop consumed, the position ends at the block end, past any points not
        // read and any leftover bytes too few for a full point.
        data.skipBytes((int) (endPosition - data.position));
        return new FlacStreamMetadata.SeekTable(sampleNumbers, offsets);
    }

    /**
     * Returns an immutable one-element set; the element may be null.
     */
    public static Set singletonSet(Object element) {
        return Collections.singleton(element);
    }

    /**
     * Sizes the array from size() but goes by the iterator: extra elements grow the array and
     * fewer elements trim it, so the result holds exactly what was iterated. A collection that is
     * empty by size or by iterator gets EMPTY_ARRAY.
     */
    public static final Object[] collectionToArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result = new Object[size];
                int index = 0;
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        // The collection yielded more than its size: grow by about half.
                        int newSize = next * 3 + 1 >>> 1;
                        // Example: 10 filled slots grow to (31 >>> 1) = 15. A result no larger
                        // than next means growth overflowed, so the length is capped at
                        // 2147483645, and OutOfMemoryError is thrown when the array is already
                        // that large.
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        // The iterator gave fewer elements than size(), so the array is trimmed to
                        // the count actually read.
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
        }
        return EMPTY_ARRAY;
    }

    /**
     * Follows the Collection.toArray(T[]) contract. The given array is filled when it is large
     * enough, otherwise a new one of the same component type is made. If the given array is used
     * and has room left, the slot after the last element is set to null, and an empty collection
     * nulls slot 0.
     */
    public static final Object[] collectionToTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        int index = 0;
        if (size == 0) {
            if (array.length > 0) {
                array[0] = null;
                return array;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result;
                if (size <= array.length) {
                    result = array;
                } else {
                    // Array.newInstance keeps the runtime element type of array, so a caller's
                    // cast to that array type succeeds.
                    result = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }
                while (true) {
                    int next = index + 1;
                    result[index] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        // The collection yielded more than its size: grow by about half.
                        int newSize = next * 3 + 1 >>> 1;
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        // The given array has spare room: null goes after the last element and the
                        // array is returned without resizing.
                        if (result == array) {
                            array[next] = null;
                            return array;
                        }
                        return Arrays.copyOf(result, next);
                    }
                    index = next;
                }
            }
            // size() was nonzero but the iterator gave nothing, so this is handled like an empty
            // collection.
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    /**
     * Copies resource id into a temporary file, loads the typeface from that file, and deletes the
     * file in every case; loading finishes before the delete runs. Returns null when no file can
     * be made, the copy fails, or loading throws a RuntimeException.
     */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }
}
