package com.solvora.boxer2;

/**
 * Whether packaging takes a project's source files into the JAR.
 */
public enum FileHandlingOption
{
   INCLUDE( "Source code is included in the JAR" ),
   IGNORE( "No source code is included" );
   private final String toolTipText;
   private static FileHandlingOption[] textArray;

   FileHandlingOption(String toolTipText)
   {
      this.toolTipText = toolTipText;
   }
   public String getToolTipText()
   {
      return this.toolTipText;
   }
   /**
    * Built once and shared, in values() order; callers must not modify it.
    */
   public synchronized static FileHandlingOption[] textArray()
   {
      if ( textArray == null )
      {
         textArray = values();
      }
      return textArray;
   }
}
