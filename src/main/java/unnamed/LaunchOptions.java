/*
 * Value object for launch settings that can be written to a Parcel: whether to relaunch a running
 * app, a language tag, a receiver compatibility flag and optional credentials. The no-argument
 * constructor takes the language from the default locale, with both flags false and no
 * credentials; equals and hashCode use all four fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class LaunchOptions extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LaunchOptions> CREATOR = new rh2((byte) 10);
    public final boolean relaunchIfRunning;
    public final String language;
    public final boolean androidReceiverCompatible;
    public final CredentialsData extras;

    public LaunchOptions() {
        this(false, buildLanguageTag(), false, null);
    }

    // Builds "language[-country][-variant]" from the default locale.
    private static String buildLanguageTag() {
        Locale locale = Locale.getDefault();
        Pattern pattern = tk.a;
        StringBuilder sb = new StringBuilder(20);
        sb.append(locale.getLanguage());
        String country = locale.getCountry();
        // Empty parts add no dash: language fr with country CA gives "fr-CA", language fr alone
        // gives "fr", and a non-empty variant is added after one more dash.
        if (!TextUtils.isEmpty(country)) {
            sb.append('-');
            sb.append(country);
        }
        String variant = locale.getVariant();
        if (!TextUtils.isEmpty(variant)) {
            sb.append('-');
            sb.append(variant);
        }
        return sb.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LaunchOptions)) {
            return false;
        }
        LaunchOptions other = (LaunchOptions) obj;
        return this.relaunchIfRunning == other.relaunchIfRunning && EqualsUtil.areEqual(this.language, other.language) && this.androidReceiverCompatible == other.androidReceiverCompatible && EqualsUtil.areEqual(this.extras, other.extras);
    }

    @Override
    public final int hashCode() {
        Boolean valueOf = Boolean.valueOf(this.relaunchIfRunning);
        Boolean valueOf2 = Boolean.valueOf(this.androidReceiverCompatible);
        return Arrays.hashCode(new Object[]{valueOf, this.language, valueOf2, this.extras});
    }

    @Override
    public final String toString() {
        // extras is left out of the text.
        return ThemeColors.append(new StringBuilder("LaunchOptions(relaunchIfRunning=").append(this.relaunchIfRunning).append(", language=").append(this.language).append(", androidReceiverCompatible: "), this.androidReceiverCompatible, ")").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Writes each field under its own id, 2 to 5; each boolean goes as a header saying four
        // bytes follow, then an int that is 1 for true and 0 for false. beginObjectHeader returns
        // the position that finishObjectHeader uses to fill in the total size, so the pair must
        // enclose all field writes.
        int i0 = SafeParcelWriter.beginObjectHeader(parcel);
        boolean z = this.relaunchIfRunning;
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(z ? 1 : 0);
        // The false argument means a null language is skipped rather than written as a null
        // marker; the extras write below behaves the same way.
        SafeParcelWriter.writeString(parcel, 3, this.language, false);
        boolean z2 = this.androidReceiverCompatible;
        SafeParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(z2 ? 1 : 0);
        SafeParcelWriter.writeParcelable(parcel, 5, this.extras, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, i0);
    }

    public LaunchOptions(boolean relaunchIfRunning, String language, boolean androidReceiverCompatible, CredentialsData extras) {
        this.relaunchIfRunning = relaunchIfRunning;
        this.language = language;
        this.androidReceiverCompatible = androidReceiverCompatible;
        this.extras = extras;
    }
}
