package aten.utils;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * An image-based button. Supports mouse hover and selection.
 */

public class ImageButton extends JPanel {
  private Image normalImage = null, hoverImage = null;
  boolean hovered = false;
  private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
  private Cursor defaultCursor = null;
  /**
   * Sets bit 16, which overlaps state bit 0, so default buttons always report that state bit as
   * set.
   */
  private int actionFlags = ButtonConstants.BUTTON_FLAG;

  private static final int STATE_COUNT = 2;
  private int state = 0;
  private Image normalImages[] = new Image[STATE_COUNT];
  private Image hoverImages[] = new Image[STATE_COUNT];
  private String tooltipTexts[] = new String[STATE_COUNT];

  private Vector listeners = new Vector();

  public ImageButton() {
    init();
  }

  public ImageButton(int flags) {
    actionFlags = flags;
    init();
  }

  public ImageButton(LayoutManager lm) {
    super(lm);
    init();
  }

  private void init() {
    defaultCursor = getCursor();
    addMouseListener(new ImageButtonMouseListener(this));
  }

  /**
   * Set the base (non-hover) image.
   */
  public void setNormalImage(Image image) {
    // Clears the second state. Call setStateImages after this and setHoverImage, or the button
    // loses its second state.
    normalImage = image;
    normalImages[0] = image;
    normalImages[1] = null;
  }

  /**
   * Set the hover-state image.
   */
  public void setHoverImage(Image image) {
    hoverImage = image;
    hoverImages[0] = image;
    hoverImages[1] = null;
  }

  /**
   * Set the normal and hover images used in the second state. Clicking the
   * button then toggles between the two states.
   */
  public void setStateImages(Image normal, Image hover) {
    normalImages[1] = normal;
    hoverImages[1] = hover;
  }

  /**
   * Set the tooltip text used in the first state.
   */
  public void setToolTipText(String toolTipText) {
    tooltipTexts[0] = toolTipText;
    super.setToolTipText(toolTipText);
  }

  /**
   * Set the tooltip text used in the second state.
   */
  public void setAltTooltip(String toolTipText) {
    tooltipTexts[1] = toolTipText;
  }

  /**
   * The paint method. The component gets all of its appearance from the
   * base and hover images. The hover image is drawn when appropriate.
   */
  public void paint(Graphics g) {
    if (hovered) {
      g.drawImage(hoverImage, 0, 0, this);
    } else {
      g.drawImage(normalImage, 0, 0, this);
    }
  }

  public void addListener(ButtonActionListener bal) {
    listeners.add(bal);
  }

  /**
   * Ignored unless both second-state images exist. The index is taken modulo 2 and becomes the
   * state, so getState and the next click follow the images shown.
   */
  public void setState(int forcedState) {
    if (normalImages == null || normalImages[1] == null || hoverImages[1] == null) {
      return;
    }
    int imgIndex = forcedState % STATE_COUNT;
    state = imgIndex;
    normalImage = normalImages[imgIndex];
    hoverImage = hoverImages[imgIndex];
    super.setToolTipText(tooltipTexts[imgIndex]);
  }

  public int getState() {
    return state;
  }

  /**
   * The state flips before listeners run, so they see the new state. Example: ID 0 in state 0,
   * click, flags = 0x10000.
   */
  void fireClick(MouseEvent me) {
    if (normalImages[1] != null && hoverImages[1] != null) {
      state++;
      state %= STATE_COUNT;
      normalImage = normalImages[state];
      hoverImage = hoverImages[state];
      super.setToolTipText(tooltipTexts[state]);
    }

    int nListeners = listeners.size();
    // IDs must fit in 16 bits or they overlap the state bits.
    int flags = actionFlags | (state << 16);
    for (int i = 0; i < nListeners; i++) {
      ((ButtonActionListener) listeners.elementAt(i)).onButtonAction(me, flags);
    }
  }

  public static void main(String[] args) {
    new ImageButton(2);
    Image img = ResourceImages.loadImage("vb_exit.gif");
    img.getHeight(null);
    img.getWidth(null);
    System.out.println("-1");

  }

}
