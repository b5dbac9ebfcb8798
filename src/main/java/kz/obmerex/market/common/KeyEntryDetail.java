/*
 * Holds one key store entry together with the organisation name, validity text, alias, storage
 * type and container it was loaded with, for display and later signing. Owner, issuer, algorithm
 * and serial number are read straight from the wrapped entry, so a null entry makes those getters
 * throw NullPointerException. getName joins algorithm, owner and organisation into a list label.
 */
package kz.obmerex.market.common;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.reference.KeyStoreEntry;

public class KeyEntryDetail {


    private KeyStoreEntry keyStoreEntry;
    private String orgName;
    private String validity;
    private String alias;
    private Storage storage;
    private String container;


    public KeyEntryDetail(KeyStoreEntry keyStoreEntry, String orgName, String validity, String alias, Storage storage, String container) {
        this.keyStoreEntry = keyStoreEntry;
        this.orgName = orgName;
        this.validity = validity;
        this.alias = alias;
        this.storage = storage;
        this.container = container;
    }


    public String getOwner() {
        return keyStoreEntry.getSubjectCn();
    }


    public String getOrgName() {
        return orgName;
    }

    public String getIssuer() {
        return keyStoreEntry.getIssuerCn();
    }


    public String getValidity() {
        return validity;
    }

    public String getAlgorithm() {
        return keyStoreEntry.getAlgorithm();
    }

    public String getSerialNumber() {
        return keyStoreEntry.getSerialNumber();
    }

    /**
     * Example: algorithm RSA, owner OWNER and organisation ORG give "RSA : OWNER : ORG".
     */
    public String getName() {
        return getAlgorithm() + " : " + getOwner() + " : " + getOrgName();
    }

    public String getAlias() {
        return alias;
    }

    public Storage getStorage() {
        return storage;
    }

    public KeyStoreEntry getKeyStoreEntry() {
        return keyStoreEntry;
    }

    public String getContainer() {
        return container;
    }

    @Override
    public String toString() {
        return keyStoreEntry.toString();
    }

    /**
     * Two details are equal when both serial number and algorithm match; alias, storage and
     * container are ignored, so the same key found in two stores compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (this.getClass() != obj.getClass()) return false;
        if (obj instanceof KeyEntryDetail) {
            KeyEntryDetail k = (KeyEntryDetail) obj;
            if (getSerialNumber().equals(k.getSerialNumber()) && getAlgorithm().equals(k.getAlgorithm())) return true;
        }
        return false;
    }
}
