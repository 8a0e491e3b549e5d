package com.solvora.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.DocumentListener;

/**
 * An editable combo box of recently used texts, most recent first, keeping at most a given number.
 * Text the user types becomes the first entry when Enter is pressed or the field is left.
 */
public class ComboText extends JComboBox<String>
{
   private final MutableComboBoxModel<String> model;
   private final int max;
   private boolean isBuilt;

   public ComboText(MutableComboBoxModel<String> model, int max)
   {
      super(model);
      this.model = model;
      this.max = max;
      setEditable(true);
      editor().addActionListener(e -> add(getText()));
      editor().addFocusListener(new FocusAdapter()
      {
         @Override
         public void focusLost(FocusEvent e)
         {
            add(getText());
         }
      });
      isBuilt = true;
   }

   private JTextField editor()
   {
      return (JTextField) getEditor().getEditorComponent();
   }

   /**
    * Puts the text first, without a duplicate, and selects it. Empty text is not kept.
    */
   public void add(String text)
   {
      if (text == null || text.isEmpty())
      {
         return;
      }
      if (model.getSize() == 0 || !text.equals(model.getElementAt(0)))
      {
         model.removeElement(text);
         model.insertElementAt(text, 0);
         while (model.getSize() > max)
         {
            model.removeElementAt(model.getSize() - 1);
         }
      }
      setSelectedItem(text);
   }

   /**
    * Adds the texts in the list's order, the first of them first and selected.
    */
   public void add(List<String> texts)
   {
      for (int i = texts.size() - 1; i >= 0; i--)
      {
         add(texts.get(i));
      }
   }

   /**
    * @return the text in the editor
    */
   public String getText()
   {
      return editor().getText();
   }

   public void addDocumentListener(DocumentListener listener)
   {
      editor().getDocument().addDocumentListener(listener);
   }

   /**
    * Once built, focus listeners hear the editor, where the user types, and come after the one
    * that keeps the typed text.
    */
   @Override
   public synchronized void addFocusListener(FocusListener listener)
   {
      if (isBuilt)
      {
         editor().addFocusListener(listener);
      }
      else
      {
         super.addFocusListener(listener);
      }
   }

   private static final long serialVersionUID = 1L;
}
