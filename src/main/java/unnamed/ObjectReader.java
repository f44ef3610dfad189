/*
 * Parses typed values from a ParsableByteArray for an FLV tag payload reader. readValue dispatches
 * on a type marker and recurses for nested objects, maps and lists. readMap handles counted maps
 * and readString handles length-prefixed strings. Each read advances the buffer position, so calls
 * must follow the byte order of the payload.
 */
package unnamed;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.flv.TagPayloadReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ObjectReader extends TagPayloadReader {
   public long timestamp;
   public long[] keys;
   public long[] values;

   // Reads one value whose encoding is selected by the type marker
   public static Serializable readValue(int type, ParsableByteArray buffer) {
      if (type != 0) {
         boolean flag = false;
         switch (type) {
            case 1:
               // Only a byte equal to 1 gives true; 0, 2 or any other value gives false.
               if (buffer.readUnsignedByte() == 1) {
                  flag = true;
               }

               return flag;
            case 2:
               return readString(buffer);
            case 3:
               HashMap map = new HashMap();

               // Entries continue until the end-of-object marker
               while(true) {
                  String key = readString(buffer);
                  int entryType = buffer.readUnsignedByte();
                  // Type 9 after a key ends the object, and the key read just before it is
                  // discarded.
                  if (entryType == 9) {
                     return map;
                  }

                  // A null result, such as from an unknown marker, is not put in the map, but its
                  // key bytes have still been consumed.
                  Serializable value = readValue(entryType, buffer);
                  if (value != null) {
                     map.put(key, value);
                  }
               }
            default:
               switch (type) {
                  case 8:
                     return readMap(buffer);
                  case 10:
                     // The list is presized from the count, but null items are skipped, so the
                     // result can be shorter than count.
                     int count = buffer.readCount();
                     ArrayList list = new ArrayList(count);

                     for(int index = 0; index < count; ++index) {
                        Serializable item = readValue(buffer.readUnsignedByte(), buffer);
                        if (item != null) {
                           list.add(item);
                        }
                     }

                     return list;
                  case 11:
                     // The double is taken as milliseconds since the epoch and truncated to long;
                     // the two bytes after it are skipped unread.
                     Date date = new Date((long)Double.longBitsToDouble(buffer.readLong()));
                     buffer.skip(2);
                     return date;
                  default:
                     return null;
               }
         }
      } else {
         // The eight bytes are read as a long and reinterpreted bit for bit as a double, returned
         // boxed.
         return Double.longBitsToDouble(buffer.readLong());
      }
   }

   public static HashMap readMap(ParsableByteArray buffer) {
      // The map is sized from the count, but null values are skipped and repeated keys overwrite,
      // so it may hold fewer entries.
      int count = buffer.readCount();
      HashMap map = new HashMap(count);

      for(int index = 0; index < count; ++index) {
         String key = readString(buffer);
         Serializable value = readValue(buffer.readUnsignedByte(), buffer);
         if (value != null) {
            map.put(key, value);
         }
      }

      return map;
   }

   public static String readString(ParsableByteArray buffer) {
      // The length is an unsigned 16-bit prefix. For a prefix of 5 at position 10, bytes 10 to 14
      // are decoded with the default charset, and the position moves to 15.
      int length = buffer.readUnsignedShort();
      int start = buffer.position;
      buffer.skip(length);
      return new String(buffer.data, start, length);
   }

   public ObjectReader(Object output) {
      super(output);
   }
}
