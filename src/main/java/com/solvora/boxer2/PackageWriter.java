package com.solvora.boxer2;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A consumer capable of writing files to some archive-type form.
 */
public interface PackageWriter extends Closeable
{
   /**
    * Adds a file to the archive-type form.
    * 
    * @param file A {@code File} resource to be added.
    * @param nameInPackage The filename to be represented in the archive.
    * @throws IOException if there was a resource-access problem.
    */
   void add(File file, String nameInPackage)
           throws IOException;

   /**
    * Adds some kind of byte content to the archive-type form.
    * 
    * @param input A source of the content.
    * @param nameInPackage The filename to be represented in the archive.
    * @param fileTime The date-time to record for this resource.
    * @throws IOException if there was a resource-access problem.
    */
   void add(InputStream input, String nameInPackage, long fileTime)
           throws IOException;
}
