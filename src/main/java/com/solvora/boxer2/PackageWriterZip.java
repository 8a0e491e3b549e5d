package com.solvora.boxer2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A {@code PackageWriter} targeted towards creating a {@code ZipOutputStream} __.zip__ file.
 */
public class PackageWriterZip implements PackageWriter
{
   private final ZipOutputStream zip;

   /**
    * Constructs a {@code PackageWriterZip} instance with the given target.
    *
    * @param filename to be created as a zip.
    *
    * @throws IOException if that file cannot be used.
    */
   public PackageWriterZip(File filename) throws IOException
   {
      zip = new ZipOutputStream(new CheckedOutputStream(new FileOutputStream(filename), new Adler32()));
      zip.setMethod(java.util.zip.ZipOutputStream.DEFLATED);
      zip.setLevel(Deflater.BEST_COMPRESSION);
   }

   @Override
   public void close() throws IOException
   {
      // finish writes the archive's trailing directory before the underlying file is closed.
      zip.finish();
      zip.close();
   }

   @Override
   public void add(File file, String nameInPackage)
           throws IOException
   {
      try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
         add(in, nameInPackage, file.lastModified());
      }
   }

   @Override
   public void add(InputStream input, String nameInPackage, long fileTime)
           throws IOException
   {
      // Backslashes become '/', the separator ZIP entry names use.
      ZipEntry entry = new ZipEntry(nameInPackage.replace('\\', '/'));
      // With DEFLATED, size and CRC need not be set beforehand; the stream fills them in when the
      // entry is closed.
      entry.setMethod(ZipEntry.DEFLATED);
      entry.setTime(fileTime);
      // Each entry must be opened before its bytes are written and closed before the next
      // putNextEntry.
      zip.putNextEntry(entry);
      Util.copy(input, zip, BUFFER);
      zip.flush();
      zip.closeEntry();
   }

   /**
    * Shared by every add call on this writer, so one instance is not for concurrent use.
    */
   private final byte[] BUFFER = new byte[4096];
}
