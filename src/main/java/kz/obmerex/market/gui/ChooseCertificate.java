/*
 * Shows a modal dialog in which the user picks a key container file and types its password. On OK
 * it reads the container's entries through DataSource.getEntries, stores them on a TokenDetail and
 * adds that detail to the storage. Callers first pass the storage and token with setElement, then
 * call setVisible(true); because the dialog is modal, that call blocks until the dialog is hidden.
 * Afterwards they read getStatus, getKeyEntryElement and getPassword. Hiding the dialog drops the
 * storage and token, so setElement has to be called again before each showing. Errors appear in a
 * red label, and the dialog stays open when one occurs.
 */
package kz.obmerex.market.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import kz.obmerex.market.common.DataSource;
import kz.obmerex.market.common.TokenDetail;
import kz.obmerex.market.gui.filechooser.FileChooser;
import kz.obmerex.market.gui.filechooser.FileChooserDialog;
import kz.obmerex.market.osgi.BundleLog;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

public class ChooseCertificate extends JDialog {

    private JTextField tokenName;
    private JPasswordField passwordField;
    private JButton okButton;
    private JButton cancelButton;
    private JButton chooseButton;
    private ResourceBundle resourceBundle;
    /**
     * Set to CANCEL each time the dialog is shown and at the start of each OK attempt; it becomes
     * OK only after the entries were read and the token detail was added to the storage.
     */
    private MainDialog.ResultStatus resultStatus;
    private StorageElement storageElement;
    private TokenElement tokenElement;
    private JLabel errorMessage;
    /**
     * Wraps the first entry read on the last successful OK; it is reset to null on showing and
     * stays null if the container held no entries.
     */
    private KeyEntryElement keyEntryElement;

    /**
     * Makes the dialog modal over the given owner; the ownerless constructor below gets its
     * modality from initComponents instead.
     */
    public ChooseCertificate(JDialog frame, ResourceBundle resourceBundle) {
        super(frame, true);
        this.resourceBundle = resourceBundle;
        initComponents();
    }

    public ChooseCertificate(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        initComponents();
    }

    /**
     * The "..." button is enabled only when the storage allows adding containers; a null storage
     * disables it.
     */
    public void setElement(StorageElement storageElement, TokenElement tokenElement) {
        this.tokenElement = tokenElement;
        this.storageElement = storageElement;
        if (storageElement != null) {
            chooseButton.setEnabled(storageElement.isEnableAdd());
        } else {
            chooseButton.setEnabled(false);
        }
    }

    public KeyEntryElement getKeyEntryElement() {
        return keyEntryElement;
    }

    /**
     * The current field text is passed as the chooser's starting location, and the path the
     * chooser returns then replaces that text. The temporary JFrame serves only as the chooser's
     * parent and is disposed once the chooser has been created.
     */
    private void chooseFile() {
        String dir = tokenName.getText();
        JFrame frame = new JFrame();
        FileChooserDialog d = new FileChooserDialog(frame, FileChooser.FileType.P12, dir);
        frame.dispose();
        String path = d.getSelectedFilePath();
        tokenName.setText(path);
    }

    public MainDialog.ResultStatus getStatus() {
        return resultStatus;
    }

    /**
     * On showing there are three cases. If the storage allows adding and no token is set, both
     * fields are cleared and the file chooser opens before the dialog itself appears. If adding is
     * allowed and a token is set, the fields keep their old text. If adding is not allowed or
     * there is no storage, the fields are filled from the token.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            resultStatus = MainDialog.ResultStatus.CANCEL;
            errorMessage.setText("");
            keyEntryElement = null;
            if (storageElement != null) {
                if (storageElement.isEnableAdd()) {
                    if (tokenElement == null) {
                        tokenName.setText("");
                        passwordField.setText("");
                        chooseFile();
                    }
                } else {
                    setValues();
                }
            } else {
                setValues();
            }
            passwordField.requestFocus();
        } else {
            // After this, an OK without a fresh setElement call takes the null-storage branch and
            // leaves the status at CANCEL.
            tokenElement = null;
            storageElement = null;
        }
        super.setVisible(b);
    }

    private void setValues() {
        if (tokenElement != null) {
            tokenName.setText(tokenElement.getName());
        } else {
            tokenName.setText("");
        }
        passwordField.setText("");
    }

    private void initComponents() {
        setTitle(resourceBundle.getString("dialog.choose_container.title"));
        setModal(true);
        setAlwaysOnTop(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);
        // With HIDE_ON_CLOSE, closing the window goes through the overridden setVisible(false), so
        // the status stays at the CANCEL set on showing.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        pack();
    }

    private JPanel createCenterPanel() {
        JPanel panel = BoxLayoutUtil.createVerticalPanel();

        JPanel choosePanel = BoxLayoutUtil.createHorizontalPanel();
        tokenName = new JTextField(40);
        // Because the field is read-only, its text comes only from the file chooser or from
        // setValues.
        tokenName.setEditable(false);
        choosePanel.add(tokenName);
        choosePanel.add(Box.createHorizontalStrut(1));
        chooseButton = new JButton("...");
        chooseButton.addActionListener(e ->
        {
            errorMessage.setText("");
            chooseFile();
        });
        choosePanel.add(chooseButton);

        JPanel passwordPanel = BoxLayoutUtil.createHorizontalPanel();
        JLabel enterPassword = new JLabel(resourceBundle.getString("form.main_dialog.password"));
        passwordField = new JPasswordField(21);
        // Every key press clears the error label. Enter submits the same way as the OK button, and
        // Escape clears only the password without closing the dialog.
        passwordField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                errorMessage.setText("");
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    okActionPerformer();
                }
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    passwordField.setText("");
                }
            }
        });
        passwordPanel.add(enterPassword);
        passwordPanel.add(Box.createHorizontalStrut(7));
        passwordPanel.add(passwordField);

        panel.add(choosePanel);
        panel.add(Box.createVerticalStrut(7));
        panel.add(passwordPanel);
        panel.setBorder(GUITools.createTitleBorder(resourceBundle.getString("dialog.choose_container.choose")));
        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        JPanel leftButtons = new JPanel();
        leftButtons.setLayout(new GridLayout(1, 2, 5, 0));
        leftButtons.setOpaque(false);
        leftButtons.setBorder(new EmptyBorder(5, 3, 3, 3));

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setOpaque(false);
        okButton = new JButton(resourceBundle.getString("form.ok_button"));
        okButton.setBackground(Color.GREEN);
        okButton.addActionListener(e -> okActionPerformer());
        cancelButton = new JButton(resourceBundle.getString("form.cancel_button"));
        cancelButton.addActionListener(e -> {
            resultStatus = MainDialog.ResultStatus.CANCEL;
            setVisible(false);
        });
        errorMessage = new JLabel();
        errorMessage.setText("");
        errorMessage.setForeground(Color.RED);
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new FlowLayout());
        messagePanel.setAlignmentX(LEFT_ALIGNMENT);
        messagePanel.setBorder(new EmptyBorder(2, 5, 2, 5));
        messagePanel.add(errorMessage);

        leftButtons.add(okButton);
        leftButtons.add(cancelButton);
        buttonPanel.add(leftButtons, BorderLayout.WEST);
        buttonPanel.add(messagePanel, BorderLayout.EAST);
        return buttonPanel;
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /**
     * Validation runs in order: an empty path is reported first, then an empty password. The
     * status is reset to CANCEL so a failed attempt never leaves OK behind.
     */
    private void okActionPerformer() {
        resultStatus = MainDialog.ResultStatus.CANCEL;
        if (tokenName.getText().isEmpty()) {
            errorMessage.setText(resourceBundle.getString("error_message.empty_container"));
        } else if (passwordField.getPassword().length == 0) {
            errorMessage.setText(resourceBundle.getString("error_message.empty_password"));
        } else {
            try {
                // With no storage set, nothing is read, no message is shown and the dialog stays
                // open.
                if (storageElement != null) {
                    Storage storage = storageElement.getStorageDetail().getStorage();
                    String tokenPath = tokenName.getText();
                    TokenDetail tokenDetail;
                    // Without a token element, a new detail is built from the path and an empty
                    // second value; otherwise the existing detail is reused and its entries are
                    // replaced.
                    if (tokenElement == null) {
                        tokenDetail = new TokenDetail(tokenPath, "");
                    } else {
                        tokenDetail = tokenElement.getTokenDetail();
                    }
                    tokenDetail.setEntries(DataSource.getEntries(storage, tokenPath, passwordField.getPassword()));
                    // For example, a container with three entries yields a KeyEntryElement for
                    // entry 0. A container with no entries still gets its detail added and the
                    // status set to OK, but keyEntryElement stays null.
                    if (tokenDetail.getEntries().size() > 0) {
                        keyEntryElement = new KeyEntryElement(tokenDetail.getEntries().get(0));
                    }
                    storageElement.getStorageDetail().addTokenDetail(tokenDetail);
                    resultStatus = MainDialog.ResultStatus.OK;
                    setVisible(false);
                } else {
                    resultStatus = MainDialog.ResultStatus.CANCEL;
                }
            } catch (CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | IOException | NoSuchProviderException | KeyStoreException e) {
                BundleLog.LOG.error("CHOOSE TOKEN ERROR", e);
                errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
            } catch (ProviderUtilException e) {
                BundleLog.LOG.error("CHOOSE TOKEN ERROR", e);
                // Only a wrong-password error shows the provider's own message; every other
                // provider code gets the generic text from the bundle.
                if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                    errorMessage.setText(e.getMessage());
                } else {
                    errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
                }
            } catch (Exception e){
                BundleLog.LOG.error("HZ", e);
                errorMessage.setText(resourceBundle.getString("error.on_choose_token"));
            }
        }
    }
}
