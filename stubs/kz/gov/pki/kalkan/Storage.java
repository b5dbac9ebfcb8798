package kz.gov.pki.kalkan;

/**
 * Stand-in for the Kalkan library's key storages: PKCS#12 files and the kinds of token.
 */
public enum Storage {
    PKCS12, AKEY, ETOKEN_72K, ETOKEN_5110, JACARTA, KAZTOKEN, KZIDCARD;

    public String getName() {
        return name();
    }

    public boolean isToken() {
        return this != PKCS12;
    }
}
