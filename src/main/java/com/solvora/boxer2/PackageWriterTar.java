package com.solvora.boxer2;

import com.solvora.archive.TapeArchive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@code PackageWriter} targeted towards creating a {@code TapeArchive} __.tar__ file.
 */
public class PackageWriterTar implements PackageWriter
{
   final TapeArchive.Writer tar;

   /**
    * Constructs a {@code PackageWriterTar} instance with the given target.
    *
    * @param filename to be created as a tar.
    *
    * @throws FileNotFoundException if that file cannot be used.
    */
   public PackageWriterTar(File filename) throws FileNotFoundException
   {
      tar = new TapeArchive.Writer(filename);
   }

   @Override
   public void close() throws IOException
   {
      tar.close();
   }

   @Override
   public void add(File file, String nameInPackage)
           throws IOException
   {
      try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
      {
         // Only the stream opened here is closed here. The entry time is the file's last-modified
         // time in milliseconds.
         add(in, nameInPackage, file.lastModified());
      }
   }

   @Override
   public void add(InputStream input, String nameInPackage, long fileTime)
           throws IOException
   {
      // Backslashes become '/' so that Windows-style names use the archive's separator.
      TapeArchive.Entry entry = tar.addEntry(nameInPackage.replace('\\','/'));
      entry.setMTime(fileTime);
      int inBuffer;
      // Copies until end of stream and leaves the input open, so the caller closes it. Because
      // BUFFER is shared, one writer is not fit for concurrent add calls.
      while ((inBuffer = input.read(BUFFER)) > -1) {
         tar.write(BUFFER, 0, inBuffer);
      }
   }

   final byte[] BUFFER = new byte[4096];
}
