package app.talterel.android;

import java.util.Objects;

public final class FacebookManual$State$$ExternalSyntheticRecord0 {
    /**
     * Combines the fields as ((p*31)+s)*31+r, where a null status or reminderAt hashes to 0.
     * Example: false, null, null gives 1237*961 = 1188757.
     */
    public static int m(boolean personal, Object status, Object reminderAt) {
        return ((Boolean.hashCode(personal) * 31) + Objects.hashCode(status)) * 31 + Objects.hashCode(reminderAt);
    }
}
