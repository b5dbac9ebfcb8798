/*
 * Lets the GUI tests act as a user while MarketSignModule.process blocks on another thread.
 * request runs process on the common pool. Windows, buttons, labels and tree nodes are found by
 * polling with await, which waits up to 30 s. Swing state is read and set on the event thread
 * through onEdt, while clicks are posted with invokeLater so that a modal dialog cannot block the
 * test thread. Texts are matched through the module's resource bundle, and verifyXml checks an XML
 * answer against the certificate embedded in it.
 */
package kz.obmerex.market.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kz.obmerex.market.MarketSignModule;

/**
 * Drives the module's dialogs from the test thread as a person would, while the module waits in process().
 */
final class Gui {

    /**
     * Button and label texts are looked up by bundle key, so matching follows the language of the
     * UI.
     */
    static final ResourceBundle BUNDLE = GUITools.getResourceBundle();
    /**
     * One module instance serves every request sent through this helper.
     */
    private static final MarketSignModule MODULE = new MarketSignModule();

    /** A PKCS#12 file with one RSA key made by keytool; the key's owner is the file's name. */
    static Path keyFile(Path dir, String name, String password) throws Exception {
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        // Runs keytool from the running JDK, so nothing depends on PATH; the CN is the file name
        // and the O is Obmerex, which the tests later read back.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name + ",O=Obmerex,C=KZ",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password).inheritIO().start();
        // A non-zero exit, for example when the store cannot be written, fails the test at once.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    static CompletableFuture<JSONObject> request(String json) {
        // process blocks until the dialog closes, so it runs on another thread and leaves the test
        // thread free to drive the UI.
        return CompletableFuture.supplyAsync(() -> new JSONObject(MODULE.process(json, "")));
    }

    static JSONObject answer(CompletableFuture<JSONObject> request) throws Exception {
        // This 60 s limit is longer than await's 30 s, so a UI step that never happens is reported
        // by await first.
        return request.get(60, TimeUnit.SECONDS);
    }

    /** Opens the dialog with a request, adds the key file, signs and waits for the answer. */
    static JSONObject sign(String json, Path file, String password) throws Exception {
        return answer(pressSign(json, file, password));
    }

    /** As sign, but waits for the error message instead, cancels there and expects the answer CANCEL. */
    static void cancelAtMessage(String json, Path file, String password, String key) throws Exception {
        CompletableFuture<JSONObject> request = pressSign(json, file, password);
        // Cancelling in the message dialog must end the whole request with CANCEL.
        click(awaitMessage(key), "form.cancel_button");
        assertEquals("CANCEL", answer(request).getString("errorCode"));
    }

    private static CompletableFuture<JSONObject> pressSign(String json, Path file, String password) {
        // The request is started first because it is what opens the MainDialog being waited for.
        CompletableFuture<JSONObject> request = request(json);
        MainDialog dialog = window(MainDialog.class);
        addFile(dialog, file, password);
        click(dialog, "form.sign_button");
        return request;
    }

    static void addFile(MainDialog dialog, Path file, String password) {
        select(dialog, "PKCS12");
        click(dialog, "form.button.add_token");
        chooseFile(file.toFile());
        ChooseCertificate choose = window(ChooseCertificate.class);
        type(choose, password);
        click(choose, "form.ok_button");
        // A successful add closes ChooseCertificate and fills the main dialog's password field, so
        // waiting for both keeps the next step from acting too early.
        await(() -> !choose.isShowing() && passwordField(dialog).getPassword().length > 0);
    }

    /** Chooses a file in the file chooser that is showing, or cancels it for null. */
    static void chooseFile(File file) {
        // Every showing window is searched because the chooser's owner is not known here.
        JFileChooser chooser = await(() -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
                if (found != null) return found;
            }
            return null;
        });
        // approveSelection and cancelSelection close the chooser with APPROVE_OPTION or
        // CANCEL_OPTION, which FileChooserDialog turns into a path.
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    static <T extends Window> T window(Class<T> type) {
        return await(() -> {
            for (Window window : Window.getWindows()) {
                // Returns the first showing window of the type, in the order Window.getWindows
                // lists them.
                if (type.isInstance(window) && window.isShowing()) return type.cast(window);
            }
            return null;
        });
    }

    /**
     * The supplier is polled on the calling thread every 50 ms until it returns a value other than
     * null or Boolean.FALSE, so both finders and boolean conditions work; for example, await(() ->
     * dialog.isShowing()) waits until it is true.
     */
    static <T> T await(Supplier<T> found) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail throws, so no value is returned here.
        return fail("timed out waiting");
    }

    static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
        // Depth-first search that includes the component itself; the first match in child order
        // wins.
        if (type.isInstance(component) && test.test(type.cast(component))) return type.cast(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Container container, String key) {
        // Disabled buttons are skipped, so the click waits until the button matching the bundle
        // text is enabled.
        JButton button = await(() -> find(container, JButton.class, b -> b.isEnabled() && BUNDLE.getString(key).equals(b.getText())));
        // invokeLater rather than invokeAndWait, because the click may open a modal dialog, and
        // waiting for it to close would stall the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    static JPasswordField passwordField(Container container) {
        // Returns the first password field in tree order, or null when there is none.
        return find(container, JPasswordField.class, f -> true);
    }

    static void type(Container container, String password) {
        onEdt(() -> passwordField(container).setText(password));
    }

    /** Types the password, presses the button and waits for the error in the container's red message label. */
    static void expectError(Container container, String password, String button, String error) {
        type(container, password);
        click(container, button);
        // The error must appear in a red label with exactly this text.
        await(() -> find(container, JLabel.class, l -> Color.RED.equals(l.getForeground()) && error.equals(l.getText())));
    }

    /** Waits for the message dialog to show a message. */
    static MessageDialog awaitMessage(String key) {
        MessageDialog message = window(MessageDialog.class);
        // The message dialog may show before its text is set, so the label is waited for as well.
        await(() -> find(message, JLabel.class, l -> BUNDLE.getString(key).equals(l.getText())));
        return message;
    }

    /** The names along each path of the key tree, "storage/token/key" without the root. */
    static List<String> tree(MainDialog dialog) {
        List<String> paths = new ArrayList<>();
        for (DefaultMutableTreeNode node : nodes(dialog)) {
            StringBuilder path = new StringBuilder();
            // Only Element user objects add names, so the root is skipped and names are joined by
            // "/" without a leading slash.
            for (Object element : node.getUserObjectPath()) {
                if (element instanceof Element) path.append(path.length() == 0 ? "" : "/").append(((Element) element).getName());
            }
            paths.add(path.toString());
        }
        return paths;
    }

    /** Selects the tree node whose path ends with the name given (a storage's bundle key or a token's name). */
    static void select(MainDialog dialog, String name) {
        // A bundle key is turned into its display text; any other name, such as a token file name,
        // is used as given.
        String last = BUNDLE.containsKey(name) ? BUNDLE.getString(name) : name;
        // The node list is rebuilt on each poll until a node with that name appears; because the
        // search is breadth-first, the shallowest match wins.
        DefaultMutableTreeNode node = await(() -> nodes(dialog).stream()
                .filter(n -> n.getUserObject() instanceof Element && ((Element) n.getUserObject()).getName().equals(last)).findFirst().orElse(null));
        JTree tree = find(dialog, JTree.class, t -> true);
        onEdt(() -> tree.setSelectionPath(new TreePath(node.getPath())));
    }

    private static List<DefaultMutableTreeNode> nodes(MainDialog dialog) {
        List<DefaultMutableTreeNode> nodes = new ArrayList<>();
        // Reading the model on the event thread gives a consistent snapshot, and invokeAndWait
        // returns only after the list is filled.
        onEdt(() -> {
            TreeNode root = (TreeNode) find(dialog, JTree.class, t -> true).getModel().getRoot();
            for (TreeNode node : Collections.list(((DefaultMutableTreeNode) root).breadthFirstEnumeration())) {
                nodes.add((DefaultMutableTreeNode) node);
            }
        });
        return nodes;
    }

    static void onEdt(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception e) {
            // An exception thrown by the action arrives wrapped and is rethrown unchecked, so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Verifies an enveloped XML signature with the certificate that it carries, and returns that certificate. */
    static X509Certificate verifyXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find the ds: elements.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Only the first signature in the document is checked.
        Node signature = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        String encoded = document.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
        // The key comes from the embedded certificate itself, so this shows integrity and that the
        // certificate matches the key; it does not check who issued it.
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
        // validate checks the SignedInfo signature and every reference digest.
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) fail("signature does not verify");
        return certificate;
    }
}
