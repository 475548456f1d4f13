/*
 * An exception for sync failures whose text includes its cause. Its subclass also holds a string
 * resource id for a user-facing message.
 */
package info.done.syncone;

public class SynconeException extends Exception {

    public SynconeException(String message) {
        super(message);
    }

    public SynconeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * e.g. a wrapped IOException yields the normal text plus " (caused by java.io.IOException:
     * ...)".
     */
    public String toString() {
        String ret = super.toString();
        if (getCause() != null) {
            ret += " (caused by " + getCause().toString() + ")";
        }
        return ret;
    }

    /**
     * SynconeEvents.Error shows this resource's text instead of a generic message.
     */
    public static class Localized extends SynconeException {

        private final int localizedMessageResource;

        public Localized(String message, int localizedMessageResource) {
            super(message);
            this.localizedMessageResource = localizedMessageResource;
        }

        public int getLocalizedMessageResource() {
            return localizedMessageResource;
        }

    }

}
