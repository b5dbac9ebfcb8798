/*
 * Creates one main dialog, one certificate chooser and one message dialog on first request, caches
 * each in a static field and hands the same instance back afterwards. All three are built with
 * GUITools' resource bundle. getChooseCertificate uses its frame argument only when it first
 * creates the dialog. getErrorMessageDialog changes the type of the shared message dialog itself
 * rather than of a separate copy.
 */
package kz.obmerex.market.gui;

import javax.swing.JDialog;

public class GUIFabric {

    private static ChooseCertificate chooseCertificate;
    private static MessageDialog messageDialog;
    private static MainDialog mainDialog;

    public static MainDialog getMainDialog() {
        if (mainDialog == null) {
            mainDialog = new MainDialog(GUITools.getResourceBundle());
        }
        return mainDialog;
    }

    public static ChooseCertificate getChooseCertificate(JDialog frame) {
        if (chooseCertificate == null) {
            if (frame != null) {
                chooseCertificate = new ChooseCertificate(frame, GUITools.getResourceBundle());
            } else {
                chooseCertificate = new ChooseCertificate(GUITools.getResourceBundle());
            }
        }
        return chooseCertificate;
    }

    public static MessageDialog getMessageDialog() {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(GUITools.getResourceBundle());
        }
        return messageDialog;
    }

    public static MessageDialog getErrorMessageDialog() {
        MessageDialog messageDialog = getMessageDialog();
        messageDialog.setMessageType(MessageDialog.ERROR_MESSAGE);
        return messageDialog;
    }
}
