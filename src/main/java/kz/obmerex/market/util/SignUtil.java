/*
 * Produces two kinds of signature with a key that KeyStoreUtil opens from an entry's storage and
 * container using the module's KALKAN provider, and builds the detail shown for a key. signXml
 * inserts an enveloped XML-DSig signature (SHA-256 digest, RSA-SHA256, inclusive canonicalization)
 * into the parsed document and returns the serialized XML. createCAdES returns a base64 CMS
 * SignedData and can add an RFC 3161 time-stamp token fetched over HTTP by addTimestamp. Both
 * signing methods reopen the key store on every call and pass any exception to signFailure, so
 * callers see only MarketSignException.
 */
package kz.obmerex.market.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kz.obmerex.market.common.KeyEntryDetail;
import kz.obmerex.market.exceptions.MarketSignException;
import kz.obmerex.market.exceptions.MarketSignException.ExceptionTypes;
import kz.obmerex.market.osgi.BundleProvider;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

public class SignUtil {

    /**
     * System property with the address of the time-stamping authority.
     */
    public static final String TSA_URL_PROPERTY = "kz.obmerex.market.tsa.url";
    /**
     * Used by addTimestamp when the TSA_URL_PROPERTY system property is unset; the property is
     * read on each request, so tests can point it at a local server between calls.
     */
    public static final String DEFAULT_TSA_URL = "http://tsp.pki.gov.kz:80";

    /**
     * For a subject such as "CN=signer.p12,O=Obmerex,C=KZ" the organisation is "Obmerex", and it
     * is empty when the subject has no O attribute; validity is "notBefore - notAfter", each
     * formatted as dd.MM.yyyy HH:mm in the default time zone.
     */
    public static KeyEntryDetail createKeyEntryDetail(KeyStoreEntry entry, String alias, Storage storage, String container) {
        X509Certificate certificate = entry.getCertificate();
        // Parsing the DER-encoded subject lets Bouncy Castle pick RDNs by attribute type; when
        // there are several O RDNs, only the first is used.
        RDN[] organisation = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.O);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String validity = format.format(certificate.getNotBefore()) + " - " + format.format(certificate.getNotAfter());
        return new KeyEntryDetail(entry, organisation.length == 0 ? "" : IETFUtils.valueToString(organisation[0].getFirst().getValue()),
                validity, alias, storage, container);
    }

    /**
     * Signs a document with an enveloped XML signature.
     *
     * @param referenceId null: the whole document is signed; else the element whose Id attribute has this value
     * @param parentName  null: the signature is put in the root element; else in the first element of this name
     */
    public static String signXml(String xml, KeyEntryDetail entry, char[] password, String referenceId, String parentName) throws MarketSignException {
        try {
            // The key store is opened before the XML is parsed, so a wrong password or a missing
            // container is reported even when the document is also malformed.
            KeyStore keyStore = openKeyStore(entry, password);
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            // The XML-DSig DOM API needs a namespace-aware tree to find and build the namespaced
            // signature elements.
            documentFactory.setNamespaceAware(true);
            // This JAXP attribute governs which protocols external DTDs and external entity
            // references may be loaded over; readsNoOutsideFileNamedByTheXml expects a document
            // that names an outside file through an entity to end in SIGN_XML_FILED.
            documentFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Document document = documentFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // URI "" digests the whole document and "#id" only the element with that Id; the
            // enveloped transform removes the Signature element from the digested content, so
            // inserting it afterwards leaves the digest valid.
            Reference reference = factory.newReference(referenceId == null ? "" : "#" + referenceId, factory.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            // The XML path always uses RSA-SHA256, whereas createCAdES derives the algorithm from
            // the key.
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            // Carrying the certificate in KeyInfo lets a verifier check the signature with no
            // other input; Gui.verifyXml depends on this.
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(keyStore.getCertificate(entry.getAlias())))));
            PrivateKey key = (PrivateKey) keyStore.getKey(entry.getAlias(), password);
            // The signature is appended to the root or to the first element with this tag name;
            // when none matches, item(0) is null, DOMSignContext rejects it, and the call ends in
            // SIGN_XML_FILED.
            DOMSignContext signContext = new DOMSignContext(key, parentName == null ? document.getDocumentElement() : document.getElementsByTagName(parentName).item(0));
            // Without a DTD or schema an "Id" attribute is not an ID type, so "#id" could not be
            // dereferenced unless matching elements are registered here first.
            if (referenceId != null) {
                NodeList elements = document.getElementsByTagName("*");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element element = (Element) elements.item(i);
                    if (element.getAttribute("Id").equals(referenceId)) {
                        signContext.setIdAttributeNS(element, null, "Id");
                    }
                }
            }
            // Computes the reference digest, signs SignedInfo and inserts the ds:Signature element
            // under the chosen parent.
            factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);

            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Parse errors, a missing parent and key errors all end up here.
            throw signFailure(e, ExceptionTypes.SIGN_XML_FILED);
        }
    }

    /**
     * Signs data with a CMS signature, time-stamped by the TSA when asked.
     *
     * @return the CMS SignedData in base64
     */
    public static String createCAdES(String base64Data, KeyEntryDetail entry, char[] password, boolean attach, boolean hasTimestamp) throws MarketSignException {
        try {
            KeyStore keyStore = openKeyStore(entry, password);
            // The same password opens the store and unlocks the key entry.
            PrivateKey key = (PrivateKey) keyStore.getKey(entry.getAlias(), password);
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(entry.getAlias());
            Provider provider = BundleProvider.KALKAN.getProvider();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signature algorithm is named after the key, for example "SHA256withRSA" for an
            // RSA key; the KALKAN provider computes both the digest and the signature.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .build(new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).setProvider(provider).build(key), certificate));
            // Embeds the signer's certificate so that a verifier can find it by the signer
            // identifier.
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            // Invalid base64 raises IllegalArgumentException, which becomes
            // SIGN_PLAIN_DATA_FAILED; with attach false the content is left out and the verifier
            // must supply it.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(Base64.getDecoder().decode(base64Data)), attach);
            if (hasTimestamp) {
                // Network errors, timeouts and refusals from the TSA are caught below and reported
                // as SIGN_PLAIN_DATA_FAILED.
                signedData = addTimestamp(signedData);
            }
            return Base64.getEncoder().encodeToString(signedData.getEncoded());
        } catch (Exception e) {
            throw signFailure(e, ExceptionTypes.SIGN_PLAIN_DATA_FAILED);
        }
    }

    /**
     * Nothing is cached, so a deleted file or a changed password is seen at the next signing.
     */
    private static KeyStore openKeyStore(KeyEntryDetail entry, char[] password) throws Exception {
        return KeyStoreUtil.getKeyStore(entry.getStorage(), entry.getContainer(), password, BundleProvider.KALKAN.getProvider());
    }

    /**
     * Only the exception itself is tested, not its causes: a wrong key store password maps to
     * WRONG_PASSWORD, a missing file to TOKEN_NOT_FOUND, and anything else to the caller's own
     * type.
     */
    private static MarketSignException signFailure(Exception e, ExceptionTypes otherwise) {
        if (e instanceof ProviderUtilException && ((ProviderUtilException) e).getCode() == ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD) {
            return new MarketSignException(ExceptionTypes.WRONG_PASSWORD, e);
        }
        if (e instanceof NoSuchFileException) {
            return new MarketSignException(ExceptionTypes.TOKEN_NOT_FOUND, e);
        }
        return new MarketSignException(otherwise, e);
    }

    /**
     * Puts the TSA's time-stamp token over the signature value into the signer's unsigned attributes.
     */
    private static CMSSignedData addTimestamp(CMSSignedData signedData) throws Exception {
        // createCAdES adds exactly one signer, so the first signer is the one to stamp.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asking for the TSA certificate puts it in the token, so the token can be validated
        // without looking it up elsewhere.
        requestGenerator.setCertReq(true);
        // The message imprint is the SHA-256 of the signature value; the nanoTime nonce is echoed
        // back by the TSA and checked by validate.
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), BigInteger.valueOf(System.nanoTime()));

        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(TSA_URL_PROPERTY, DEFAULT_TSA_URL)).openConnection();
        // A TSA that accepts the connection but never answers fails after 15 s of reading.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Enabling output makes HttpURLConnection send a POST with the DER request as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        // The request body is closed before the response is read; an HTTP error status makes
        // getInputStream throw.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        TimeStampResponse response;
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        // Throws TSPException if the response does not match the request's imprint, nonce or
        // certificate request.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A rejection status comes without a token, so the status text is reported.
        if (token == null) {
            throw new TSPException("TSA refused: " + response.getStatusString());
        }
        // The token goes into an unsigned attribute, so adding it does not change the signed
        // bytes; the new table replaces all existing unsigned attributes.
        AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(token.toCMSSignedData().toASN1Structure())));
        // The SignedData is rebuilt with a store that holds only this updated signer.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(signer, attributes)));
    }
}
