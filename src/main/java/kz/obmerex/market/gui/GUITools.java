/*
 * Static Swing helpers that load the message bundle, make titled borders with optional inner
 * padding, create read-only text fields and give a group of components one shared size.
 */
package kz.obmerex.market.gui;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class GUITools {

    public static ResourceBundle getResourceBundle() {
        // Looked up by base name on each call; ResourceBundle throws MissingResourceException if
        // no bundle of that name exists.
        return ResourceBundle.getBundle("kz.obmerex.market.gui.messages");
    }

    public static Border createTitleBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }

    public static Border createTitleBorder(String title, int top, int left, int bottom, int right) {
        // The titled border is outside and the empty border inside, so the padding sits between
        // the title frame and the content.
        return BorderFactory.createCompoundBorder(createTitleBorder(title), BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    public static JTextField createROTextField() {
        JTextField field = new JTextField();
        field.setEditable(false);
        // Caps the height at the preferred height, so a BoxLayout can stretch the field wide but
        // not tall.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
        return field;
    }

    /**
     * Gives all components the size of the largest one.
     */
    public static void makeSameSize(JComponent... components) {
        // Starts at 0 by 0, so an empty argument list changes nothing.
        Dimension size = new Dimension();
        for (JComponent component : components) {
            size.width = Math.max(size.width, component.getPreferredSize().width);
            size.height = Math.max(size.height, component.getPreferredSize().height);
        }
        for (JComponent component : components) {
            // All components get the same Dimension; for example, 80x20 and 60x30 both become
            // 80x30, and the minimum and maximum are pinned so layouts cannot resize them.
            component.setPreferredSize(size);
            component.setMinimumSize(size);
            component.setMaximumSize(size);
        }
    }
}
