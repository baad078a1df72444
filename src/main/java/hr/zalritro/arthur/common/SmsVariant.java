package hr.zalritro.arthur.common;

/**
 * The SMS intent that last worked; ANY until one does.
 */
final class SmsVariant {
	static final int ANY = 0;
	static final int DEFAULT_PACKAGE = 1;
	static final int SMSTO = 2;
}
