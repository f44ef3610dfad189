/*
 * Parcelable result carrying a list and an optional message; its status depends only on whether
 * the message is present.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class MultiResult extends ResultBase implements HasStatus {
   public static final Parcelable.Creator<MultiResult> CREATOR;
   public final List items;
   public final String message;


   static {
      CREATOR = new ParcelCreator((byte)23);
   }

   public MultiResult(ArrayList items, String message) {
      this.items = items;
      this.message = message;
   }

   @Override
   public final Status getStatus() {
      Status status;
      // A non-null message selects one fixed status and a null message the other; the list
      // contents never affect the choice.
      if(this.message != null) {
         status = Status.p;
      } else {
         status = Status.r;
      }

      return status;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // Items are written as field 1 and the message as field 2; the header must be finished last
      // so its length covers both.
      int header = Assertions.beginObjectHeader(parcel, 20293);
      Assertions.writeList(parcel, 1, this.items);
      Assertions.writeString(parcel, 2, this.message);
      Assertions.finishObjectHeader(parcel, header);
   }
}
