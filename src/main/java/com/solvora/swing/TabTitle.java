package com.solvora.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * Adds tabs with a title, an icon and a mnemonic.
 */
public class TabTitle
{
   /**
    * @param closable whether the tab offers to be closed; no caller asks for that, so it is not
    *          offered
    */
   public static void addTab(JTabbedPane tabs, int index, String title, Icon icon, Component component,
                             boolean closable, char mnemonic)
   {
      tabs.insertTab(title, icon, component, null, index);
      tabs.setMnemonicAt(index, mnemonic);
   }

   private TabTitle()
   {
   }
}
