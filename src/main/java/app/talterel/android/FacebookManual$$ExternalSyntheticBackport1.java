package app.talterel.android;

/**
 * Declares no members and carries no state or behaviour.
 */
public final class FacebookManual$$ExternalSyntheticBackport1 {
}
