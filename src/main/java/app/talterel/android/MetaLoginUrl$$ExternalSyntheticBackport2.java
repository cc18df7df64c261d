package app.talterel.android;

/**
 * Declares no fields or methods and exists only as a type.
 */
public final class MetaLoginUrl$$ExternalSyntheticBackport2 {}
