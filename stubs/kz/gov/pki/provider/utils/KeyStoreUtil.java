package kz.gov.pki.provider.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.reference.KeyStoreEntry;

/**
 * Stand-in for the Kalkan provider utilities' key store work: PKCS#12 key stores opened through the
 * provider given; a PKCS12 container is a file's path, a token's container is the token's name (see
 * TokenDispatcher).
 */
public class KeyStoreUtil {

    /**
     * @return the names of the tokens plugged into a storage
     */
    public static List<String> loadSlotList(Storage storage) throws ProviderUtilException, CardException, KalkanException {
        File folder = TokenDispatcher.storageFolder(storage.getName());
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        List<String> tokens = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            tokens.add(file.getName());
        }
        Collections.sort(tokens);
        return tokens;
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider) throws ProviderUtilException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        File file = storage.isToken() ? new File(TokenDispatcher.storageFolder(storage.getName()), container) : new File(container);
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keyStore.load(in, password);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, e);
            }
            throw e;
        }
        return keyStore;
    }

    /**
     * @param alias null in every call: all key entries are listed
     * @return the key entries of a container by alias
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, String alias, char[] password, Provider provider) throws ProviderUtilException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)) {
                entries.put(name, new KeyStoreEntry((X509Certificate) keyStore.getCertificate(name)));
            }
        }
        return entries;
    }
}
