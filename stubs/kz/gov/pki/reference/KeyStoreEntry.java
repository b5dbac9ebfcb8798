/*
 * Reads a key certificate's subject and issuer CN, key algorithm and hex serial; a name without a
 * CN gives an empty string.
 */
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Stand-in for the Kalkan library's key store entry: a key's certificate and what is read off it.
 */
public class KeyStoreEntry {

    private final X509Certificate certificate;

    public KeyStoreEntry(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getSubjectCn() {
        return commonName(certificate.getSubjectX500Principal());
    }

    public String getIssuerCn() {
        return commonName(certificate.getIssuerX500Principal());
    }

    public String getAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    public String getSerialNumber() {
        return certificate.getSerialNumber().toString(16);
    }

    private static String commonName(X500Principal principal) {
        RDN[] names = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
        return names.length == 0 ? "" : IETFUtils.valueToString(names[0].getFirst().getValue());
    }
}
