/*
 * JPanel that acts as an image button. It paints a 16 by 16 copy of its current icon, made
 * translucent by dimLevel and turned gray while inactive. Two states can each hold a normal image,
 * a rollover image and a tooltip, and setState switches between them. The shown image is rebuilt
 * when the icon, state or active flag changes, and paint builds it later if the icon had not
 * loaded yet. fireClick sends an ActionEvent to each listener, in the order they were added.
 */
package aten.component;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.util.Vector;

import javax.swing.JPanel;

public class StdButton extends JPanel {

    private Image icon = null;
    private Image rolloverImage = null;
    boolean armed = false;
    Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    Cursor defaultCursor = null;
    private int buttonId = -1;
    /**
     * Index 0 is the default state and index 1 the alternate; setState reduces its input modulo
     * this count.
     */
    private static final int STATE_COUNT = 2;
    private int state = 0;
    private Image[] normalIcons = new Image[STATE_COUNT];
    private Image[] rolloverIcons = new Image[STATE_COUNT];
    String[] tooltips = new String[STATE_COUNT];
    Vector listeners = new Vector();
    private String actionCommand = "cmd";
    private float dimLevel = 0.5f;
    /**
     * Stays false until createDimmedImage finds a loaded icon with a width above 0; paint retries
     * while it is false.
     */
    private boolean imageReady = false;
    private Image displayImage = null;
    /**
     * Cached gray copy of icon. It is cleared whenever icon changes so that it gets rebuilt.
     */
    private Image grayImage = null;
    /**
     * Starts false, so a new button draws gray and ignores clicks until setActive(true).
     */
    boolean active = false;

    public StdButton() {
        initListeners();
    }

    public StdButton(int buttonId) {
        this.buttonId = buttonId;
        initListeners();
    }

    public StdButton(LayoutManager manager) {
        super(manager);
        initListeners();
    }

    /**
     * Keeps the cursor in use at construction as defaultCursor.
     */
    private void initListeners() {
        //Capture the MouseEvent

        defaultCursor = getCursor();
        addMouseListener(new ButtonMouseListener(this));
    }

    /**
     * Only fields change here: the displayed image and the Swing tooltip are not refreshed.
     */
    public void setCommand(String tooltip, String command, Image image) {
        this.icon = image;
        tooltips[0] = tooltip;
        actionCommand = command;
    }

    public String getLabel() {
        return tooltips[0];
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public Image getImage() {
        return icon;
    }

    /**
     * Clears the alternate slot, so setState does nothing until setAltImages is called again.
     */
    public void setNormalImage(Image image) {
        icon = image;
        normalIcons[0] = image;
        normalIcons[1] = null;
    }

    public void setLabel(String label) {
        tooltips[0] = label;
    }

    /**
     * The gray cache is cleared before the rebuild so that, while inactive, the new image is shown
     * rather than the old gray copy.
     */
    public void updateImage(String label, Image image) {
        icon = image;
        grayImage = null;
        if (label != null) {
            tooltips[0] = label;
        }
        setDimLevel(dimLevel);
        repaint();
    }

    public int getButtonId() {
        return buttonId;
    }

    public void setRolloverImage(Image image) {
        this.rolloverImage = image;
        rolloverIcons[0] = image;
        rolloverIcons[1] = null;
    }

    public void setAltImages(Image altNormal, Image altRollover) {
        normalIcons[1] = altNormal;
        rolloverIcons[1] = altRollover;
    }

    @Override
    public void setToolTipText(String text) {
        tooltips[0] = text;
        super.setToolTipText(text);
    }

    public void setAltTooltip(String text) {
        tooltips[1] = text;
    }

    /**
     * On the first paint the display image is built if it was not ready. Until the icon loads, the
     * icon itself is drawn at its own size.
     */
    @Override
    public void paint(Graphics g) {
        if (imageReady == false) {
            setDimLevel(dimLevel);
        }
        g.drawImage(displayImage, 0, 0, this);
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(
                listener);
    }

    /**
     * Switches only when both alternate images are set. s must be non-negative: 3 selects index 1,
     * but -1 % 2 is -1. The index becomes the state, so getState and the click ids follow it, and
     * the shown image is rebuilt from the new icon.
     */
    public void setState(int s) {
        if (normalIcons[1] != null && rolloverIcons[1] != null) {
            int index = s % STATE_COUNT;
            state = index;
            icon = normalIcons[index];
            rolloverImage = rolloverIcons[index];
            super.setToolTipText(tooltips[index]);
            grayImage = null;
            setDimLevel(dimLevel);
            repaint();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Clicks are dropped while inactive. The event id carries buttonId in the low bits and
     * state shifted left by 16, so id 5 with state 1 gives 0x10005. With the default id of
     * -1 the result is -1 whatever the state.
     */
    void fireClick(MouseEvent e) {
        if (!active) {
            return;
        }
        int n = listeners.size();
        int buttonCode = buttonId | (state << 16);
        ActionEvent ev = new ActionEvent(this, buttonCode, actionCommand);
        for (int i = 0; i < n; i++) {
            ActionListener listener = (ActionListener) listeners.elementAt(i);
            listener.actionPerformed(ev);
        }
    }

    /**
     * Rebuilds the image only on a real change, switching between the gray and colour versions.
     */
    public void setActive(boolean b) {
        if (active != b) {
            active = b;
            setDimLevel(dimLevel);
        }
    }

    /**
     * imageReady is reset first, and createDimmedImage sets it again only if the icon has a width,
     * so paint keeps retrying while the image loads.
     */
    public void setDimLevel(float level) {
        imageReady = false;
        displayImage = createDimmedImage(icon, level);
        dimLevel = level;
    }

    public Image createDimmedImage(Image im, float level) {
        // getWidth(null) returns -1 while the image is still loading.
        if (im.getWidth(null) > 0) {
            imageReady = true;
            if (!active) {
                if (grayImage == null) {
                    ColorSpace cs = ColorSpace.getInstance(
                            ColorSpace.CS_GRAY);
                    ColorConvertOp op = new ColorConvertOp(
                            cs, null);
                    // The icon is copied into an ARGB buffer first because ColorConvertOp filters
                    // a BufferedImage.
                    BufferedImage argbCopy = new BufferedImage(
                            im.getWidth(null),
                            im.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                    Graphics g2 = argbCopy.getGraphics();
                    g2.drawImage(im, 0, 0, null);
                    g2.dispose();
                    im = op.filter(argbCopy, null);
                    grayImage = im;
                } else {
                    im = grayImage;
                }
            }
            // The output is always 16 by 16, so larger icons are cropped at the right and bottom,
            // and smaller ones leave transparent space.
            BufferedImage bim = new BufferedImage(
                    16, 16, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = bim.createGraphics();
            // SRC_OVER with alpha set to level: the default 0.5 draws the icon at half opacity,
            // and 1.0 draws it opaque.
            g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, level));
            g.drawImage(im, 0, 0, null);
            g.dispose();
            return bim;
        } else {
            return im;
        }
    }

    public static void main(String[] args) {
    }
}
