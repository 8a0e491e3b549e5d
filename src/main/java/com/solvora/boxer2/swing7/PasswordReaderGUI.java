/*
 * Asks for a password in a modal option dialog, shown over the given parent, with a short notice
 * above a password field. An ancestor listener and a focus listener work together to put the caret
 * in the field when the dialog opens. The entered text is returned only for "Okay" with a
 * non-empty field; otherwise the result is null.
 */
package com.solvora.boxer2.swing7;

import com.solvora.boxer2.SigningProperties;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class PasswordReaderGUI implements SigningProperties.PasswordReader
{
  private final JComponent parent;

  public PasswordReaderGUI(JComponent parent)
  {
    this.parent = parent;
  }

  @Override
  public String readPassword()
  {
    final JPasswordField accessPassword = new JPasswordField(16);

    final JPanel accessInfo = new JPanel(new GridLayout(0, 1));
    accessInfo.add(new JLabel("Some of the file's contents are encrypted."));
    accessInfo.add(new JLabel("You must provide the password to access"));
    accessInfo.add(new JLabel("these settings:"));
    accessInfo.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

    final JPanel accessComponent = new JPanel(new BorderLayout());
    accessComponent.add("North", accessInfo);
    accessComponent.add("South", accessPassword);

    // A one-element array lets the anonymous listeners below change the flag, since captured
    // locals must be effectively final.
    final boolean hasFocus[] = new boolean[1];

    accessComponent.addAncestorListener(new AncestorListener()
    {
      @Override
      public void ancestorRemoved(AncestorEvent event) {}

      @Override
      public void ancestorMoved(AncestorEvent event) {}

      @Override
      public void ancestorAdded(AncestorEvent event)
      {
        // give the password field the initial focus once the dialog shows
        hasFocus[0] = true;
        accessPassword.requestFocusInWindow();
        // Removes itself so focus is requested only the first time the panel is added to a window.
        accessComponent.removeAncestorListener(this);
      }
    });

    accessPassword.addFocusListener(new FocusListener()
    {
      @Override
      public void focusGained(FocusEvent e) {}

      @Override
      public void focusLost(FocusEvent e)
      {
        // Once the dialog has shown, the first focus loss is undone and the listener removes
        // itself; later losses, such as tabbing to a button, are left alone.
        if (hasFocus[0])
        {
          accessPassword.requestFocusInWindow();
          accessPassword.removeFocusListener(this);
        }
      }
    });

    final String[] choices = { "Okay", "Cancel" };
    // Returns the index of the chosen entry in choices, 0 for "Okay" and 1 for "Cancel", or
    // JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
    int result = JOptionPane.showOptionDialog(
      parent,
      accessComponent,
      "Password Required",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      null,
      choices,
      choices[0]);

    if (result == 0)
    {
      final String password = new String(accessPassword.getPassword());
      // An empty field gives the same null as Cancel, so callers cannot tell the two apart.
      return (password.length() == 0) ? null : password;
    }
    else
    {
      return null;
    }
  }
}
