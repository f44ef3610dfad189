/*
 * Holds a domain, a description and a reason as an immutable metadata frame whose id is the fixed
 * string passed to the superclass. Equality requires the exact same runtime class, not a subclass,
 * and equal values in all three fields.
 */
package unnamed;

public final class DomainDescriptor extends MetadataFrame {
    public final String description;
    public final String domain;
    public final String reason;

    public DomainDescriptor(String domain, String description, String reason) {
        super("----");
        this.domain = domain;
        this.description = description;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj != null && DomainDescriptor.class == obj.getClass()) {
                DomainDescriptor other = (DomainDescriptor) obj;
                if (this.description.equals(other.description) && this.domain.equals(other.domain) && this.reason.equals(other.reason)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The reason's hash code is added to the result of the two mix calls rather than passed
        // through mix itself.
        return HashCodes.mix(HashCodes.mix(527, 31, this.domain), 31, this.description) + this.reason.hashCode();
    }

    @Override
    public final String toString() {
        // The text shows the inherited id, the domain and the description; the reason is not
        // included.
        StringBuilder stringBuilder = new StringBuilder(id);
        stringBuilder.append(": domain=");
        stringBuilder.append(this.domain);
        stringBuilder.append(", description=");
        stringBuilder.append(this.description);
        return stringBuilder.toString();
    }
}
