package com.solvora.boxer2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Manifest implements Iterable<String>
{
   public static enum AddResult
   {
      UNIQUE, CONFLICT, DUPLICATE, CLONE
   }

   private String mainClassName;

   private final List<String> classpath = new ArrayList<>();
   private int fileCount;
   private long byteCount;
   private final Map<String, FileReference> content = new HashMap<>();
   private final FilenameComparator filenameComparator;

   public Manifest()
   {
      filenameComparator = new FilenameComparator(DEFAULT_EXTENSIONS);
   }

   public void setMainClassName(String mainClassName)
   {
      this.mainClassName = mainClassName;
   }

   public String getMainClassName()
   {
      return mainClassName;
   }

   @Override
   public Iterator<String> iterator()
   {
      // Iterates over a sorted copy of the names, so later adds do not show up in an iterator
      // already handed out.
      List<String> names = new ArrayList<>();
      names.addAll(content.keySet());
      Collections.sort(names, filenameComparator);
      return names.iterator();
   }

   public File getFile(String nameInPackage)
   {
      String name = normalizeName(nameInPackage);
      // The name must have been added. For an unknown name, content.get returns null and this line
      // throws NullPointerException.
      return content.get(name).file;
   }

   public List<String> getClassPathEntries()
   {
      List<String> result = new ArrayList<>();
      result.addAll(classpath);
      return result;
   }

   public int fileCount()
   {
      return fileCount;
   }

   public long byteCount()
   {
      return byteCount;
   }

   public void add(String entry)
   {
      classpath.add(entry);
   }

   /**
    * Gets a file from the given library ({@code library}) and copies it to the given working directory ({@code workingDirectory}) with the filename indicated ({@code nameInPackage}).
    *
    * @param workingDirectory The temporary build directory to which the resource will be copied.
    * @param nameInPackage The path and filename of the resource as it will appear in the package.
    * @param library The source of the resource.
    * @return The result of the add(String, File) operation, indicating whether the resource was unique or not.
    */
   public AddResult add(File workingDirectory, String nameInPackage, Project.Library library)
              throws IOException
   {
      try
      {
         File workingFile = new File(workingDirectory, nameInPackage);
         // The parent directories must exist before FileOutputStream can create a file at a nested
         // path such as "com/x/A.class".
         workingFile.getParentFile().mkdirs();
         // A name already held keeps its file: the new content is copied to a file of its own, to be
         // compared with it, so it cannot overwrite the held one.
         if (content.containsKey(normalizeName(nameInPackage))) {
            workingFile = File.createTempFile("boxer", ".tmp", workingFile.getParentFile());
            workingFile.deleteOnExit();
         }
         try (OutputStream out = new FileOutputStream(workingFile))
         {
            if (library.copyTo(nameInPackage, out)) {
               // add(String, File) counts what it stores
               return add(nameInPackage, workingFile);
            }
            throw new IOException("Could not copy "+nameInPackage+" from "+library+" to "+workingDirectory);
         }
      }
      catch (Throwable cause) {
         IOException exception = new IOException("Could not copy "+nameInPackage+" from "+library+" to "+workingDirectory);
         // Any failure, including an IOException thrown above, is rewrapped with this message, and
         // the original is kept as the cause.
         exception.initCause(cause);
         throw exception;
      }
   }

   /**
    * Each file to be included is added in turn. The target filename is given to indicate how
    * the file will be found when extracted from the package; so, this is unrelated to the
    * source filename.
    *
    * <p>The given {@code nameInPackage} is not necessarily unique, nor is the given contents.</p>
    *
    *
    * @param nameInPackage The path and filename of the resource as it will appear in the package.
    * @param file The actual file which will be added.
    *
    * @return The result indicating whether the given filename and resource were unique or not.
    *       Repeated filenames are not dropped, because it's possible that the same named
    *       resource may be found in two difference libraries, but with different contents.
    *       This method returns enough information so that the caller can choose to abort
    *       or report the offending files.
    *
    * @see AddResult
    *
    * @throws IOException
    *       If the file couldn't be found or read.
    *
    * @throws NoSuchAlgorithmException
    *       If the hashing algorithm is strangely not present.
    */
   public AddResult add(String nameInPackage, File file)
              throws NoSuchAlgorithmException, IOException
   {
      // Content is checked before the name. A file already held under any name, or one whose first
      // 1024 bytes have the same MD5 and whose whole content has the same SHA-256, counts as the
      // same resource.
      String name = normalizeName(nameInPackage);
      String signature1 = getMD1(file);
      String signature2 = null;
      String existingName = null;
      for (Map.Entry<String, FileReference> entry : content.entrySet())
      {
         FileReference reference = entry.getValue();
         if (reference.file.equals(file)) {
            existingName = entry.getKey();
            break;
         }
         if (!signature1.equals(reference.signature1())) {
            continue;
         }
         // Signature 2 on the current file only computed if there is a signature 1 match
         if (signature2 == null) {
            // The full SHA-256 read happens only after a prefix match, and at most once per call.
            // The stored side computes its own digest lazily.
            signature2 = getMD2(file);
         }
         if (signature2.equals(reference.signature2())) {
            existingName = entry.getKey();
            break;
         }
      }
      if (existingName != null)
      {
         // Same name and same content: nothing is stored and the counts stay unchanged.
         if (existingName.equals(name)) {
            return AddResult.DUPLICATE;
         }
         // The name may be held by this content too, found under another name first, or by other
         // content, which is kept.
         FileReference held = content.get(name);
         if (held != null) {
            boolean isSame = held.file.equals(file) || (signature1.equals(held.signature1()) && getMD2(file).equals(held.signature2()));
            return isSame ? AddResult.DUPLICATE : AddResult.CONFLICT;
         }
         // Same content under a new name is stored as a further entry and counted, so both names
         // appear in the package.
         content.put(name, new FileReference(file, signature1, signature2));
         fileCount++;
         byteCount += file.length();
         return AddResult.CLONE;
      }
      // A name already taken by different content is reported, not replaced, so the first file
      // added under that name is kept.
      if (content.get(name) != null) {
         return AddResult.CONFLICT;
      }
      content.put(name, new FileReference(file, signature1, signature2));
      fileCount++;
      byteCount += file.length();
      return AddResult.UNIQUE;
   }

   private static String normalizeName(String name)
   {
      // Both separators map to '/' and one leading '/' is dropped, so "\lib\a.txt" and
      // "/lib/a.txt" become the same key "lib/a.txt".
      String s = name.replace('\\','/');
      if (s.startsWith("/")) {
         s = s.substring(1);
      }
      return s;
   }

   private static String getMD1(File file)
           throws NoSuchAlgorithmException, IOException
   {
      return getMD(file, 1024, MessageDigest.getInstance("MD5"));
   }

   private static String getMD2(File file)
           throws NoSuchAlgorithmException, IOException
   {
      return getMD(file, Long.MAX_VALUE, MessageDigest.getInstance("SHA-256"));
   }

   private static String getMD(File file, long size, MessageDigest md)
           throws IOException {
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
         byte[] buffer = new byte[4096];
         int inBuffer = 0;
         // Reads at most min(size, file length) bytes. With size 1024 and a 300-byte file, only
         // 300 bytes are digested, and an empty file is hashed with no input.
         for (long remaining = Math.min(size, file.length());
                  remaining > 0L && (inBuffer = in.read(buffer, 0, Math.min((int) remaining, buffer.length))) > -1;
                  remaining -= inBuffer)
         {
            md.update(buffer, 0, inBuffer);
         }
      }
      return byteArrayToString(md.digest());
   }

   private static final char[] nibble = {
      '0', '1', '2', '3',
      '4', '5', '6', '7',
      '8', '9', 'a', 'b',
      'c', 'd', 'e', 'f'
   };

   private static final String byteArrayToString(byte[] data)
   {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < data.length; i++)
      {
         int b = data[i];
         // The mask undoes sign extension of the byte, so 0xAB, which is -85 as an int, still
         // yields "ab". Each byte gives two lowercase hex digits, so MD5 gives 32 characters and
         // SHA-256 gives 64.
         sb.append(nibble[b >> 4 & 0xF])
           .append(nibble[b & 0xF]);
      }
      return sb.toString();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for (String s : classpath)
      {
         sb.append("\tClasspath: "+s+"\n");
      }
      for (Map.Entry<String, FileReference> entry : content.entrySet())
      {
         sb.append("\tStore: ").append(entry.getValue().file).append("\n")
           .append("\t   as: ").append(entry.getKey()).append("\n");
      }
      return sb.toString();
   }

   private static final List<String> DEFAULT_EXTENSIONS = new ArrayList<String>()
   {
      // Needed because the double-brace initializer makes an anonymous subclass of the
      // serializable ArrayList.
      private static final long serialVersionUID = 6125253628595838640L;
      {
         add(".class");
         add(".png");
         add(".jpeg");
         add(".jpg");
         add(".gif");
         add(".tiff");
         add(".bmp");
         add(".dat");
         add(".data");
         add(".bin");
         add(".html");
         add(".java");
         add(".text");
         add(".txt");
         add(".tex");
         add(".dvi");
         add(".ps");
         add(".doc");
         add(".docx");
         add(".pdf");
         add(".odt");
         // The empty extension matches names with no dot and places them after every other listed
         // type.
         add("");
      }
   };

   class FilenameComparator implements Comparator<String>
   {
      private final List<String> extensions;

      FilenameComparator(List<String> extensions)
      {
         this.extensions = (extensions == null)? new ArrayList<String>() : extensions;
      }

      @Override
      public int compare(String name1, String name2)
      {
         int lastDot1 = name1.lastIndexOf(".");
         int lastDot2 = name2.lastIndexOf(".");
         // Lowercased so that ".PNG" finds ".png". A name without a dot has extension "", which is
         // last in the default list.
         String ext1 = ((lastDot1 < 0)? "" : name1.substring(lastDot1)).toLowerCase();
         String ext2 = ((lastDot2 < 0)? "" : name2.substring(lastDot2)).toLowerCase();

         if (!ext1.equals(ext2))
         {// Files with different extensions
            int index1 = extensions.indexOf(ext1);
            int index2 = extensions.indexOf(ext2);
            if (index1 != index2) {
               // Use the order given in the list; an unlisted extension (-1) ranks after every listed
               // one, which keeps the order transitive
               return ((index1 < 0)? extensions.size() : index1) - ((index2 < 0)? extensions.size() : index2);
            }
         }
         // Otherwise, simply do a name comparison
         return name1.compareTo(name2);
      }
   }

   private class FileReference
   {
      private final File file;
      private final String signature1;
      private String signature2;

      FileReference(File file, String signature1, String signature2)
      {
         this.file = file;
         this.signature1 = signature1;
         this.signature2 = signature2;
      }

      String signature1()
      {
         return signature1;
      }

      String signature2()
              throws NoSuchAlgorithmException, IOException
      {
         // Cached on first request, so a stored file's full digest is computed at most once across
         // all add calls.
         if (signature2 == null) {
            signature2 = Manifest.getMD2(file);
         }
         return signature2;
      }
   }

}
