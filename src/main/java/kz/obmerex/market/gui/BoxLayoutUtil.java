/*
 * Builds JPanels laid out by BoxLayout along one axis, either left to right or top to bottom.
 */
package kz.obmerex.market.gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BoxLayoutUtil {

    public static JPanel createHorizontalPanel() {
        return createPanel(BoxLayout.X_AXIS);
    }

    public static JPanel createVerticalPanel() {
        return createPanel(BoxLayout.Y_AXIS);
    }

    private static JPanel createPanel(int axis) {
        JPanel panel = new JPanel();
        // BoxLayout needs the panel it lays out, so the panel must exist before the layout is
        // created.
        panel.setLayout(new BoxLayout(panel, axis));
        return panel;
    }
}
