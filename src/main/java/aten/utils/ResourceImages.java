package aten.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

public class ResourceImages {

  /**
   * Names are relative to /resources/images on the class path. Toolkit loads images
   * asynchronously, so width and height may read -1 until loading finishes.
   */
  public static Image loadImage(String imgName) {
    URL imgUrl = ResourceImages.class.getResource("/resources/images/"
        + imgName);
    return Toolkit.getDefaultToolkit().getImage(imgUrl);
  }

  public static ImageIcon loadImageIcon(String file) {
    Image img = loadImage(file);
    return new ImageIcon(img);
  }

}
