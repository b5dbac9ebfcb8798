/*
 * Shows a modal message box with one label and close and cancel buttons. setMessageType picks the
 * title, and showMessage swaps in the text, packs, centres and shows the dialog, blocking until a
 * button or the window close hides it. getResultStatus then gives OK for close and CANCEL for
 * cancel or a window close, because setVisible(true) resets the status before each showing.
 */
package kz.obmerex.market.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.market.gui.MainDialog.ResultStatus;

public class MessageDialog extends JDialog {
	/**
	 * Message type codes for setMessageType; only ERROR_MESSAGE gets its own title, while the
	 * other two codes and any unknown value share the attention title.
	 */
	public static final int ERROR_MESSAGE = 0;
	public static final int WARNING = 1;
	public static final int INFORMATION = 2;
	private JLabel messageText;
	private ResourceBundle bundle;
	private JPanel panel = new JPanel();
	private ResultStatus resultStatus;

	public MessageDialog(ResourceBundle bundle) {
		this.bundle = bundle;
		setAlwaysOnTop(true);
		setModal(true);
		// Positioned against the screen at the dialog's empty initial size; showMessage recentres
		// it after packing.
		setLocationRelativeTo(null);
		setFocusable(true);
		setResizable(false);

		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		Container container = getContentPane();
		container.setBackground(Color.WHITE);
		container.setLayout(new BorderLayout());
		panel.setBorder(GUITools.createTitleBorder(bundle
				.getString("joption.pane.title")));
		panel.setBackground(Color.WHITE);
		container.add(panel, BorderLayout.CENTER);

		container.add(createButtonPanel(), BorderLayout.SOUTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = BoxLayoutUtil.createHorizontalPanel();
		buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		buttonPanel.add(Box.createHorizontalGlue());
		JButton closeButton = new JButton(
				bundle.getString("form.button.close_button"));
		buttonPanel.add(closeButton);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resultStatus = ResultStatus.OK;
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton(
				bundle.getString("form.cancel_button"));
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				resultStatus = ResultStatus.CANCEL;
				setVisible(false);
			}
		});
		buttonPanel.add(Box.createHorizontalStrut(12));
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setMessageType(int messageType) {
		String title;
		switch (messageType) {
		case ERROR_MESSAGE:
			title = bundle.getString("joption.pane.title");
			break;
		case WARNING:
			title = bundle.getString("joption.pane.attention");
			break;
		case INFORMATION:
			title = bundle.getString("joption.pane.attention");
			break;
		default:
			title = bundle.getString("joption.pane.attention");
			break;
		}
		setTitle(title);
	}

	/**
	 * Removing the panel's children first keeps one message per showing. pack runs before centring
	 * so the position uses the new size; for example, a 300x120 dialog on a 1920x1080 screen lands
	 * at (810, 480).
	 */
	public void showMessage(String message) {
		messageText = new JLabel(message);
		panel.removeAll();
		panel.add(messageText);
		pack();
		setFrameToScreenCenter();
		setVisible(true);
	}

	/**
	 * Defaulting to CANCEL on every show means that a close through the window frame, which only
	 * hides the dialog, reports CANCEL.
	 */
	public void setVisible(boolean b) {
		if (b) {
			resultStatus = ResultStatus.CANCEL;
		}
		super.setVisible(b);
	}

	private void setFrameToScreenCenter() {
		Dimension d = getToolkit().getScreenSize();
		setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight()
				/ 2);
	}
}
