/*
 * Wraps an outcome value that is either a plain success value or a Failure carrying an exception.
 */
package unnamed;

import java.io.Serializable;

public final class Result implements Serializable {

    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    /**
     * Works on a raw value, not on a Result: a Failure gives its exception, and anything else,
     * null included, gives null.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        Failure failure = obj instanceof Failure ? (Failure) obj : null;
        if (failure != null) {
            return ((Failure) obj).exception;
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {

        if (!(obj instanceof Result)) {
            return false;
        }

        Object otherValue = ((Result) obj).value;
        if (EqualsUtil.areEqual(this.value, otherValue)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // A null value hashes to 0.
        Object obj = this.value;
        if (obj != null) {
            return obj.hashCode();
        }
        return 0;
    }

    @Override
    public final String toString() {
        // A value of 5 prints as Success(5), while a Failure prints through its own toString.
        Object obj = this.value;
        if (obj instanceof Failure) {
            return ((Failure) obj).toString();
        }
        return "Success(" + obj + ")";
    }
}
