package aten.users;

import aten.CC2000Agent.CC2000Agent;

/**
 * User class, store information for remote user
 */
public class User {

    protected String name;
    protected String ip;
    protected int port;
    /**
     * Low byte is the state (bits 0-6 value, bit 7 FLAG_BUSY). The high byte holds FLAG_GROUP and
     * FLAG_SELF.
     */
    protected int flags;
    /**
     * Kept apart from flags. Only isBusyStatus reads it.
     */
    protected int statusFlags = 0;

    public static final int STATE_OFFLINE   = 0;
    public static final int STATE_AVAILABLE = 1;
    public static final int STATE_AWAY      = 2;
    public static final int STATE_DND       = 3;
    public static final int STATE_IN_CALL   = 4;
    public static final int STATE_IDLE      = 5;

    public static final int FLAG_BUSY  = 0x0080;
    public static final int STATE_MASK = 0x007f;

    public static final int FLAG_GROUP  = 0x8000;
    public static final int FLAG_SELF   = 0x4000;

    public static final int TYPE_USER = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_BROADCAST = 2;

    public static final int FLAG_BUSY_STATUS = 0x0080;

    /**
     * create new instance of user object from init parameters
     */
    public static User create(String name, String ip, int port, int flags) {
        User user = new User();
        user.name = name;
        user.ip = ip;
        user.port = port;
        user.flags = flags;
        return user;
    }

    /**
     * create new instance of user object from buffer (offset is in off)
     */
    public static User fromBytes(byte[] data, int off) {
        User user = new User();

        user.name = "";
        // The name must end with a NUL within the first 17 bytes. Without one it stays "".
        for (int i = 0; i < 17; i++) {

            if (data[off + i] == '\0') {
                user.name = new String(data, off, i);
                break;
            }
        }
        // Record layout: name at off, 4-byte ip at off+20, port byte at off+24, state byte at
        // off+28, so at least 29 bytes from off.
        user.ip = bytesToIp(data, off + 20, 4);
        user.port = data[off + 24] & 0xff;
        user.setState(data[off + 28]);
        return user;
    }

    /**
     * create place holder user with long name and ip
     */
    public static User createPlaceholder() {
        User item = new User();
        item.name = "ABCDEFGHJKMLMIKKK";
        // The longest dotted-quad form, 15 characters.
        item.ip   = "255.255.255.255";
        return item;
    }

    /**
     * create default all user user
     * @return default all user
     */
    public static User createAllUsers() {
        User allUsers = new User();
        allUsers.setName("All Users");
        allUsers.setIp("0.0.0.0");
        allUsers.setPort(0);
        allUsers.setGroupUser(true);
        return allUsers;
    }

    /**
     * set name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * retrieve name of user
     */
    public String getName() {
        return name;
    }

    /**
     * set ip
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * retrieve ip of user
     */
    public String getIp() {
        return ip;
    }

    /**
     * set port 
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * retrieve port of user
     */
    public int getPort() {
        return port;
    }

    /**
     * set flag group
     * @param group true if group
     */
    public void setGroupUser(boolean group) {

        if (group)  flags |= FLAG_GROUP;
        else        flags &= ~FLAG_GROUP;
    }

    /**
     * set flag user id
     * @param self true if self
     */
    public void setSelf(boolean self) {

        if (self)   flags |= FLAG_SELF;
        else        flags &= ~FLAG_SELF;
    }

    /**
     * retrieve flag user id
     * @return true if self
     */
    public boolean isSelfFlag() {
        if ((FLAG_SELF & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * set status flags
     * @param flags flags of status
     */
    public void setStatusFlags(int flags) {
        this.statusFlags = flags;
    }

    /**
     * retrieve status flags
     * @return status flags
     */
    public int getStatusFlags() {
        return statusFlags;
    }

    /**
     * retrieve busy status
     * @return busy status
     */
    public boolean isBusyStatus() {
        if ((statusFlags & FLAG_BUSY_STATUS) != 0) {
            return true;
        }
        return false;
    }

    /**
     * return length of name
     * @return length of name
     */
    public static int getNameLength() {
        return 32;
    }

    /**
     * name used for display
     */
    public String getDisplayName() {

        if (!isGroupUser()) {
            return toString();
        }
        return "System broadcast";
    }

    /**
     * translate User object to string
     */
    public String toString() {
        if (ip.equals("0.0.0.0")) {
            return name;
        }
        return (name + "@" + ip);
    }

    /**
     * return display label for display
     */
    public String getLabel() {
        String label = toString();
        if (isSelf()) {
            label = label + "(Self)";
        }
        if (isBusy()) {
            label = label + "(Busy)";
        }
        if (isGroupUser()) {
            label = "Group user";
        }
        return label;
    }

    /**
     * set user state
     */
    public void setState(int state) {
        // Group users keep their state. Otherwise the whole low byte, busy bit included, is
        // replaced and the high byte kept: flags 0x4081 with setState(2) gives 0x4002.
        if (!isGroupUser()) {
            flags = (flags & 0xff00) | (state & 0xff);
        }
    }
    
    /**
     * retrieve user state
     */
    public int getState() {
        return flags & 0xff;
    }

    /**
     * return base state flags, without busy bits
     */
    protected int getBaseState() {
        // Masks off bit 7 so busy does not affect state checks: 0x82 reads as STATE_AWAY.
        return getState() & STATE_MASK;
    }
    
    /**
     * set busy state
     * @param busy busy state
     */
    public void setBusy(boolean busy) {
        // Only bit 7 changes. The state value in bits 0-6 is kept.
        if (busy) {
            flags |= FLAG_BUSY;
        } else {
            flags &= ~FLAG_BUSY;
        }
    }

    /**
     * retrieve user self state
     */
    public boolean isSelf() {
        return isSelfFlag();
    }

    /**
     * retrieve if user is busy
     */
    public boolean isBusy() {
        // FLAG_BUSY is bit 7 of the state byte, the bit setBusy writes.
        if ((getState() & FLAG_BUSY) != 0) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is idle
     */
    public boolean isIdle() {
        if (getBaseState() == STATE_IDLE) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is free
     */
    public boolean isAvailable() {
        if (getBaseState() == STATE_AVAILABLE) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is dnd
     */
    public boolean isDnd() {
        if (getBaseState() == STATE_DND) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is away
     */
    public boolean isAway() {
        if (getBaseState() == STATE_AWAY) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if active
     */
    public boolean isActive() {
        // Away or available, whatever the busy bit.
        return (isAway() || isAvailable());
    }

    /**
     * retrieve if user is in call
     */
    public boolean isInCall() {
        if (getBaseState() == STATE_IN_CALL) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is group
     */
    public boolean isGroupUser() {
        if ((flags & FLAG_GROUP) != 0) {
            return true;
        }
        return false;
    }

    /**
     * retrieve if user is offline
     */
    public boolean isOffline() {
        if (getBaseState() == STATE_OFFLINE) {
            return true;
        }
        return false;
    }
    
    /**
     * translate bytes to string
     */
    public static String bytesToIp(byte[] data, int off, int len) {

        // translate bytes to ip
        String result = "";
        try {
            for (int i = 0; i < len; i++) {
                // & 0xFF maps signed bytes to 0-255, so -64 prints as 192.
                result += Integer.toString(data[i+off] & 0xFF, 10) + ".";
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // On an out-of-range index the octets read so far are still returned.
            CC2000Agent.logObject(ex);
        }
        return result.substring(0, result.length() - 1);
    }
}
