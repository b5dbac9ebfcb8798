package kz.gov.pki.kalkan.pcsc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

/**
 * Stand-in for the Kalkan library's token dispatcher. Tokens are devices: here a token is a PKCS#12 file
 * (its name the token's name, its password the PIN) in the sub-folder named as its storage of the folder
 * that the system property "kalkan.tokens" names. Without the property no token is plugged in.
 */
public enum TokenDispatcher {
    INSTANCE;

    public static final String TOKENS_PROPERTY = "kalkan.tokens";

    /**
     * @return the folder of a storage's plugged tokens, or null when no folder is set
     */
    public static File storageFolder(String storageName) {
        String tokens = System.getProperty(TOKENS_PROPERTY);
        return tokens == null ? null : new File(tokens, storageName);
    }

    /**
     * Opens a plugged token; its id is read without login, so the PIN may be null.
     */
    public AKToken instantiateToken(String storageName, String tokenName, char[] pin) throws KalkanException {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(storageFolder(storageName), tokenName).toPath()));
            return new AKToken(Long.toHexString(crc.getValue()));
        } catch (IOException | RuntimeException e) {
            throw new KalkanException("Token " + tokenName + " is not plugged in", e);
        }
    }

    /**
     * Releases a token: a file holds no connection, so there is nothing to close.
     */
    public void removeToken(AKToken token) {
    }
}
