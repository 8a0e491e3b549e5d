package com.solvora.boxer2;

/**
 * What packaging does with a library JAR of the project.
 */
public enum LibraryHandlingOption
{
   REFERENCE( "Referenced via the classpath, shipped beside the JAR" ),
   MERGE( "Merged into the main archive" ),
   IGNORE( "Left out; resolve the runtime dependency yourself" );
   private final String toolTipText;
   private static LibraryHandlingOption[] textArray;

   LibraryHandlingOption(String toolTipText)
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
   public synchronized static LibraryHandlingOption[] textArray()
   {
      if ( textArray == null )
      {
         textArray = values();
      }
      return textArray;
   }
}
