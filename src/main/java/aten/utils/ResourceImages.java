/*
 * Loads images by name from the classpath folder /resources/images/ through the default AWT
 * toolkit. loadImageIcon wraps the same image in an ImageIcon.
 */
package aten.utils;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;

public class ResourceImages {

  public static Image loadImage(String imgName) {
    return Toolkit.getDefaultToolkit().getImage(ResourceImages.class.getResource("/resources/images/"
        + imgName));
  }

  public static ImageIcon loadImageIcon(String file) {
    return new ImageIcon(loadImage(file));
  }

}
