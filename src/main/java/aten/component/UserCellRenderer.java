/*
 * Renders each User of a list with one reused JLabel. The text is the user's toString and the
 * tooltip is its label. The icon is an off-screen strip of 16-pixel slots repainted for every
 * cell. The strip has three slots when UserManager is enabled and two otherwise. When enabled,
 * slot 0 shows a talk or wait state and the status icons move one slot right. Group users show
 * only the group icon, and the current user's text is blue.
 */
package aten.component;

import aten.users.User;
import aten.users.UserManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class UserCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * Icons load once from the classpath. A missing file leaves its field null, and drawing a null
     * icon throws NullPointerException.
     */
    static final ImageIcon shareModeIcon = loadIcon("/resources/images/sharemode.gif");
    static final ImageIcon occupiedIcon = loadIcon("/resources/images/occupied.gif");
    static final ImageIcon beenOccupiedIcon = loadIcon("/resources/images/beenoccupied.gif");
    static final ImageIcon singleOperateIcon = loadIcon("/resources/images/singleoperate.gif");
    static final ImageIcon viewOnlyIcon = loadIcon("/resources/images/viewonly.gif");
    static final ImageIcon noRightIcon = loadIcon("/resources/images/noright.gif");
    static final ImageIcon groupUserIcon = loadIcon("/resources/images/groupuser.gif");
    static final ImageIcon emptyIcon = loadIcon("/resources/images/empty.gif");
    static final ImageIcon busyIcon = loadIcon("/resources/images/busy.gif");
    static final ImageIcon topmostIcon = loadIcon("/resources/images/topmost.gif");

    static final ImageIcon listeningIcon = loadIcon("/resources/images/listening.jpg");
    static final ImageIcon muteListeningIcon = loadIcon("/resources/images/mutelistening.jpg");
    static final ImageIcon talkingIcon = loadIcon("/resources/images/talking.jpg");
    static final ImageIcon muteTalkingIcon = loadIcon("/resources/images/mutetalking.jpg");
    static final ImageIcon waitingIcon = loadIcon("/resources/images/waiting.jpg");

    static final int ICON_WIDTH = 16;
    static final int ICON_HEIGHT = 16;
    /**
     * Number of 16-pixel slots in the icon strip, set by the constructor from UserManager.enabled.
     */
    int slotCount = 3;

    //Off-screen image holding the status icons drawn in front of each cell's text:
    Image buffer = null;
    Graphics2D graphics;
    ImageIcon icon;

    UserCellRenderer() {
        if (UserManager.enabled) {
            slotCount = 3;
        } else {
            slotCount = 2;
        }
        // The strip is 48x16 pixels with three slots and 32x16 with two, and its size never
        // changes afterwards.
        buffer = new BufferedImage(ICON_WIDTH * slotCount, ICON_HEIGHT, BufferedImage.TYPE_INT_RGB);
        graphics = (Graphics2D) buffer.getGraphics();
        // This one ImageIcon wraps the shared buffer, so each call redraws the strip before
        // returning the label for that row.
        icon = new ImageIcon(buffer);
    }

    protected static ImageIcon loadIcon(String path) {
        // The leading slash makes getResource resolve the path from the classpath root.
        URL imgURL = UserCellRenderer.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            // The drawing color follows the selection, so the cleared strip matches the cell
            // background.
            graphics.setColor(list.getSelectionBackground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            graphics.setColor(list.getBackground());
        }
        // The whole strip is cleared first, because the shared buffer would otherwise keep the
        // previous cell's icons.
        graphics.fillRect(0, 0, slotCount * ICON_WIDTH, ICON_HEIGHT);

        // Every list value must be a User; any other value throws ClassCastException.
        User user = (User) value;
        setText(user.toString());

        // statusSlot is 1 when UserManager is enabled, because slot 0 holds the talk or wait
        // state, and 0 otherwise. For example, when enabled the occupied icon lands at x=16 and
        // busy at x=32; when disabled they land at x=0 and x=16.
        int statusSlot = 0;
        if (UserManager.enabled) {
            statusSlot = 1;
        }

        if (user.isGroupUser()) {
            graphics.drawImage(groupUserIcon.getImage(), 0, 0, ICON_WIDTH, ICON_HEIGHT, null);
        } else {
            ImageIcon stateIcon = null;
            if (UserManager.enabled) {
                // Only the low seven bits of the flags choose the state. The value 1 means talking
                // for the current user and listening for others, and 2 means waiting. Any other
                // value draws nothing in slot 0.
                switch (user.getStatusFlags() & 0x7F) {
                    case 1:
                        if (user.isSelf()) {
                            stateIcon = this.talkingIcon;
                        } else {
                            stateIcon = this.listeningIcon;
                        }
                        break;
                    case 2:
                        stateIcon = this.waitingIcon;
                        break;
                    default:
                        break;
                }
                if (stateIcon != null) {
                    graphics.drawImage(stateIcon.getImage(), 0, 0, ICON_WIDTH, ICON_HEIGHT, null);
                }
            }

            if (user.isBusy()) {
                graphics.drawImage(this.busyIcon.getImage(), (statusSlot + 1) * ICON_WIDTH, 0, ICON_WIDTH, ICON_HEIGHT, null);
            }

            // The available, away and idle icons share one slot, so each is drawn over the one
            // before it.
            if (user.isAvailable()) {
                graphics.drawImage(this.occupiedIcon.getImage(), statusSlot * ICON_WIDTH, 0, ICON_WIDTH, ICON_HEIGHT, null);
            }

            if (user.isAway()) {
                graphics.drawImage(this.singleOperateIcon.getImage(), statusSlot * ICON_WIDTH, 0, ICON_WIDTH, ICON_HEIGHT, null);
            }

            if (user.isIdle()) {
                graphics.drawImage(this.noRightIcon.getImage(), statusSlot * ICON_WIDTH, 0, ICON_WIDTH, ICON_HEIGHT, null);
            }
        }
        setIcon(icon);

        if (user.isSelf()) {
            // Set after the earlier setForeground, so blue replaces the selection color as well.
            setForeground(Color.blue);
        }

        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setOpaque(true);
        setToolTipText(user.getLabel());
        // The same label is returned for every row, so a caller can't hold on to it as a separate
        // component.
        return this;
    }
}
