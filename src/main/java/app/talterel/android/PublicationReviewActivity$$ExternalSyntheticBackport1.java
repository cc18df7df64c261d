package app.talterel.android;

/**
 * Declares no members, so it carries no state or behavior.
 */
public final class PublicationReviewActivity$$ExternalSyntheticBackport1 {
}
