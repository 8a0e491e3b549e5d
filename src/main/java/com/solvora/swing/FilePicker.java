package com.solvora.swing;

import com.solvora.Filename;
import com.solvora.Settings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;

/**
 * A widget for input/output of files/directories.
 * 
 * @see Settings
 * @see ComboText
 *
 */
public class FilePicker extends JPanel {

	private String approveButtonText;
	private final Settings settings;
	private final String rememberBaseKey;
	private final JComponent inputField;
	private final JButton filePicker;

	/**
	 * Short-cut default constructor which defers to:
	 * FilePicker((File)null,true,JFileChooser.FILES_AND_DIRECTORIES,null,null);
	 */
	public FilePicker() {
		this(null, true, JFileChooser.FILES_AND_DIRECTORIES, null, null);
	}

	/**
	 * Short-cut constructor which defers to
	 * FilePicker((File)null,isOpenDialog, fileSelectionMode, settings,
	 * rememberBaseKey);
	 */
	public FilePicker(boolean isOpenDialog, int fileSelectionMode, Settings settings, String rememberBaseKey) {
		this(null, isOpenDialog, fileSelectionMode, settings, rememberBaseKey);
	}

	/**
	 * Creates the picker. With settings and rememberBaseKey given and more than
	 * one remembered entry allowed, a {@link ComboText} is used for input,
	 * otherwise a {@link JTextField}.
	 * 
	 * @param file              initial file, or null
	 * @param isOpenDialog      true for an open dialog, false for a save dialog
	 * @param fileSelectionMode a JFileChooser selection mode
	 * @param settings          where remembered filenames are kept, or null
	 * @param rememberBaseKey   base key for remembered filenames, or null
	 */
	public FilePicker(File file, boolean isOpenDialog, final int fileSelectionMode, final Settings settings,
			final String rememberBaseKey) {
		super(new BorderLayout());
		setOpaque(false);
		this.settings = settings;
		this.rememberBaseKey = rememberBaseKey;

		// Without settings and a key, the count stays 1 and a plain JTextField is used. The "-max"
		// setting defaults to 10.
		int rememberCount = 1;
		if (settings != null && rememberBaseKey != null) {
			rememberCount = settings.get(rememberBaseKey + "-max", 10);
		}
		if (rememberCount > 1) {
			MutableComboBoxModel<String> model = new DefaultComboBoxModel<String>();
			ComboText t = new ComboText(model, rememberCount);
			t.setEditable(true);
			List<String> rememberedFilenames = new ArrayList<String>();
			// Reads "-file.0", "-file.1" and so on, stopping at the first missing key. Each entry
			// is inserted at the front, so "-file.0" is added to the combo last.
			for (int i = 0; i < rememberCount; i++) {
				String s = settings.get(rememberBaseKey + "-file." + i, (String) null);
				if (s == null) {
					break;
				} else {
					rememberedFilenames.add(0, s);
				}
			}
			for (String s : rememberedFilenames) {
				t.add(s);
			}

			// The initial file is added after the remembered entries.
			if (file != null) {
				t.add(file.toString());
			}
			inputField = t;
		} else {
			JTextField t = new JTextField();
			t.setText(file == null ? "" : file.toString());
			inputField = t;
		}

		Icon folderIcon = Images.getIcon("/img/folder.png");
		filePicker = folderIcon == null ? new JButton("Pick…") : new JButton("Pick…", folderIcon);
		// Any other mode leaves the button with no tooltip.
		switch (fileSelectionMode) {
		case JFileChooser.FILES_ONLY:
			filePicker.setToolTipText("Pick a file");
			break;
		case JFileChooser.DIRECTORIES_ONLY:
			filePicker.setToolTipText("Pick a directory");
			break;
		case JFileChooser.FILES_AND_DIRECTORIES:
			filePicker.setToolTipText("Pick a file or directory");
			break;
		}

		add("Center", inputField);
		add("East", filePicker);

		filePicker.addActionListener(new ActionListener() {
			private JFileChooser fileChooser;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The entry is read only on the first click, when the chooser is created. Later
				// clicks reuse the chooser with its last state. An empty entry opens the chooser's
				// default directory.
				if (fileChooser == null) {
					String curEntry = inputField instanceof JTextField ? ((JTextField) inputField).getText()
							: ((ComboText) inputField).getText();
					if (curEntry.length() == 0) {
						fileChooser = new JFileChooser();
					} else {
						File cur = Filename.resolveTilde(curEntry);
						File parent = cur.getParentFile();
						if (parent == null) {
							fileChooser = new JFileChooser();
						} else {
							fileChooser = new JFileChooser(parent);
						}
						// In directory mode, the entry itself becomes the current directory. In
						// other modes it is preselected.
						if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
							fileChooser.setCurrentDirectory(cur);
						} else {
							fileChooser.setSelectedFile(cur);
						}
					}
					// The selection mode and approve text are applied only when the chooser is
					// created. Calling setApproveButtonText after the first click doesn't reach
					// the chooser.
					fileChooser.setFileSelectionMode(fileSelectionMode);
					if (approveButtonText != null) {
						fileChooser.setApproveButtonText(approveButtonText);
					}
				}
				int result;
				if (isOpenDialog) {
					result = fileChooser.showOpenDialog(filePicker);
				} else {
					result = fileChooser.showSaveDialog(filePicker);
				}
				if (result == JFileChooser.APPROVE_OPTION) {
					if (inputField instanceof JTextField) {
						JTextField field = (JTextField) inputField;
						String t = field.getText();
						File existing = new File(t);
						File picked = fileChooser.getSelectedFile();
						String pickedValue;
						// Example: entry "/tmp/a.txt" with "/home/x" picked gives "/home/x/a.txt".
						if (!existing.isDirectory() && picked.isDirectory()) {
							// The entry names no directory but a directory was
							// picked: keep the entry's file name inside the
							// picked directory.
							Path p = Paths.get(field.getText());
							String namePortion = p.getFileName().toString();
							int nameIndex = t.lastIndexOf(namePortion);
							if (nameIndex > -1) {
								pickedValue = Paths.get(picked.toString(), namePortion).toString();
							} else {
								pickedValue = picked.toString();
							}
						} else {
							pickedValue = picked.toString();
						}
						field.setText(pickedValue);
					} else {
						((ComboText) inputField).add(fileChooser.getSelectedFile().toString());
					}
					// Listeners are told only when the dialog is approved, never when it is
					// cancelled.
					notifyActionListeners();
				}
			}
		});
	}

	@Override
	public void requestFocus() {
		inputField.requestFocus();
	}

	@Override
	public boolean requestFocus(boolean temporary) {
		return inputField.requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {
		return inputField.requestFocusInWindow();
	}

	@Override
	public boolean requestFocusInWindow(boolean temporary) {
		// The field's own requestFocusInWindow(boolean) is protected; this one keeps to the window
		return inputField.requestFocusInWindow();
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		inputField.setEnabled(isEnabled);
		filePicker.setEnabled(isEnabled);
	}

	/**
	 * The tooltip goes to the input field only. The panel itself keeps none.
	 */
	@Override
	public void setToolTipText(String toolTipText) {
		inputField.setToolTipText(toolTipText);
	}

	/**
	 * Returns the current contents of the {@link FilePicker} when it is in
	 * 1-line mode.
	 */
	public String getText() {
		// Throws IllegalStateException when the picker uses a ComboText.
		return getJTextField().getText();
	}

	/**
	 * If the {@link FilePicker} is in 1-line mode (configured without remembered
	 * filenames), then you can get access to its internal {@link JTextField}
	 * using this call.
	 */
	public JTextField getJTextField() {
		if (inputField instanceof JTextField) {
			return (JTextField) inputField;
		} else {
			throw new IllegalStateException("FilePicker was not configured for a 1-line JTextField");
		}
	}

	/**
	 * If the {@link FilePicker} is in a multi-line mode, then you can get access to
	 * its internal {@link ComboText} using this call.
	 */
	public ComboText getComboText() {
		if (inputField instanceof ComboText) {
			return (ComboText) inputField;
		} else {
			throw new IllegalStateException("FilePicker was not configured for a multi-line ComboText");
		}
	}

	public void setApproveButtonText(String text) {
		approveButtonText = text;
	}

	/**
	 * Save the ComboText's remembered values back to the Settings instance.
	 */
	@SuppressWarnings("unchecked")
	public void saveComboText() {
		if (inputField instanceof ComboText) {
			ComboText t = (ComboText) inputField;
			DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) t.getModel();
			int max = settings.get(rememberBaseKey + "-max", 10);
			int last = Math.min(max, model.getSize() - 1);
			for (int i = 1; i <= max; i++) {
				if (i <= last) {
					settings.put(rememberBaseKey + "-file." + (i - 1), model.getElementAt(i));
				} else {
					settings.put(rememberBaseKey + "-file." + (i - 1), (String) null);
				}
			}
		} else {
			throw new IllegalStateException("FilePicker was not configured for a multi-line ComboText");
		}
	}

	/**
	 * The FilePicker broadcasts an action event whenever its value changes via
	 * the file-chooser, not when a user types into the ComboText or JTextField
	 * directly.
	 * 
	 * @return FilePicker's internal JButton
	 */
	public JButton getJButton() {
		return filePicker;
	}

	/**
	 * The event's source is the input field and its command is FILE_PICKED. It reaches listeners
	 * registered on the input field, not on this panel, and they are called directly on the
	 * current thread.
	 */
	private void notifyActionListeners() {
		ActionEvent e = new ActionEvent(inputField, ActionEvent.ACTION_PERFORMED, FILE_PICKED);
		ActionListener[] listeners;
		if (inputField instanceof JTextField) {
			listeners = ((JTextField) inputField).getActionListeners();
		} else {
			listeners = ((ComboText) inputField).getActionListeners();
		}
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}

	/**
	 * The action command that FilePicker instances send when a file has been
	 * picked via the file-chooser dialog.
	 */
	public static final String FILE_PICKED = "FILE_PICKED";

	private static final long serialVersionUID = 1L;
}
