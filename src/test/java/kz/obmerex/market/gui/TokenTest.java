package kz.obmerex.market.gui;

import static kz.obmerex.market.gui.Gui.addFile;
import static kz.obmerex.market.gui.Gui.answer;
import static kz.obmerex.market.gui.Gui.await;
import static kz.obmerex.market.gui.Gui.expectError;
import static kz.obmerex.market.gui.Gui.click;
import static kz.obmerex.market.gui.Gui.keyFile;
import static kz.obmerex.market.gui.Gui.request;
import static kz.obmerex.market.gui.Gui.select;
import static kz.obmerex.market.gui.Gui.tree;
import static kz.obmerex.market.gui.Gui.type;
import static kz.obmerex.market.gui.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

class TokenTest {

    private static final String XML = "{\"type\":\"xml\",\"data\":\"<doc/>\"}";

    @TempDir
    static Path tokens;
    @TempDir
    static Path files;

    @BeforeAll
    static void plugIn() {
        // Must run before any test writes or lists tokens. A storage's tokens are looked up in the
        // sub-folder named after its constant, such as tokens/AKEY.
        System.setProperty(TokenDispatcher.TOKENS_PROPERTY, tokens.toString());
    }

    @Test
    void refreshShowsPluggedTokensAndDropsRemovedOnesAndGoneFiles() throws Exception {
        // Two tokens in different storages, both with PIN 123456. The returned path lets the first
        // token be unplugged later by deleting its file.
        Path first = keyFile(tokens.resolve("AKEY"), "first", "123456");
        keyFile(tokens.resolve("KAZTOKEN"), "second", "123456");
        Path file = keyFile(files, "file.p12", "secret1");
        CompletableFuture<JSONObject> request = request(XML);
        MainDialog dialog = window(MainDialog.class);
        addFile(dialog, file, "secret1");
        click(dialog, "form.butto.refresh_button");
        await(() -> tree(dialog).containsAll(List.of("AKey/first", "KazToken/second")));

        // Unplugs the AKEY token, plugs a JaCarta one and deletes the added file, so a single
        // refresh must add, keep and drop entries at once.
        Files.delete(first);
        keyFile(tokens.resolve("JACARTA"), "third", "123456");
        Files.delete(file);
        click(dialog, "form.butto.refresh_button");
        // Waiting for the new token first makes sure the refresh has finished before the absence
        // checks run, which could otherwise pass on a stale tree.
        await(() -> tree(dialog).contains("JaCarta/third"));
        List<String> tree = tree(dialog);
        assertTrue(tree.contains("KazToken/second"));
        assertTrue(tree.stream().noneMatch(path -> path.startsWith("AKey") || path.contains("file.p12")), tree.toString());
        click(dialog, "form.cancel_button");
        // Closing the dialog must still answer the pending request, with error code CANCEL.
        assertEquals("CANCEL", answer(request).getString("errorCode"));
    }

    @Test
    void signsWithTheKeyOfAToken() throws Exception {
        keyFile(tokens.resolve("ETOKEN_72K"), "pro", "123456");
        CompletableFuture<JSONObject> request = request(XML);
        MainDialog dialog = window(MainDialog.class);
        click(dialog, "form.butto.refresh_button");
        select(dialog, "pro");
        click(dialog, "form.button.add_token");
        ChooseCertificate choose = window(ChooseCertificate.class);
        // A wrong PIN is expected to give the provider's wrong-keystore-password message; the
        // right PIN is then typed into the same window.
        expectError(choose, "654321", "form.ok_button", ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD.getMessage());
        type(choose, "123456");
        click(choose, "form.ok_button");
        await(() -> tree(dialog).contains("eToken PRO 72K/pro/RSA : pro : Obmerex"));
        click(dialog, "form.sign_button");
        JSONObject answer = answer(request);
        assertEquals("NONE", answer.getString("errorCode"), answer.toString());
        // Checks that the signature came from the token's key through the subject CN of the
        // certificate that the verified XML carries.
        assertTrue(Gui.verifyXml(answer.getString("result")).getSubjectX500Principal().getName().contains("CN=pro"));
    }
}
