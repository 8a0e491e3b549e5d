package com.solvora.swing;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icons and images from the classpath, such as "/img/folder.png".
 */
public class Images
{
   /**
    * @return the icon, or null when there is no such resource
    */
   public static ImageIcon getIcon(String resource)
   {
      URL url = Images.class.getResource(resource);
      return url == null ? null : new ImageIcon(url);
   }

   /**
    * @return the image, or null when there is no such resource
    */
   public static Image getImage(String resource)
   {
      ImageIcon icon = getIcon(resource);
      return icon == null ? null : icon.getImage();
   }

   private Images()
   {
   }
}
