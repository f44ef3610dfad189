/*
 * A value type that pairs the fixed ANDROID_FIREBASE client type with an AndroidInfo. Its
 * equality, hashing and text form rest only on that field and the constant type.
 */
package unnamed;

public final class AndroidClientInfo extends ClientInfo {
    public final AndroidInfo androidInfo;

    public AndroidClientInfo(AndroidInfo androidInfo) {
        this.androidInfo = androidInfo;
    }

    @Override
    public final boolean equals(Object o) {
        if (o != this) {
            if (o instanceof ClientInfo) {
                ClientInfo other = (ClientInfo) o;
                ClientType clientType = ClientType.ANDROID_FIREBASE;
                if (clientType.equals(clientType)) {
                    AndroidInfo otherInfo = ((AndroidClientInfo) other).androidInfo;
                    // Two different instances are equal exactly when their androidInfo values are
                    // equal.
                    if (this.androidInfo.equals(otherInfo)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes the constant type's hash with the multiplier 1000003, then XORs in the androidInfo
        // hash, so objects with equal androidInfo hash alike.
        int typeHash = (ClientType.ANDROID_FIREBASE.hashCode() ^ 0xf4243) * 1000003;
        return androidInfo.hashCode() ^ typeHash;
    }

    @Override
    public final String toString() {
        return "ClientInfo{clientType=" + ClientType.ANDROID_FIREBASE + ", androidClientInfo=" + androidInfo + "}";
    }
}
