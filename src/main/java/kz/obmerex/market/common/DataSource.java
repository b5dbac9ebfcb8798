/*
 * Keeps a list of the hardware token stores and file key stores that are available, and loads key
 * entries from a chosen store. initActiveStorages builds the static list of StorageDetail objects
 * from scratch: it asks each hardware storage type for its slots, then adds a PKCS12 entry at the
 * end. reInitActiveStorages changes that same list in place, so initActiveStorages must have run
 * first. getEntries opens one store with a password and wraps each entry for display. The list is
 * static and shared by every caller.
 */
package kz.obmerex.market.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CardException;

import kz.obmerex.market.osgi.BundleLog;
import kz.obmerex.market.osgi.BundleProvider;
import kz.obmerex.market.util.SignUtil;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class DataSource {

    /**
     * Null until initActiveStorages runs. The lookups below compare against a new StorageDetail
     * for the same storage, so they depend on how StorageDetail defines equals.
     */
    private static List<StorageDetail> storageDetails;

    /**
     * Hardware storage types that are asked for slots; PKCS12 is not in this array and is added
     * separately below.
     */
    private static Storage[] storages = {Storage.AKEY, Storage.ETOKEN_72K, Storage.ETOKEN_5110, Storage.JACARTA, Storage.KAZTOKEN, Storage.KZIDCARD};

    /**
     * Replaces the list on every call, so earlier token details are lost, PKCS12 file entries
     * included. A storage whose slot list fails to load is logged and skipped, and the other
     * storages are still added.
     */
    public static void initActiveStorages() {
        storageDetails = new ArrayList<>();
        for (Storage storage : storages) {
            try {
                List<String> tokens = KeyStoreUtil.loadSlotList(storage);
                if (!tokens.isEmpty()) {
                    StorageDetail storageDetail = new StorageDetail(storage);
                    for (String token : tokens) {
                        // Each slot name is paired with its token id, which is null if the id
                        // cannot be read.
                        storageDetail.getTokenDetails().add(new TokenDetail(token, getTokenId(storage, token)));
                    }
                    storageDetails.add(storageDetail);
                }
            } catch (ProviderUtilException | CardException | KalkanException e) {
                BundleLog.LOG.error("ON LOAD ACTIVE STORAGE SLOT LIST ERROR", e);
            }
        }
        // PKCS12 goes in with no token details, after all hardware storages.
        storageDetails.add(new StorageDetail(Storage.PKCS12));

        System.out.println(storageDetails.get(storageDetails.indexOf(new StorageDetail(Storage.PKCS12))).getName());

    }

    /**
     * Storages that report slots are added or refreshed, and storages with an empty slot list are
     * removed. A storage whose load throws keeps its old entry.
     */
    public static void reInitActiveStorages() {
        for (Storage storage : storages) {
            try {
                List<String> tokens = KeyStoreUtil.loadSlotList(storage);
                if (!tokens.isEmpty()) {
                    StorageDetail storageDetail;
                    if (!storageDetails.contains(new StorageDetail(storage))) {
                        storageDetail = new StorageDetail(storage);
                        storageDetails.add(storageDetail);
                    } else {
                        storageDetail = storageDetails.get(storageDetails.indexOf(new StorageDetail(storage)));
                    }
                    // Removal compares names only. Example: stored [B, C] and slots [A, B]: C is
                    // dropped, A is added, and B is added again only if the stored B is not equal
                    // to the new one.
                    storageDetail.getTokenDetails().removeIf(tokenDetail -> !tokens.contains(tokenDetail.getName()));
                    for (String token : tokens) {
                        TokenDetail tokenDetail = new TokenDetail(token, getTokenId(storage, token));
                        if (!storageDetail.getTokenDetails().contains(tokenDetail)) {
                            storageDetail.getTokenDetails().add(tokenDetail);
                        }
                    }
                } else {
                    storageDetails.remove(new StorageDetail(storage));
                }
            } catch (ProviderUtilException | CardException | KalkanException e) {
                BundleLog.LOG.error("ON LOAD ACTIVE STORAGE SLOT LIST ERROR", e);
            }

        }
        // This lookup needs the PKCS12 entry that initActiveStorages added. Its file entries stay
        // only while each name is still an existing path.
        StorageDetail p12Storage = storageDetails.get(storageDetails.indexOf(new StorageDetail(Storage.PKCS12)));
        List<TokenDetail> files = p12Storage.getTokenDetails();
        files.removeIf(tokenDetail -> !Files.exists(Paths.get(tokenDetail.getName())));
    }

    /**
     * Returns the shared list itself, so callers see later updates and their own changes affect
     * every other caller.
     */
    public static List<StorageDetail> getStorageDetails() {
        return storageDetails;
    }

    /**
     * Creates a token instance only to read its id, then removes it from the dispatcher. A
     * KalkanException gives null.
     */
    private static String getTokenId(Storage storage, String tokenName) {
        String id;
        try {
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), tokenName, null);
            id = at.getTokenId();
            TokenDispatcher.INSTANCE.removeToken(at);
        } catch (KalkanException e) {
            id = null;
        }
        return id;
    }


    /**
     * Loads every entry of the given store through the bundle's provider and turns each into a
     * KeyEntryDetail, in the order of the map's key set. Failures are passed to the caller as they
     * are.
     */
    public static List<KeyEntryDetail> getEntries(Storage storage, String path, char[] password) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, ProviderUtilException, KeyStoreException, NoSuchProviderException {

        Map<String, KeyStoreEntry> entryMap = KeyStoreUtil.getKeyStoreEntries(storage, path, null, password, BundleProvider.KALKAN.getProvider());
        Set<String> keys = entryMap.keySet();
        List<KeyEntryDetail> keyEntryDetails = new ArrayList<>();
        for (String alias : keys) {
            KeyStoreEntry entry = entryMap.get(alias);
            keyEntryDetails.add(SignUtil.createKeyEntryDetail(entry, alias, storage, path));

        }
        return keyEntryDetails;
    }

}
