package com.solvora.boxer2;

/**
 * What packaging does with the archive of a referenced project.
 */
public enum ArchiveHandlingOption
{
   REFERENCE( "The project's archive is referenced via the classpath" ),
   MERGE( "The project's binaries are merged into the main archive" ),
   IGNORE( "Left out; resolve the runtime dependency yourself" );
   private final String toolTipText;
   private static ArchiveHandlingOption[] textArray;

   ArchiveHandlingOption(String toolTipText)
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
   public synchronized static ArchiveHandlingOption[] textArray()
   {
      if ( textArray == null )
      {
         textArray = values();
      }
      return textArray;
   }
}
