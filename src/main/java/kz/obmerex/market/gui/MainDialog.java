/*
 * Shows a modal certificate picker: a tree of storages, their tokens and the key entries on each,
 * a read-only detail panel for the chosen entry, and a password field. Each time the dialog is
 * shown, refreshTokenTree rebuilds the tree from DataSource and reselects the last chosen entry.
 * Selecting a node runs SelectionListener, which records the storage or token and passes any key
 * entry to DescriptionPanel, which in turn sets selectedEntry and lastSelectedKeyEntry. Sign
 * checks that an entry and a password exist before setting OK and hiding. Because the dialog is
 * modal, the caller reads getResultStatus, getSelectedEntry and getPassword after setVisible(true)
 * returns.
 */
package kz.obmerex.market.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import kz.obmerex.market.common.DataSource;
import kz.obmerex.market.common.KeyEntryDetail;
import kz.obmerex.market.common.StorageDetail;
import kz.obmerex.market.common.TokenDetail;

public class MainDialog extends JDialog {
	private ResourceBundle resourceBundle;

	/**
	 * Entry the Sign button acts on. It is set only by DescriptionPanel.setKeyEntryDetail, and is
	 * reset to null by the cancel button or by any selection that is not a key entry.
	 */
	private KeyEntryDetail selectedEntry;

	private JButton signButton;
	private JButton cancelButton;

	/**
	 * Outcome the caller reads after the modal dialog closes: OK comes only from
	 * okPressedActionPerformed, and CANCEL from the cancel button or a window close. It stays null
	 * until one of these happens.
	 */
	private ResultStatus resultStatus;

	private JPasswordField passField;

	/**
	 * Token and storage behind the current tree selection, handed to ChooseCertificate when adding
	 * a token. Selecting a storage nulls the token; selecting a token sets the token from the node
	 * and the storage from its parent.
	 */
	private TokenElement selectedTokenElement;
	private StorageElement selectedStorageElement;

	private JButton addTokenButton;
	private JTree certificatesTree;
	private JScrollPane scrollPane;
	private DescriptionPanel descriptionPanel;

	private JLabel errorMessage;

	/**
	 * Last non-null entry shown in the details. Unlike selectedEntry it survives tree rebuilds and
	 * deselection, so setVisible and the refresh button can select it again.
	 */
	private KeyEntryDetail lastSelectedKeyEntry;
	/**
	 * Current tree root, replaced by each refreshTokenTree call and walked by searchNode. It is
	 * still null while initComponents builds the tree, so the first model is empty until the
	 * dialog is shown.
	 */
	private DefaultMutableTreeNode root;

	public enum ResultStatus {
		OK, CANCEL, OTHER
	};

	/**
	 * Order matters here: initComponents creates passField and the tree before
	 * passField.requestFocus runs, and the tree gets its data only when setVisible(true) calls
	 * refreshTokenTree.
	 */
	public MainDialog(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
		setAlwaysOnTop(true);
		setModal(true);
		setFocusable(true);
		setTitle(resourceBundle.getString("form.main_dialog.title"));
		setResizable(false);

		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		setSize(new Dimension(750, 440));
		setPreferredSize(new Dimension(750, 560));
		setBackground(Color.white);
		// Centring uses the 750x440 size set just above, not the size pack gives later; on a
		// 1920x1080 screen the top-left corner lands at (585, 320).
		setFrameToScreenCenter();
		initComponents();
		DataSource.initActiveStorages();
		pack();
		passField.requestFocus();
	}

	private void initComponents() {
		Container mainContainer = getContentPane();
		mainContainer.setBackground(Color.WHITE);
		mainContainer.setLayout(new BorderLayout());
		mainContainer.add(createMainPanel(), BorderLayout.CENTER);
		mainContainer.add(createButtonPanel(), BorderLayout.SOUTH);

		// Closing through the window frame reports CANCEL; unlike the cancel button, it leaves
		// selectedEntry as it was.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				resultStatus = ResultStatus.CANCEL;
				setVisible(false);
			}

		});
	}

	/**
	 * Showing the dialog rebuilds the tree from DataSource and empties the password and error
	 * text. The reselection goes through the tree selection listener, so the details panel and
	 * selectedEntry follow it. Hiding only passes through to JDialog.
	 */
	public void setVisible(boolean b) {
		if (b) {
			refreshTokenTree();
			errorMessage.setText("");
			passField.setText("");
			if (lastSelectedKeyEntry != null) {
				// A new KeyEntryElement is built because the rebuilt tree holds new element
				// objects; searchNode matches it by equals, not by identity.
				selectNode(new KeyEntryElement(lastSelectedKeyEntry));
			}
		}
		super.setVisible(b);
	}

	/**
	 * Builds a four-level tree: a root label, one node per storage, one node per token under it,
	 * and one node per key entry under each token. Storage labels are looked up in the resource
	 * bundle by the storage name, so each storage name must be a bundle key or getString throws
	 * MissingResourceException.
	 */
	private void refreshTokenTree() {
		errorMessage.setText("");
		root = new DefaultMutableTreeNode("<html><font color=orange>"
				+ resourceBundle.getString("form.tree.root"));
		List<StorageDetail> storageDetails = DataSource.getStorageDetails();
		for (StorageDetail storageDetail : storageDetails) {
			Element storageElement = new StorageElement(storageDetail,
					resourceBundle.getString(storageDetail.getStorage()
							.getName()));
			DefaultMutableTreeNode storageNode = new DefaultMutableTreeNode(
					storageElement);
			root.add(storageNode);
			// A storage with a null token list, or a token with a null entry list, still gets its
			// own node but no children.
			if (storageDetail.getTokenDetails() != null) {
				for (TokenDetail tokenDetail : storageDetail.getTokenDetails()) {
					Element tokenElement = new TokenElement(tokenDetail,
							storageDetail.getStorage().isToken());
					DefaultMutableTreeNode tokenNode = new DefaultMutableTreeNode(
							tokenElement);
					storageNode.add(tokenNode);
					System.out.println("if tokeDetail is null "
							+ (tokenDetail == null));
					System.out.println("is entries is null "
							+ (tokenDetail.getEntries() == null));
					if (tokenDetail.getEntries() != null) {
						for (KeyEntryDetail keyEntryDetail : tokenDetail
								.getEntries()) {
							tokenNode.add(new DefaultMutableTreeNode(
									new KeyEntryElement(keyEntryDetail)));
						}
					}
				}
			}
		}
		// Installing a new model drops the old nodes, so callers reselect by value afterwards
		// through selectNode.
		certificatesTree.setModel(new DefaultTreeModel(root));

	}

	private void setFrameToScreenCenter() {
		Dimension d = getToolkit().getScreenSize();
		setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight()
				/ 2);
	}

	private JPanel createMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setOpaque(false);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEtchedBorder(
				EtchedBorder.LOWERED, Color.blue, Color.CYAN));

		// The tree is built from the root as it is at this point, which is null on first
		// construction; the first refreshTokenTree replaces the model.
		certificatesTree = new TokensTree(new DefaultTreeModel(root));
		certificatesTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		certificatesTree.setBorder(BorderFactory
				.createEtchedBorder(EtchedBorder.LOWERED));

		// The horizontal scrollbar is always shown, and equal minimum and maximum sizes fix the
		// pane at 130 pixels high.
		scrollPane = new JScrollPane(certificatesTree,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setMaximumSize(new Dimension(750, 130));
		scrollPane.setMinimumSize(new Dimension(750, 130));
		scrollPane.setOpaque(false);
		JPanel p1 = new JPanel();
		p1.setBorder(GUITools.createTitleBorder(resourceBundle
				.getString("form.main_dialog.select_certificate")));
		p1.setLayout(new BorderLayout());
		p1.add(scrollPane, BorderLayout.CENTER);

		p1.add(createAddButtonPanel(), BorderLayout.SOUTH);
		p1.setOpaque(false);
		mainPanel.add(p1);
		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());
		p2.add(createDescriptionPanel(), BorderLayout.CENTER);
		p2.setOpaque(false);
		mainPanel.add(p2);
		JPanel p3 = new JPanel();
		p3.setLayout(new BorderLayout());
		p3.add(createPasswordPanel(), BorderLayout.CENTER);
		p3.setOpaque(false);
		mainPanel.add(p3);
		return mainPanel;
	}

	/**
	 * Breadth-first walk over the whole current tree that returns the first node whose
	 * KeyEntryElement equals the argument. It returns null when no node matches, for example when
	 * the entry is no longer loaded.
	 */
	private DefaultMutableTreeNode searchNode(KeyEntryElement keyEntryElement) {
		@SuppressWarnings("rawtypes")
		Enumeration enumeration = root.breadthFirstEnumeration();
		DefaultMutableTreeNode node = null;
		while (enumeration.hasMoreElements()) {
			node = (DefaultMutableTreeNode) enumeration.nextElement();
			if (node.getUserObject() instanceof KeyEntryElement) {
				KeyEntryElement entryElement = (KeyEntryElement) node
						.getUserObject();
				if (keyEntryElement.equals(entryElement)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing when the entry is not in the tree. Otherwise it scrolls to the node and selects
	 * it, which fires SelectionListener and so updates the details and selectedEntry.
	 */
	private void selectNode(KeyEntryElement entryElement) {
		DefaultMutableTreeNode node = searchNode(entryElement);
		if (node != null) {
			TreeNode[] nodes = ((DefaultTreeModel) certificatesTree.getModel())
					.getPathToRoot(node);
			TreePath treePath = new TreePath(nodes);
			certificatesTree.scrollPathToVisible(treePath);
			certificatesTree.setSelectionPath(treePath);
		}
	}

	private JPanel createAddButtonPanel() {
		JPanel panel = BoxLayoutUtil.createHorizontalPanel();
		JButton refreshButton = new JButton(
				resourceBundle.getString("form.butto.refresh_button"));
		refreshButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloads storages in DataSource before rebuilding, then restores the last chosen
				// entry if it is still present.
				DataSource.reInitActiveStorages();
				refreshTokenTree();
				if (lastSelectedKeyEntry != null) {
					selectNode(new KeyEntryElement(lastSelectedKeyEntry));
				}
			}
		});
		panel.add(refreshButton);
		panel.add(Box.createHorizontalStrut(24));
		addTokenButton = new JButton(
				resourceBundle.getString("form.button.add_token"));
		// Stays disabled until SelectionListener enables it from the selected element's
		// isEnableAdd.
		addTokenButton.setEnabled(false);
		addTokenButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A storage selection is required, while the token may be null when a storage node
				// itself was chosen. After ChooseCertificate is shown, only an OK status rebuilds
				// the tree, selects the returned entry and copies its password into passField,
				// with the text selected so typing replaces it.
				if (selectedStorageElement != null) {
					passField.setText("");
					ChooseCertificate chooseCertificate = GUIFabric
							.getChooseCertificate(MainDialog.this);
					chooseCertificate.setElement(selectedStorageElement,
							selectedTokenElement);
					chooseCertificate.setVisible(true);
					if (chooseCertificate.getStatus()
							.equals(ResultStatus.OK)) {
						refreshTokenTree();
						KeyEntryElement selectedElement = chooseCertificate
								.getKeyEntryElement();
						if (selectedElement != null) {
							selectNode(selectedElement);
							passField
									.setText(new String(chooseCertificate
											.getPassword()));
							passField.selectAll();
							passField.requestFocus();
						}
					}
				}
			}
		});
		panel.add(addTokenButton);
		panel.add(Box.createHorizontalStrut(12));
		panel.setOpaque(false);

		JPanel pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		pp.add(panel, BorderLayout.EAST);
		return pp;
	}

	class TokensTree extends JTree {
		private static final long serialVersionUID = 1L;
		/**
		 * Default renderer used for nodes that carry no Element, such as the root label string.
		 */
		private DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

		public TokensTree() {
			super();
		}

		/**
		 * Only this constructor installs the custom renderer and the selection listener; the
		 * no-argument constructor keeps plain JTree behaviour.
		 */
		public TokensTree(TreeModel model) {
			super(model);
			this.setCellRenderer(new TokenRenderer());
			this.addTreeSelectionListener(new SelectionListener());
		}

		class TokenRenderer extends JLabel implements TreeCellRenderer {

			public TokenRenderer() {
				setBackground(Color.BLUE);
			}

			/**
			 * Returns this one label for every Element node and resets it on each call. The text
			 * comes from getName, and the label is opaque only when selected, so the blue
			 * background paints just the selected row, with white text there and black text
			 * elsewhere.
			 */
			@Override
			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				if (!(value instanceof DefaultMutableTreeNode)) {
					return renderer.getTreeCellRendererComponent(tree, value,
							selected, expanded, leaf, row, hasFocus);
				}
				Object data = ((DefaultMutableTreeNode) value).getUserObject();
				if (data instanceof Element) {
					Element element = (Element) data;
					setText(element.getName());

					setOpaque(selected);
					setForeground(selected ? Color.WHITE : Color.BLACK);
					return this;
				} else {
					return renderer.getTreeCellRendererComponent(tree, value,
							selected, expanded, leaf, row, hasFocus);
				}
			}

		}

		/**
		 * Keeps the dialog's selection fields, the details panel and the add button in line with
		 * the single selected node, and clears the error message on every change.
		 */
		class SelectionListener implements javax.swing.event.TreeSelectionListener {

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				errorMessage.setText("");
				JTree tree = (JTree) e.getSource();
				TreePath path = tree.getSelectionPath();
				if (path != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
							.getLastPathComponent();
					if (node.getUserObject() instanceof Element) {
						Element element = (Element) node.getUserObject();
						if (element instanceof StorageElement) {
							selectedStorageElement = (StorageElement) element;
							selectedTokenElement = null;
						}
						// The cast assumes a token node's parent holds a StorageElement, which is
						// how refreshTokenTree builds the tree.
						if (element instanceof TokenElement) {
							selectedTokenElement = (TokenElement) element;
							selectedStorageElement = (StorageElement) ((DefaultMutableTreeNode) node
									.getParent()).getUserObject();
						}
						// Any selection that is not a key entry sends null to the details panel,
						// which also nulls selectedEntry, so Sign then shows the empty-key
						// message.
						if (element instanceof KeyEntryElement) {
							KeyEntryElement keyEntryElement = (KeyEntryElement) element;
							descriptionPanel.setKeyEntryDetail(keyEntryElement
									.getKeyEntryDetail());
						} else {
							descriptionPanel.setKeyEntryDetail(null);
						}
						addTokenButton.setEnabled(element.isEnableAdd());
					} else {
						selectedTokenElement = null;
						addTokenButton.setEnabled(false);
						descriptionPanel.setKeyEntryDetail(null);
					}

				} else {
					selectedTokenElement = null;
					addTokenButton.setEnabled(false);
					descriptionPanel.setKeyEntryDetail(null);
				}

			}

		}

	}

	/**
	 * Checks the key entry before the password, so with neither set only the empty-key message
	 * shows. On success it records OK and hides the dialog, which returns control to whoever
	 * showed the modal dialog.
	 */
	private void okPressedActionPerformed() {
		if (selectedEntry == null) {
			errorMessage.setText(resourceBundle
					.getString("error_message.empty_key"));
		} else if (passField.getPassword().length == 0) {
			errorMessage.setText(resourceBundle
					.getString("error_message.empty_password"));
			passField.requestFocus();
		} else {
			resultStatus = ResultStatus.OK;
			setVisible(false);
		}
	}

	private JPanel createPasswordPanel() {
		JPanel passwordPanel = BoxLayoutUtil.createHorizontalPanel();
		JLabel passLabel = new JLabel(
				resourceBundle.getString("form.main_dialog.password"));
		passLabel.setForeground(Color.orange);
		passField = new JPasswordField(15);
		// Enter acts like the Sign button, while Escape clears the typed password and the message
		// without closing the dialog.
		passField.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressedActionPerformed();
				}
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					passField.setText("");
					errorMessage.setText("");
				}
			}

		});
		passwordPanel.add(passLabel);
		passwordPanel.add(Box.createHorizontalStrut(12));
		passwordPanel.add(passField);
		passwordPanel.setOpaque(false);

		errorMessage = new JLabel();
		errorMessage.setText("");
		errorMessage.setForeground(Color.RED);
		JPanel messagePanel = new JPanel();
		messagePanel.setOpaque(false);
		messagePanel.setLayout(new FlowLayout());
		messagePanel.setAlignmentX(LEFT_ALIGNMENT);
		messagePanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		messagePanel.add(errorMessage);
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(passwordPanel, BorderLayout.WEST);
		// The error label sits to the right of the password field, inside the titled border.
		p.add(errorMessage, BorderLayout.EAST);
		p.setBorder(GUITools.createTitleBorder(resourceBundle
				.getString("form.main_dialog.enter_password")));

		return p;

	}

	private JPanel createDescriptionPanel() {
		descriptionPanel = new DescriptionPanel();
		descriptionPanel.setBorder(GUITools.createTitleBorder(resourceBundle
				.getString("form.main_dialog,sertificate_detail"), 15, 15, 15,
				15));

		return descriptionPanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();

		JPanel leftButtons = new JPanel();
		leftButtons.setLayout(new GridLayout(1, 2, 5, 0));
		leftButtons.setOpaque(false);
		leftButtons.setBorder(new EmptyBorder(5, 3, 3, 3));
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.setOpaque(false);
		signButton = new JButton(resourceBundle.getString("form.sign_button"));
		signButton.setBackground(Color.GREEN);
		signButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressedActionPerformed();
			}

		});
		cancelButton = new JButton(
				resourceBundle.getString("form.cancel_button"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resultStatus = ResultStatus.CANCEL;
				selectedEntry = null;
				setVisible(false);
			}

		});
		leftButtons.add(signButton);
		leftButtons.add(cancelButton);
		buttonPanel.add(leftButtons, BorderLayout.WEST);

		return buttonPanel;

	}

	public KeyEntryDetail getSelectedEntry() {
		return selectedEntry;
	}

	/**
	 * Each call returns the typed characters and then empties the field, so a second call returns
	 * an empty array.
	 */
	public char[] getPassword() {
		char[] pass = passField.getPassword();
		passField.setText("");
		return pass;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	/**
	 * Six rows, each a label with a read-only field, showing the selected entry's owner,
	 * organisation, issuer, validity, algorithm and serial number.
	 */
	private class DescriptionPanel extends JPanel {
		private JTextField ownerName, orgName, issuerName, certDate, certType,
				serialNumber;

		public DescriptionPanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setOpaque(false);
			setAlignmentX(LEFT_ALIGNMENT);
			ownerName = GUITools.createROTextField();
			orgName = GUITools.createROTextField();
			issuerName = GUITools.createROTextField();
			certDate = GUITools.createROTextField();
			certType = GUITools.createROTextField();
			serialNumber = GUITools.createROTextField();
			JLabel[] names = { new JLabel(
					resourceBundle.getString("form.main_dialog.owner_name")),
					new JLabel(
							resourceBundle.getString("form.main_dialog.org_name")),
					new JLabel(
							resourceBundle
									.getString("form.main_dialog.issuer_name")),
					new JLabel(
							resourceBundle.getString("form.main_dialog.cert_date")),
					new JLabel(
							resourceBundle.getString("form.main_dialog.cert_type")),
					new JLabel(
							resourceBundle.getString("form.main_dialog.serial_num")) };
			int panelsCount = names.length;
			JPanel[] panels = new JPanel[panelsCount];
			for (int i = 0; i < panelsCount; i++) {
				panels[i] = BoxLayoutUtil.createHorizontalPanel();
				panels[i].setAlignmentX(LEFT_ALIGNMENT);
				panels[i].add(names[i]);
				panels[i].setOpaque(false);
				add(panels[i]);
				// Adds a 7-pixel gap between rows only, with none after the sixth row.
				if (i < panelsCount - 1) {
					add(Box.createVerticalStrut(7));
				}
			}
			panels[0].add(Box.createHorizontalStrut(7));
			panels[0].add(ownerName);

			panels[1].add(Box.createHorizontalStrut(7));
			panels[1].add(orgName);

			panels[2].add(Box.createHorizontalStrut(7));
			panels[2].add(issuerName);

			panels[3].add(Box.createHorizontalStrut(7));
			panels[3].add(certDate);

			panels[4].add(Box.createHorizontalStrut(7));
			panels[4].add(certType);

			panels[5].add(Box.createHorizontalStrut(7));
			panels[5].add(serialNumber);

			GUITools.makeSameSize(names);
		}

		/**
		 * A non-null entry whose container differs from the previous entry's clears the typed
		 * password, while moving between entries of the same container keeps it. A null argument
		 * clears selectedEntry and shows "-" in every field but keeps lastSelectedKeyEntry.
		 */
		public void setKeyEntryDetail(KeyEntryDetail keyEntryDetail) {
			if (keyEntryDetail != null) {
				if (lastSelectedKeyEntry != null) {
					if (!lastSelectedKeyEntry.getContainer().equals(
							keyEntryDetail.getContainer())) {
						passField.setText("");
					}
				}
				lastSelectedKeyEntry = keyEntryDetail;
			}
			selectedEntry = keyEntryDetail;
			ownerName
					.setText(keyEntryDetail != null ? keyEntryDetail.getOwner()
							: "-");
			orgName
					.setText(keyEntryDetail != null ? keyEntryDetail
							.getOrgName() : "-");
			issuerName.setText(keyEntryDetail != null ? keyEntryDetail
					.getIssuer() : "-");
			certDate
					.setText(keyEntryDetail != null ? keyEntryDetail
							.getValidity() : "-");
			certType.setText(keyEntryDetail != null ? keyEntryDetail
					.getAlgorithm() : "-");
			serialNumber.setText(keyEntryDetail != null ? keyEntryDetail
					.getSerialNumber() : "-");
		}
	}

}
