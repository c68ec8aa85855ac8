package aten.users;

import aten.CC2000Agent.AgentClient;
import aten.ByteUtil;
import aten.component.MessageOSD;
import aten.utils.ByteKey;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UserPacket manager
 * all the UserPacket data will be saved in struct - users
 */
public class UserManager {

    /**
     * Maps ByteKey (keyHigh followed by keyLow) to UserPacket, one entry per key. Concurrent, so
     * a broadcast can walk it while the network thread adds or removes users.
     */
    private Map users     = new ConcurrentHashMap();
    private static UserManager instance = null;  // singleton

    /// messagewindow for show user list
    private MessageOSD display = null;

    public static boolean enabled = false;

    public static final int PROTOCOL_VERSION = 0x0400;
    public static final int PROTOCOL_ID = 6;
    public static final int MAX_DATA_LENGTH = 7;

    /**
     * Command codes passed to AgentClient.sendGeneralCmd. sendMessageTo sends CMD_CHAT_MESSAGE and
     * sendStatus sends CMD_CHAT_STATUS.
     */
    public static final int CMD_LOGIN   = 0x0380 + 0;
    public static final int CMD_LOGOUT  = 0;
    public static final int CMD_UPDATE  = 1;
    public static final int CMD_MESSAGE = 2;
    public static final int CMD_STATUS  = 3;
    public static final int CMD_CHAT_STATUS = 4;
    public static final int CMD_CHAT_MESSAGE = 5;

    
    private UserManager() { }

    /**
     * get instance of UserManager
     * @return instance of UserManager
     */
    public static UserManager getInstance() {
        
        if (instance == null)
        {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * add user to user table
     * @param user UserPacket need to be added
     */
    public int addUser(UserPacket user) {

        ByteKey key = user.toKey();
        // A key already in the table is left unchanged, the new packet is dropped and -1 is
        // returned.
        if (users.get(key) != null) {
            return -1;
        }
        // Without a display nothing is stored, yet 0 is still returned.
        if (display != null)
        {
            users.put(key, user);

            // Both ids need at least two bytes for the self check below.
            byte[] clientId = AgentClient.getInstance().getClientIdBytes();
            byte[] code = AgentClient.getInstance().getCodeBytes();
            byte[] keyHigh = user.getKeyHigh();
            byte[] keyLow  = user.getKeyLow();

            // add user to window list
            display.addItemLater(user);

            // judge whether user is self or not
            if ((code[0] == keyLow[0] && code[1] == keyLow[1]) && 
                (clientId[0] == keyHigh[0] && clientId[1] == keyHigh[1])) 
                {
                // Self means this client's code matches keyLow and its client id matches keyHigh,
                // first two bytes each.
                user.setSelf(true);
                display.setCurrentUser(user);
            }
        }
        return 0;
    }

    /**
     * process login packet it will do
     *     1 add user to user list
     *     2 add user to window list
     * @param data  packet receive buffer
     * @param pos   start position of data field
     * @param length packet length
     * @return always 0
     */
    public synchronized int handleLogin(byte[] data, int[] pos, int length) {

        UserPacket packet = new UserPacket();
        packet.readAlert(data, pos);
        // The result of addUser is ignored, so a repeated login for a known key changes nothing.
        addUser(packet);
        return 0;
    }

    /**
     * process user update packet
     * read in and add to display
     * @param data  packet receive buffer
     * @param pos   start position of data field
     * @param length packet length
     * @return always 0
     */
    public synchronized int handleUpdate(byte[] data, int[] pos, int length) {

        UserPacket packet = new UserPacket();
        packet.readUpdate(data, pos);
        // An update for a key already stored does not replace the stored packet.
        addUser(packet);
        return 0;
    }

    /**
     * process user remove packet
     * delete user from display and user table
     * @param data  packet receive buffer
     * @param pos   start position of data field
     * @param length packet length
     * @return 0, success, -1 if the user is unknown
     */
    public synchronized int handleRemove(byte[] data, int[] pos, int length) {

        // read user packet info from data
        byte[] keyH = new byte[2];
        byte[] keyL = new byte[2];
        byte[] address = new byte[8];

        ByteUtil.readBytes(data, pos, keyH);
        ByteUtil.readBytes(data, pos, keyL);
        // The address is not used for the lookup. Reading it only moves pos past the field.
        ByteUtil.readBytes(data, pos, address);

        // find this user in userlist
        ByteKey key = new ByteKey(ByteUtil.concat(keyH, keyL));
        // Same four-byte key as UserPacket.toKey.
        Object user = users.get(key);
        if (user == null) {
            return -1;
        }
        // remove from display list
        if (display != null) {
            display.removeItemLater(user);
        }

        // remove user from user list as well
        users.remove(key);

        return 0;
    }

    /**
     * set the reference of display window to local manager
     * @param display reference of message window
     */
    public void setDisplay(MessageOSD display) {

        this.display = display;
    }

    /**
     * send message to the given user, or to every other free,
     * non-group user when no single user packet is given
     * @param user      user instance to send message to
     * @param message   message string itself
     */
    public void sendMessage(User user, String message) {

        // A single UserPacket target gets the message unless it is this client. Any other
        // argument, including null, broadcasts.
        if (user != null && user instanceof UserPacket) {

            if (!user.isSelf()) {
                sendMessageTo(user, message);
            }
            return;
        }

        for (Iterator iter = users.entrySet().iterator(); iter.hasNext();) {

            Map.Entry entry = (Map.Entry) iter.next();
            User item = (User) entry.getValue(); // will return Object
            // A broadcast skips this client, group entries and busy users.
            if (!item.isSelf() && !item.isGroupUser() && !item.isBusy()) {
                sendMessageTo(item, message);
            }
        }
    }

    /**
     * Method:   sendMessageTo
     * Purpose:  send message to specified user 
     * @param user      receiver of the message
     * @param message   the message content
     */
    private void sendMessageTo(User user, String message) {

        if (user == null) {
            return;
        }

        if (!(user instanceof UserPacket)) {
            return;
        }
        
        // Body is a 2-byte length prefix, 4 reserved bytes and the message bytes. For example,
        // "hi" gives remain 8 and a 28-byte buffer.
        int remain = (message == null) ? 0 : message.getBytes().length + 2 + 4;
        byte[] msg = new byte[20 + remain];
        // The sender address comes from the display's current user, which must be a UserPacket.
        byte[] from = ((UserPacket)display.getCurrentUser()).getAddress();
        byte[] high = ((UserPacket)user).getKeyHigh();
        byte[] low  = ((UserPacket)user).getKeyLow();
        byte[] dest = ((UserPacket)user).getAddress();

        // copy to send buffer
        System.arraycopy(from, 0, msg, 0, 8);
        System.arraycopy(high, 0, msg, 8, 2);
        System.arraycopy(low,  0, msg, 10, 2);
        System.arraycopy(dest, 0, msg, 12, 8);

        // message content
        int[] pos = {20};
        // The "aaaa" prefix reserves the four bytes after the 2-byte length, at offsets 22-25.
        ByteUtil.writeLongString(msg, pos, "aaaa" + message);

        // overwrite the "aaaa" placeholder bytes
        msg[22] = 0x00;
        msg[23] = 0x00;
        msg[24] = 0x00;
        msg[25] = 0x01;

        AgentClient.getInstance().sendGeneralCmd(CMD_CHAT_MESSAGE, msg);
    }

    /**
     * handle received message packet
     * @param data  packet receive buffer
     * @param pos   start position of data field
     * @param length packet length
     */
    public void handleMessage(byte[] data, int[] pos, int length) {

        byte[] keyH   = new byte[2];
        byte[] keyL   = new byte[2];
        byte[] srcAdd = new byte[8];
        byte[] dstAdd = new byte[8];
        byte[] rand   = new byte[2];
        byte[] flag   = new byte[2];

        // Field order is keyH, keyL, source address, 2-byte rand, 2-byte flag, destination
        // address: 24 bytes before the string.
        ByteUtil.readBytes(data, pos, keyH);
        ByteUtil.readBytes(data, pos, keyL);
        ByteUtil.readBytes(data, pos, srcAdd);
        ByteUtil.readBytes(data, pos, rand);
        ByteUtil.readBytes(data, pos, flag);
        ByteUtil.readBytes(data, pos, dstAdd);

        // replace the first four bytes of the string content with placeholders
        data[pos[0]+2] = 'a';
        data[pos[0]+3] = 'a';
        data[pos[0]+4] = 'a';
        data[pos[0]+5] = 'a';
        String content = ByteUtil.readLongString(data, pos);
        content = content.substring(4);

        // send message to display
        User user = null;
        // Messages are dropped, not queued, while the current user is busy.
        if (!display.getCurrentUser().isBusy()) {

            // An unknown sender gives null, which is passed to appendMessage as is.
            user = (User)users.get(new ByteKey(ByteUtil.concat(keyH, keyL)));

            display.appendMessage(user, content, 1);
        }
    }

    /**
     * send status request packet with the given request type
     * @param requestType type of the request
     */
    public void sendStatus(byte requestType) {

        // Payload: own 8-byte address at 0-7, request type at 8.
        byte[] buffer = new byte[9];
        buffer[8] = requestType;

        UserPacket self = (UserPacket)display.getCurrentUser();
        System.arraycopy(self.getAddress(), 0, buffer, 0, 8);

        AgentClient.getInstance().sendGeneralCmd(CMD_CHAT_STATUS, buffer);
    }

    /**
     * handle received status packet, read and set user state according to answer
     *   1. read in packet
     *   2. set user state and refresh display
     * @param data  packet receive buffer
     * @param pos   start position of data field
     */
    public void handleStatusChange(byte[] data, int[] pos, int length) {

        byte[] high   = new byte[2];
        byte[] low    = new byte[2];
        byte[] srcAdd = new byte[8];
        byte[] status = new byte[1];
        
        ByteUtil.readBytes(data, pos, high);
        ByteUtil.readBytes(data, pos, low);
        ByteUtil.readBytes(data, pos, srcAdd);
        ByteUtil.readBytes(data, pos, status);

        // A status for a key not in the table is ignored.
        User user = (User)users.get(new ByteKey(ByteUtil.concat(high, low)));
        if (user == null) {
            return;
        }
        // Same bit rule as in login packets: bit 0 clear marks busy.
        user.setBusy((status[0] & 1) == 0);
        display.refreshUser(null);
    }
}
