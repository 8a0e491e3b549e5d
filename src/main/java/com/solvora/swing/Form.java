package com.solvora.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel of rows on a GridBagLayout: a label in the first column, the field beside it, and an
 * optional extra component after the field. A hidden component takes no room, so hiding a row's
 * components hides the row.
 */
public class Form extends JPanel
{
   public enum Sizing
   {
      WIDTH(GridBagConstraints.HORIZONTAL);

      private final int fill;

      Sizing(int fill)
      {
         this.fill = fill;
      }
   }

   public enum Anchor
   {
      WEST(GridBagConstraints.WEST);

      private final int anchor;

      Anchor(int anchor)
      {
         this.anchor = anchor;
      }
   }

   private final Insets insets;
   private int rows;

   public Form()
   {
      this(new Insets(2, 2, 2, 2));
   }

   /**
    * @param insets the insets of every cell
    */
   public Form(Insets insets)
   {
      super(new GridBagLayout());
      this.insets = insets;
   }

   /**
    * The component takes the whole row.
    */
   public void addRow(Component component)
   {
      cell(rows++, 0, component, GridBagConstraints.REMAINDER, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
   }

   /**
    * The field fills the row beside the label; the label may be null.
    */
   public void addRow(Component label, Component field)
   {
      addRow(label, false, field);
   }

   /**
    * @param labelAtTop true to set the label at the top of the row, beside a tall field
    */
   public void addRow(Component label, boolean labelAtTop, Component field)
   {
      label(label, labelAtTop ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST);
      cell(rows++, 1, field, GridBagConstraints.REMAINDER, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
   }

   public void addRow(Component label, Component field, Component extra)
   {
      addRow(label, field, 1, extra);
   }

   /**
    * @param fieldColumns the number of columns the field spans
    * @param extra the component after the field, or null
    */
   public void addRow(Component label, Component field, int fieldColumns, Component extra)
   {
      label(label, GridBagConstraints.EAST);
      cell(rows, 1, field, fieldColumns, 1.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      if (extra != null)
      {
         cell(rows, 1 + fieldColumns, extra, 1, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST);
      }
      rows++;
   }

   public void add(int row, int col, Component component, int width, int height, double weightX, double weightY,
                   int padX, int padY, Sizing sizing, Anchor anchor)
   {
      add(component, new GridBagConstraints(col, row, width, height, weightX, weightY, anchor.anchor, sizing.fill,
                                            insets, padX, padY));
      rows = Math.max(rows, row + height);
   }

   public void add(int row, int col, Component component, double weightX, double weightY)
   {
      add(component, new GridBagConstraints(col, row, 1, 1, weightX, weightY, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, insets, 0, 0));
      rows = Math.max(rows, row + 1);
   }

   /**
    * Removes every row.
    */
   public void clear()
   {
      removeAll();
      rows = 0;
   }

   private void label(Component label, int anchor)
   {
      if (label != null)
      {
         cell(rows, 0, label, 1, 0.0, GridBagConstraints.HORIZONTAL, anchor);
      }
   }

   private void cell(int row, int col, Component component, int width, double weightX, int fill, int anchor)
   {
      add(component, new GridBagConstraints(col, row, width, 1, weightX, 0.0, anchor, fill, insets, 0, 0));
   }

   private static final long serialVersionUID = 1L;
}
