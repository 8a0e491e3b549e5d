/*
 * A Swing panel that edits a signing properties file inside a dialog supplied by the caller. The
 * constructor builds the form, then load() reads the file through SigningProperties and fills the
 * fields. Accept runs save(), which copies the fields back into that same SigningProperties object
 * and writes the file; Cancel only hides the dialog. The encrypt checkbox drives fixVisibility(),
 * which shows or hides the cipher rows and decides whether Accept follows checkPasswords(). Edits
 * to either cipher password field re-run checkPasswords() on every keystroke.
 */
package com.solvora.boxer2.swing7;

import com.solvora.Filename;
import com.solvora.boxer2.SigningProperties;
import com.solvora.swing.Form;
import com.solvora.swing.Images;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SigningPropertiesEditor extends JPanel {

	/**
	 * Controls whether save() passes a cipher and password to SigningProperties.save, and whether
	 * the cipher rows below are shown.
	 */
	private final JCheckBox encrypt;
	/**
	 * This combo box is made editable, so an algorithm name other than the two entries in
	 * cipherChoices can be typed or loaded.
	 */
	private final JComboBox<String> algorithm;
	private final JPasswordField pwd1;
	private final JPasswordField pwd2;
	private final JLabel algorithmLabel;
	private final JLabel pwd1Label;
	private final JLabel pwd2Label;
	/**
	 * This blank row is hidden together with the cipher rows, so the spacing collapses when
	 * encryption is off.
	 */
	private final JLabel emptyLine;
	private final JTextField keystoreFilename;
	private final JTextField keyAlias;
	private final JPasswordField keystorePassword;
	private final JPasswordField keyPassword;

	public SigningPropertiesEditor(File curFile, JDialog dialog) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

		Form editor = new Form(new Insets(0, 4, 4, 0));

		JPanel filenamePick = new JPanel(new BorderLayout());
		filenamePick.add("Center", keystoreFilename = new JTextField(16));
		JButton pick;
		filenamePick.add("East", pick = new JButton("", Images.getIcon("/img/folder.png")));
		pick.setToolTipText("Pick a file");

		// The checkbox starts selected, but load() overrides it from the file before the panel is
		// shown.
		editor.addRow(null, encrypt = new JCheckBox("Encrypt passwords in signing properties file", true));
		editor.addRow(algorithmLabel = new JLabel("Cipher algorithm:"), algorithm = new JComboBox<>(cipherChoices));
		editor.addRow(pwd1Label = new JLabel("Password:"), pwd1 = new JPasswordField(16));
		editor.addRow(pwd2Label = new JLabel("Password (again):"), pwd2 = new JPasswordField(16));
		editor.addRow(emptyLine = new JLabel(" "));
		editor.addRow(new JLabel("Keystore filename:"), filenamePick);
		editor.addRow(new JLabel("Keystore password:"), keystorePassword = new JPasswordField(16));
		editor.addRow(new JLabel("Signing key alias:"), keyAlias = new JTextField(16));
		editor.addRow(new JLabel("Signing key password:"), keyPassword = new JPasswordField(16));

		encrypt.setToolTipText("Check to encrypt the keystore password & key password");
		algorithm.setToolTipText("The encryption algorithm to use");
		pwd1.setToolTipText("The password to use for encrypting the keystore password & key password");
		pwd2.setToolTipText("The same password as above. To prevent painful mistakes, they must match");
		keystoreFilename.setToolTipText("The filename for the keystore file.");
		keystorePassword.setToolTipText("<html>The password for the keystore file.<br>"
				+ "It will be encrypted if you choose<br>" + "using the options above.");
		keyAlias.setToolTipText("The alias/name for the key in the keystore");
		keyPassword.setToolTipText("<html>The password for the signing key.<br>"
				+ "It will be encrypted if you choose<br>" + "using the options above.");

		algorithm.setEditable(true);

		pick.addActionListener(new ActionListener() {
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (fileChooser == null) {
					fileChooser = new JFileChooser();
					fileChooser.setDialogTitle("Select Keystore File");
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				}
				// The chooser is created only on the first click and then reused. Each click
				// preselects whatever is currently typed in the field, after passing it through
				// Filename.resolveTilde.
				fileChooser.setSelectedFile(Filename.resolveTilde(keystoreFilename.getText()));
				int decision = fileChooser.showOpenDialog(SigningPropertiesEditor.this);
				if (decision == JFileChooser.APPROVE_OPTION) {
					File f = fileChooser.getSelectedFile();
					keystoreFilename.setText(f.toString());
				}
			}
		});

		JPanel info = new JPanel(new GridLayout(0, 1));
		info.add(new JLabel("This signing properties file should not be part of the project as it stores passwords"));
		info.add(new JLabel("that would otherwise be accessible to all project members, especially if the file is"));
		info.add(new JLabel("checked into a repository. The same goes for the keystore, too, as its certificates"));
		info.add(new JLabel("and keys belong to and identify individuals!"));
		info.add(new JLabel());
		info.add(new JLabel("For an extra level of protection, use a password to encrypt the keystore passwords"));
		info.add(new JLabel("in this signing properties file."));
		info.add(new JLabel());
		info.add(new JLabel("Four properties must be supplied for digital signing to function:"));
		info.add(new JLabel("(1) Keystore filename, (2) Keystore password, (3) Key Alias, (4) Key Password."));
		info.setBorder(BorderFactory.createEmptyBorder(4, 6, 24, 6));

		JPanel top = new JPanel(new BorderLayout());
		top.add("North", info);
		top.add("Center", editor);

		JPanel grid = new JPanel(new GridLayout(1, 0, 4, 0));
		JButton accept;
		grid.add(accept = new JButton("Accept", Images.getIcon("/img/accept.png")));
		JButton cancel;
		grid.add(cancel = new JButton("Cancel", Images.getIcon("/img/cancel.png")));
		JPanel cmd = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		cmd.add(grid);
		cmd.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

		add("North", top);
		add("South", cmd);

		final SigningProperties signingInfo;
		// load() must run after every field exists, because it writes into them. It also runs
		// before the listeners below are attached, so its setSelected call on the checkbox does
		// not trigger fixVisibility yet.
		signingInfo = load(curFile);
		// A null result from SigningProperties.load aborts construction, so the caller never gets
		// an editor without data.
		if (signingInfo == null) {
			throw new IllegalStateException("Unable to decrypt the file contents");
		}

		accept.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When save() cannot write the file, the dialog stays open with the user's edits.
				if (save(curFile, signingInfo)) {
					dialog.setVisible(false);
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});

		// Toggling the checkbox re-lays out the form and decides again whether Accept may be
		// enabled.
		encrypt.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fixVisibility(editor, accept);
			}
		});

		// Only insertions and removals matter for a plain password document, so changedUpdate
		// (attribute changes) is left empty.
		DocumentListener pwdCheck = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				checkPasswords(accept);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkPasswords(accept);
			}
		};
		pwd1.getDocument().addDocumentListener(pwdCheck);
		pwd2.getDocument().addDocumentListener(pwdCheck);

		// These calls set the starting state that load() did not finish. load() hid the cipher
		// rows without looking at the checkbox and left emptyLine untouched, so fixVisibility()
		// here makes the visible rows match the loaded checkbox.
		checkPasswords(accept);
		fixVisibility(editor, accept);

	}

	/**
	 * Enables Accept only when the two cipher password fields hold the same text. Two empty fields
	 * count as equal, so Accept stays enabled when no password has been typed.
	 */
	private void checkPasswords(JButton accept) {
		char[] p1, p2;
		p1 = pwd1.getPassword();
		p2 = pwd2.getPassword();
		if (new String(p1).equals(new String(p2))) {
			accept.setEnabled(true);
		} else {
			accept.setEnabled(false);
		}
	}

	/**
	 * Shows the seven cipher components only while encryption is checked. With encryption off,
	 * Accept is always enabled, whatever the two cipher password fields contain. The form is
	 * revalidated so that hidden rows give up their space.
	 */
	private void fixVisibility(Form form, JButton accept) {
		boolean isEncrypted = encrypt.isSelected();
		algorithmLabel.setVisible(isEncrypted);
		algorithm.setVisible(isEncrypted);
		pwd1Label.setVisible(isEncrypted);
		pwd1.setVisible(isEncrypted);
		pwd2Label.setVisible(isEncrypted);
		pwd2.setVisible(isEncrypted);
		emptyLine.setVisible(isEncrypted);
		if (isEncrypted) {
			checkPasswords(accept);
		} else {
			accept.setEnabled(true);
		}
		form.revalidate();
		validate();
		repaint();
	}

	private SigningProperties load(File file) {
		// PasswordReaderGUI is handed this panel, presumably as the parent for any prompt
		// SigningProperties.load shows.
		SigningProperties ksInfo = SigningProperties.load(file, new PasswordReaderGUI(SigningPropertiesEditor.this));
		if (ksInfo == null) {
			return null;
		}

		// A file that was stored with a cipher reopens with encryption checked and both password
		// fields pre-filled with the same password, so checkPasswords() passes at once.
		boolean showCryptoFields = ksInfo.getCipher() != null;
		encrypt.setSelected(showCryptoFields);
		algorithmLabel.setVisible(false);
		algorithm.setVisible(false);
		pwd1Label.setVisible(false);
		pwd1.setVisible(false);
		pwd2Label.setVisible(false);
		pwd2.setVisible(false);

		if (showCryptoFields) {
			algorithm.setSelectedItem(ksInfo.getCipher().getAlgorithm());
			pwd1.setText(ksInfo.getPassword());
			pwd2.setText(ksInfo.getPassword());
		} else {
			// Without a stored cipher, the first choice in cipherChoices is preselected and both
			// password fields are cleared.
			algorithm.setSelectedIndex(0);
			pwd1.setText("");
			pwd2.setText("");
		}

		keystoreFilename.setText(ksInfo.getKeystoreFilename());
		keystorePassword.setText(ksInfo.getKeystorePassword());
		keyAlias.setText(ksInfo.getKeyAlias());
		keyPassword.setText(ksInfo.getKeyPassword());

		return ksInfo;
	}

	/**
	 * Returns true once the file is written and false after reporting an IOException. Either way,
	 * the fields have already been copied into ksInfo.
	 */
	private boolean save(File file, SigningProperties ksInfo) {
		// The keystore filename and key alias are trimmed before they are stored; the two
		// passwords are stored exactly as typed.
		ksInfo.setKeystoreFilename(Filename.resolveTilde(keystoreFilename.getText().trim()).toString());
		ksInfo.setKeystorePassword(new String(keystorePassword.getPassword()));
		ksInfo.setKeyAlias(keyAlias.getText().trim());
		ksInfo.setKeyPassword(new String(keyPassword.getPassword()));
		try {
			// Encryption is used only when the box is checked and a non-empty password is given.
			// For example, checked with an empty password saves the file unencrypted, the same as
			// unchecked.
			if (encrypt.isSelected() && pwd1.getPassword().length > 0) {
				ksInfo.save(file, (String) algorithm.getSelectedItem(), new String(pwd1.getPassword()));
			} else {
				ksInfo.save(file, null, null);
			}
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Cannot write " + file + ": " + e1.getMessage(), "Not saved",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * These are the preset choices for the editable algorithm combo box. load() selects index 0
	 * when the file has no cipher.
	 */
	private static final String cipherChoices[] = { "Blowfish/CFB/NoPadding", "AES/CBC/NoPadding" };

	private static final long serialVersionUID = 862696531982900654L;
}
