package aten.users;

import aten.ByteUtil;
import aten.utils.ByteKey;

/**
 * Remote user as read from login or update packets. The two 2-byte key halves identify it in
 * UserManager.
 */
public class UserPacket extends User {

    /// user id
    protected byte[] keyHigh = new byte[2];
    protected byte[] keyLow  = new byte[2];
    protected byte[] address = new byte[8]; // device address

    

    public UserPacket() {
        
    }

    /**
     * fill data when reading a login packet
     */
    public int readAlert(byte[] data, int[] pos) {

        // Field order is keyHigh, keyLow, the 8-byte address, one status byte, then the ip and
        // name strings. pos moves past each field.
        ByteUtil.readBytes(data, pos, keyHigh);
        ByteUtil.readBytes(data, pos, keyLow);
        ByteUtil.readBytes(data, pos, address);

        byte[] status = new byte[1];
        ByteUtil.readBytes(data, pos, status);
        // Status bit 0 clear means busy, set means not busy.
        setBusy((status[0] & 1) == 0);

        ip   = ByteUtil.readPascalString(data, pos);
        name = ByteUtil.readPascalString(data, pos);

        return 0;
    }

    /**
     * fill data when reading a user update packet
     */
    public int readUpdate(byte[] data, int[] pos) {

        // Update packets carry ip and name before the address, unlike login packets.
        ByteUtil.readBytes(data, pos, this.keyHigh);
        ByteUtil.readBytes(data, pos, this.keyLow);
        ip   = ByteUtil.readPascalString(data, pos);
        name = ByteUtil.readPascalString(data, pos);
        ByteUtil.readBytes(data, pos, this.address);

        return 0;
    }

    /**
     * retrieve high part of the user key
     */
    public byte[] getKeyHigh() {
        // Returns the field itself, so a caller's writes change this packet.
        return keyHigh;
    }

    /**
     * retrieve low part of the user key
     */
    public byte[] getKeyLow() {
        return keyLow;
    }

    /**
     * retrieve address of device
     */
    public byte[] getAddress() {
        return address;
    }

    /**
     * pack keyHigh & keyLow to identity
     */
    public ByteKey toKey() {
        // Four bytes with keyHigh first, the same key UserManager builds in handleRemove.
        return new ByteKey(ByteUtil.concat(keyHigh, keyLow));
    }
}
