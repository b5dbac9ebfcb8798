/*
 * Runs end-to-end signing through the real dialogs with one PKCS#12 key made by keytool. It checks
 * the XML and CMS results with independent verifiers and checks the time-stamp against a local
 * TSA. It also covers the dialogs' validation messages, the mapping of failures to messages, and
 * that cancelling or closing a dialog ends the request with CANCEL.
 */
package kz.obmerex.market.gui;

import static kz.obmerex.market.gui.Gui.BUNDLE;
import static kz.obmerex.market.gui.Gui.addFile;
import static kz.obmerex.market.gui.Gui.answer;
import static kz.obmerex.market.gui.Gui.cancelAtMessage;
import static kz.obmerex.market.gui.Gui.expectError;
import static kz.obmerex.market.gui.Gui.awaitMessage;
import static kz.obmerex.market.gui.Gui.chooseFile;
import static kz.obmerex.market.gui.Gui.click;
import static kz.obmerex.market.gui.Gui.find;
import static kz.obmerex.market.gui.Gui.keyFile;
import static kz.obmerex.market.gui.Gui.request;
import static kz.obmerex.market.gui.Gui.select;
import static kz.obmerex.market.gui.Gui.sign;
import static kz.obmerex.market.gui.Gui.type;
import static kz.obmerex.market.gui.Gui.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.tsp.TspServer;
import kz.obmerex.market.util.SignUtil;

class SigningTest {

    private static final String XML = "{\"type\":\"xml\",\"data\":\"<doc><a>1</a></doc>\"}";
    /**
     * The non-ASCII text checks that the signed bytes are the UTF-8 encoding of the data.
     */
    private static final String TEXT = "Договор №1";

    /**
     * Static, so the directory and the key made once in makeKey are shared by every test in the
     * class.
     */
    @TempDir
    static Path dir;
    static Path key;

    @BeforeAll
    static void makeKey() throws Exception {
        key = keyFile(dir, "signer.p12", "secret1");
    }

    @Test
    void signsXmlWithTheCertificateInside() throws Exception {
        JSONObject answer = sign(XML, key, "secret1");
        assertEquals("NONE", answer.getString("errorCode"));
        // The subject contains CN=signer.p12 because keyFile uses the file name as the CN.
        assertTrue(Gui.verifyXml(answer.getString("result")).getSubjectX500Principal().getName().contains("CN=signer.p12"));
    }

    @Test
    void signsTextWithTheContentInsideOnlyWhenAttached() throws Exception {
        byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
        // A detached signature has no content, so it is rebuilt with the original bytes before it
        // is verified.
        for (boolean attach : new boolean[]{true, false}) {
            JSONObject answer = sign(textRequest(attach, false), key, "secret1");
            CMSSignedData signature = new CMSSignedData(Base64.getDecoder().decode(answer.getString("result")));
            if (attach) {
                assertArrayEquals(text, (byte[]) signature.getSignedContent().getContent());
            } else {
                assertNull(signature.getSignedContent());
                signature = new CMSSignedData(new CMSProcessableByteArray(text), signature.getEncoded());
            }
            SignerInformation signer = verifiedSigner(signature);
            // has_timestamp false must leave the signer with no unsigned attributes at all.
            assertNull(signer.getUnsignedAttributes());
        }
    }

    @Test
    void stampsTextSignaturesAtTheTsa() throws Exception {
        // Port 0 lets the system choose a free port for the local TSA.
        TspServer tsa = new TspServer(0);
        System.setProperty(SignUtil.TSA_URL_PROPERTY, "http://127.0.0.1:" + tsa.getPort() + "/");
        try {
            // This request has no has_timestamp field, yet a stamp is expected, so the module must
            // treat a missing flag as asking for one.
            JSONObject answer = sign("{\"type\":\"text\",\"attach\":true,\"data\":\"" + TEXT + "\"}", key, "secret1");
            SignerInformation signer = verifiedSigner(new CMSSignedData(Base64.getDecoder().decode(answer.getString("result"))));
            // Unwraps the first value of the signature time-stamp attribute into a token.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
            // The stamped imprint must be the SHA-256 of the signature value, as addTimestamp
            // computes it.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
        } finally {
            tsa.stop();
        }
    }

    @Test
    void showsTheMessageWhenTheTsaDoesNotAnswer() throws Exception {
        // The socket is closed again, so nothing listens on the port, and the time-stamp request
        // fails quickly without waiting for a timeout.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(SignUtil.TSA_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        cancelAtMessage(textRequest(false, true), key, "secret1", "SIGN_PLAIN_DATA_FAILED");
    }

    @Test
    void addsAFileAfterAnEmptyNameAndWrongOrEmptyPasswords() throws Exception {
        CompletableFuture<JSONObject> request = request(XML);
        MainDialog dialog = window(MainDialog.class);
        select(dialog, "PKCS12");
        click(dialog, "form.button.add_token");
        // Cancelling the chooser still leads to ChooseCertificate, but with no container, so OK
        // reports empty_container.
        chooseFile(null);
        ChooseCertificate choose = window(ChooseCertificate.class);
        expectError(choose, "secret1", "form.ok_button", BUNDLE.getString("error_message.empty_container"));

        // The "..." button opens the file chooser again from ChooseCertificate.
        SwingUtilities.invokeLater(find(choose, JButton.class, b -> "...".equals(b.getText()))::doClick);
        chooseFile(key.toFile());
        // The wrong-password text comes from the library's error code, not from the bundle.
        expectError(choose, "wrong1", "form.ok_button", ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD.getMessage());
        expectError(choose, "", "form.ok_button", BUNDLE.getString("error_message.empty_password"));
        type(choose, "secret1");
        click(choose, "form.ok_button");

        assertNotNull(Gui.await(() -> find(dialog, JTextField.class, f -> "signer.p12".equals(f.getText()))));
        // The organisation field shows the O of the certificate subject, as createKeyEntryDetail
        // extracts it.
        assertNotNull(find(dialog, JTextField.class, f -> "Obmerex".equals(f.getText())));
        // Closing the window counts as cancelling the request.
        Gui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertEquals("CANCEL", answer(request).getString("errorCode"));
    }

    @Test
    void asksForAKeyAndAPasswordBeforeSigning() throws Exception {
        CompletableFuture<JSONObject> request = request(XML);
        MainDialog dialog = window(MainDialog.class);
        select(dialog, "PKCS12");
        // Signing with no key selected gives empty_key; once a key is added, an empty password
        // gives empty_password.
        expectError(dialog, "", "form.sign_button", BUNDLE.getString("error_message.empty_key"));
        addFile(dialog, key, "secret1");
        expectError(dialog, "", "form.sign_button", BUNDLE.getString("error_message.empty_password"));
        click(dialog, "form.cancel_button");
        assertEquals("CANCEL", answer(request).getString("errorCode"));
    }

    @Test
    void readsNoOutsideFileNamedByTheXml() throws Exception {
        Path outside = Files.writeString(dir.resolve("outside.txt"), "outside");
        String xml = "<!DOCTYPE doc [<!ENTITY x SYSTEM \"" + outside.toUri() + "\">]><doc>&x;</doc>";
        // Signing must fail with SIGN_XML_FILED rather than produce XML that contains the outside
        // file's text.
        cancelAtMessage(new JSONObject().put("type", "xml").put("data", xml).toString(), key, "secret1", "SIGN_XML_FILED");
    }

    @Test
    void showsSigningFailuresAndOpensTheDialogAgainOnClose() throws Exception {
        // A separate key file, so deleting it later does not affect the shared key.
        Path gone = keyFile(dir, "gone.p12", "secret1");
        CompletableFuture<JSONObject> request = request("{\"type\":\"xml\",\"data\":\"not xml\"}");
        MainDialog dialog = window(MainDialog.class);
        addFile(dialog, gone, "secret1");
        click(dialog, "form.sign_button");
        // Closing a failure message brings back the main dialog with its key still added, so the
        // next attempt needs only a password.
        click(awaitMessage("SIGN_XML_FILED"), "form.button.close_button");

        type(window(MainDialog.class), "wrong1");
        click(dialog, "form.sign_button");
        click(awaitMessage("WRONG_PASSWORD"), "form.button.close_button");

        // The key store is reopened at each signing, so removing the file makes the next signing
        // report TOKEN_NOT_FOUND.
        Files.delete(gone);
        type(window(MainDialog.class), "secret1");
        click(dialog, "form.sign_button");
        click(awaitMessage("TOKEN_NOT_FOUND"), "form.cancel_button");
        assertEquals("CANCEL", answer(request).getString("errorCode"));
    }

    private static String textRequest(boolean attach, boolean hasTimestamp) {
        // JSONObject escapes the data, unlike the string-built requests.
        return new JSONObject().put("type", "text").put("data", TEXT).put("attach", attach).put("has_timestamp", hasTimestamp).toString();
    }

    private static SignerInformation verifiedSigner(CMSSignedData signature) throws Exception {
        SignerInformation signer = signature.getSignerInfos().iterator().next();
        // The signer's certificate is found by its identifier among the certificates embedded in
        // the SignedData.
        X509CertificateHolder certificate = (X509CertificateHolder) signature.getCertificates().getMatches(signer.getSID()).iterator().next();
        // verify checks the signature and the signed message digest against the content.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        return signer;
    }
}
