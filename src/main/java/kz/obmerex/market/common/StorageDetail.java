/*
 * Wraps a Kalkan Storage together with a list of TokenDetail entries that skips duplicates. It
 * counts as equal to another StorageDetail, or to a bare Storage, whenever the wrapped storages
 * are equal.
 */
package kz.obmerex.market.common;

import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.Storage;

public class StorageDetail {

    private Storage storage;
    private List<TokenDetail> tokenDetails;

    public StorageDetail(Storage storage) {
        this.storage = storage;
        this.tokenDetails = new ArrayList<>();
    }

    public String getName() {
        return storage.getName();
    }

    public Storage getStorage() {
        return storage;
    }

    public void addTokenDetail(TokenDetail tokenDetail) {
        // The duplicate check relies on TokenDetail.equals through a linear scan, so adding n
        // tokens costs about n² comparisons.
        if (!tokenDetails.contains(tokenDetail))
            tokenDetails.add(tokenDetail);
    }

    public List<TokenDetail> getTokenDetails() {
        // Returns the live list, so entries added here skip the duplicate check.
        return tokenDetails;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof StorageDetail) {
            StorageDetail s = (StorageDetail) obj;
            return s.getStorage().equals(this.getStorage());
        }

        // Also matches a plain Storage by comparing it against the wrapped one.
        if (obj instanceof Storage) {
            Storage s = (Storage) obj;
            return s.equals(this.getStorage());
        }
        return false;
    }
}
