package com.solvora.boxer2;

import java.util.regex.Pattern;

/**
 * A regular expression of file names to leave out. Equality is identity, since each row of an
 * exclusion editor is a key of its own.
 */
public class Exclusion
{
   private Pattern pattern;

   public Exclusion()
   {
      this(Pattern.compile(""));
   }

   public Exclusion(Pattern pattern)
   {
      this.pattern = pattern;
   }

   public Pattern getPattern()
   {
      return this.pattern;
   }

   public void setPattern(Pattern pattern)
   {
      this.pattern = pattern;
   }

   /**
    * True when the pattern is found anywhere in the name, e.g. "/Test.*\.class$" in
    * "a/Test1.class". An empty pattern excludes nothing.
    */
   public boolean isExcluded(String name)
   {
      return this.pattern.pattern().length() > 0 && this.pattern.matcher(name).find();
   }
}
