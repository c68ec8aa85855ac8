/*
 * Frames viewer messages, writes them to standard output and applies show, move and fullscreen
 * requests to viewer windows. send builds each packet from the 8-byte header, size, command and
 * type, after preprocessPacket may append UI state or clear flags, and every write goes through
 * sendWithWatchdog. The image, blank-image, int-array and notify helpers build payloads and pass
 * them to send. request sends window commands to applyVisibility, applyWindowPosition and
 * applyWindowState, which decode 4-byte big-endian coordinates where 65535,65535 marks fullscreen,
 * the same form that encode produces. Static helpers resolve the dip address and the application
 * directory, and write to a log file opened on first use.
 */
package aten.device;

import aten.ByteUtil;
import aten.DevicePort;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.Setting.SettingsHolder;
import aten.Setting.VSDataHandler;
import aten.ViewerProtocol;
import aten.ViewerSession;
import aten.ViewerState;
import aten.component.OsdToolBar;
import aten.utils.Data.ViewerIniData;
import aten.utils.KeyEventLogger;
import aten.utils.ResourceImages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.security.ProtectionDomain;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;

public class ViewerConnection implements ViewerProtocol {
    /**
     * When non-null, getAppDirectory returns this instead of looking up the code location.
     */
    public static String appDirectory = null;
    /**
     * Every packet is written to standard output through this buffer; send is synchronized, so
     * packets from different threads are written whole, one after another.
     */
    protected BufferedOutputStream bufferedOut = null;
    protected int deviceId = 0;
    /**
     * Filled by ByteUtil.initHeader from the device id; send copies these 8 bytes unchanged to the
     * start of every packet.
     */
    protected byte[] header = new byte[8];
    /**
     * Assigned only by the int constructor; the no-arg constructor leaves it as it was.
     */
    public static ViewerConnection instance = null;
    /**
     * Holds the last result of command 1 in request; applyVisibility only records the mode and
     * does not show the frame while this is 0.
     */
    private int visibleState = 0;
    /**
     * Maps a frame to its decorated size from before it was switched to undecorated fullscreen, so
     * applyWindowPosition can restore that size on the way back.
     */
    private HashMap savedSizes = new HashMap();
    private static FileOutputStream logStream = null;

    /**
     * Builds the header for device id 0 and, unlike the int constructor, does not set instance.
     */
    public ViewerConnection() {
        this.bufferedOut = new BufferedOutputStream(System.out);
        ByteUtil.initHeader(this.header, this.deviceId);
    }

    public ViewerConnection(int deviceId) {
        this.bufferedOut = new BufferedOutputStream(System.out);
        this.deviceId = deviceId;
        ByteUtil.initHeader(this.header, deviceId);
        instance = this;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    /**
     * Types 8, 9, 11, 15 and 22 get the UI state of port element 0 appended without its first 4
     * bytes: a 10-byte payload and a 30-byte UI state give 10 + 26 = 36 bytes. Type 10 clears
     * flags and refreshes status before passing the payload through unchanged. All other types,
     * including a null payload, pass straight through.
     */
    private byte[] preprocessPacket(int command, int type, byte[] payload) {
        byte[] result = null;

        switch (type) {
            case 8:
            case 9:
            case 11:
            case 15:
            case 22:
                ViewerSession conn = (ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0);
                byte[] uiState = PortMenuManager.instance.buildUiState(conn);

                result = new byte[payload.length + uiState.length - 4];
                System.arraycopy(payload, 0, result, 0, payload.length);
                System.arraycopy(uiState, 4, result, payload.length, uiState.length - 4);
                break;

            case 10:
                if (ViewerIniData.uiData != null) {
                    // -2 clears bit 0 and -3 clears bit 1, so the two lines together clear the two
                    // lowest flag bits.
                    ViewerIniData.uiData.nFlags &= -2;
                    ViewerIniData.uiData.nFlags &= -3;
                }

                PortMenuManager.instance.refreshStatus();
                result = payload;
                break;

            default:
                result = payload;
                break;
        }

        return result;
    }

    /**
     * Packet layout: header at bytes 0-7, payload size at 8, command at 12, type at 16, payload
     * from 20. A null payload gives a 20-byte packet with size 0. Returns 0 on success; write
     * failures come out as IOException.
     */
    @Override
    public synchronized int send(int command, int type, byte[] payload) throws IOException {
        byte[] processedPayload = preprocessPacket(command, type, payload);
        int size = 0;

        if (processedPayload != null) {
            size = processedPayload.length;
        }

        byte[] packet = new byte[20 + size];
        System.arraycopy(this.header, 0, packet, 0, 8);
        System.arraycopy(ByteUtil.intToBytes(size), 0, packet, 8, 4);
        System.arraycopy(ByteUtil.intToBytes(command), 0, packet, 12, 4);
        System.arraycopy(ByteUtil.intToBytes(type), 0, packet, 16, 4);

        if (size > 0) {
            System.arraycopy(processedPayload, 0, packet, 20, size);
        }

        // The packet is written before it is logged, so the log only shows packets whose write and
        // flush returned.
        sendWithWatchdog(packet);
        PacketReader.logBytes("Send:".getBytes());
        PacketReader.logBytes(packet);
        return 0;
    }

    /**
     * Serializes t1, t2 and the array to a temp file and sends only the file's bare name, without
     * its directory, as a packet of the given type. If writing fails, the name
     * stays null and a header-only packet goes out.
     */
    public int sendIntArray(int command, int type, int t1, int t2, int[] values) throws IOException {
        String fileName = null;
        FileOutputStream fos = null;

        try {
            File tempFile = File.createTempFile("ii", "", new File(System.getProperty("java.io.tmpdir")));
            // fileName is set as soon as the file exists, before any data is written to it.
            fileName = tempFile.getName();

            fos = new FileOutputStream(tempFile, false);
            // ObjectOutputStream writes its stream header first, then the two ints, then the
            // serialized array; reading it back takes ObjectInputStream with readInt, readInt and
            // readObject, in that order.
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeInt(t1);
            oos.writeInt(t2);

            oos.writeObject(values);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (IOException ioe) {
            }
        }

        byte[] fileNameBytes = null;

        if (fileName != null) {
            fileNameBytes = fileName.getBytes();
        }

        return send(command, type, fileNameBytes);
    }
    /**
     * A width outside 8..1600 falls back to 256 and a height outside 8..1200 falls back to 192,
     * each on its own: 2000x600 becomes 256x600. A non-positive size or a null source sends a
     * blank image instead. A source that is neither a JFrame nor an Image returns -1 without
     * sending anything.
     */
    @Override
    public int sendWithPayload(int command, int width, int height, Object source) throws IOException {
        int rc;

        if ((width > 0) && (height > 0) && (source != null)) {
            int targetWidth = 256;
            int targetHeight = 192;

            if ((width <= 1600) && (width >= 8)) {
                targetWidth = width;
            }

            if ((height <= 1200) && (height >= 8)) {
                targetHeight = height;
            }

            if (source instanceof JFrame) {
                rc = sendFrameCapture(command, targetWidth, targetHeight, (JFrame)source);
            } else if (source instanceof Image) {
                rc = sendImage(command, targetWidth, targetHeight, (Image)source);
            } else {
                rc = -1;
            }
        } else {
            rc = sendBlankImage(command);
        }

        return rc;
    }

    /**
     * Blank image: width and height are both 0, then the dongle id, with no pixel data. It uses
     * the same type 6 as real images.
     */
    private int sendBlankImage(int command) throws IOException {
        // 24 bytes: the two ints at offsets 0 and 4, then 16 bytes for the dongle id.
        byte[] payload = new byte[24];
        ByteUtil.writeInt(payload, 0, 0);
        ByteUtil.writeInt(payload, 4, 0);
        writeDongleId(payload);
        send(command, 6, payload);
        return 0;
    }

    /**
     * Copies the current port's 16-byte dongle id to offset 8, where the agent matches the image
     * with its port.
     */
    private void writeDongleId(byte[] payload) {
        // The port is element 0 of the host's ports; sendKeys also fills pid, which is then
        // dropped.
        ViewerSession conn = (ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0);
        byte[] did = new byte[16];
        byte[] pid = new byte[8];
        conn.sendKeys(did, pid);
        System.arraycopy(did, 0, payload, 8, 16);
    }

    /**
     * Hint 4 is Image.SCALE_SMOOTH and image type 1 is TYPE_INT_RGB. The payload is width, height,
     * the dongle id, then one 4-byte int per pixel in row-major order. For example, 256x192 gives
     * 24 + 49152*4 = 196632 bytes.
     */
    private int sendImage(int command, int width, int height, Image image) throws IOException {
        Image scaledImage = image.getScaledInstance(width, height, 4);
        BufferedImage buffered = new BufferedImage(width, height, 1);
        buffered.getGraphics().drawImage(scaledImage, 0, 0, null);
        // Drawing onto a fresh RGB image turns the scaled instance into pixels; getRGB with offset
        // 0 and scansize width then returns width*height ints, one row after another.
        int[] pixels = buffered.getRGB(0, 0, width, height, null, 0, width);

        byte[] payload = new byte[24 + (pixels.length * 4)];
        ByteUtil.writeInt(payload, 0, width);
        ByteUtil.writeInt(payload, 4, height);
        writeDongleId(payload);
        ByteUtil.writeInts(payload, 24, pixels);

        return send(command, 6, payload);
    }

    /**
     * Renders a frame off screen and sends it as a type 6 image. The frame loses always-on-top, is
     * moved to 4000,3000 and shown so that it gets a size, is painted into a buffer, and is then
     * hidden and moved back to its old location.
     */
    private int sendFrameCapture(int command, int width, int height, JFrame frame) throws IOException {
        frame.setAlwaysOnTop(false);

        Point originalLocation = frame.getLocation();
        frame.setLocation(4000, 3000);
        frame.setVisible(true);

        int attempts = 0;
        // Polls up to 41 times at 100 ms, about 4 seconds, for a nonzero size; if the size is
        // still zero, the BufferedImage constructor below throws IllegalArgumentException.
        while ((frame.getWidth() <= 0) || (frame.getHeight() <= 0)) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            attempts++;
            if (attempts > 40) {
                break;
            }
        }

        BufferedImage capture = new BufferedImage(frame.getWidth(), frame.getHeight(), 1);
        // paintComponents paints the frame's child components, such as its root pane, into the
        // capture.
        frame.paintComponents(capture.getGraphics());
        frame.setVisible(false);
        frame.setLocation(originalLocation);

        // From here on it matches sendImage: SCALE_SMOOTH scaling to the target size, then width,
        // height, dongle id and pixels.
        Image scaledImage = capture.getScaledInstance(width, height, 4);
        BufferedImage buffered = new BufferedImage(width, height, 1);
        buffered.getGraphics().drawImage(scaledImage, 0, 0, null);
        int[] pixels = buffered.getRGB(0, 0, width, height, null, 0, width);

        byte[] payload = new byte[24 + (pixels.length * 4)];
        ByteUtil.writeInt(payload, 0, width);
        ByteUtil.writeInt(payload, 4, height);
        writeDongleId(payload);
        ByteUtil.writeInts(payload, 24, pixels);

        return send(command, 6, payload);
    }

    /**
     * A target that is not a JFrame returns -1. A show request first restores the TV wall. Command
     * 1 records and returns the visibility mode, 2 runs applyWindowPosition, and 3 and 4 both run
     * applyWindowState. Any other command does nothing and returns 0.
     */
    @Override
    public int request(Object target, int command, boolean show, byte[] data) {
        int rc = 0;

        if (!(target instanceof JFrame)) {
            return -1;
        }

        if (show) {
            TvWallManager.getInstance().restoreWall();
        }

        switch (command) {
            case 1:
                this.visibleState = applyVisibility((JFrame)target, show, data);
                rc = this.visibleState;
                break;

            case 2:
                applyWindowPosition((JFrame)target, show, data);
                break;

            case 3:
                applyWindowState((JFrame)target, show, data);
                break;

            case 4:
                applyWindowState((JFrame)target, show, data);
        }

        return rc;
    }

    /**
     * Sends command 0, type 2 with two zero bytes after a window has been raised; a failure is
     * printed, not thrown.
     */
    private void notifyShown() {
        byte[] payload = new byte[2];

        for (int i = 0; i < payload.length; i++) {
            payload[i] = 0;
        }

        try {
            send(0, 2, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches any os.name that contains linux, ignoring case. Disposing releases the frame's
     * native resources, and a later setVisible(true) creates them again.
     */
    public static void disposeIfLinux(JFrame frame) {
        if (frame == null) {
            return;
        }

        String osName = System.getProperty("os.name").toLowerCase();
        boolean linux = false;

        if (osName.indexOf("linux") >= 0) {
            linux = true;
        }

        if (linux) {
            frame.dispose();
        }
    }

    private void disposeFrame(JFrame frame) {
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * Payload bytes 0-1 and 2-3 are big-endian unsigned x and y. The pair 65535,65535 turns a
     * decorated frame into an undecorated frame with full-screen bounds and saves its old size.
     * Any other pair turns an undecorated frame back into a decorated one, restores its saved size
     * if there is one, and moves it. setUndecorated is only allowed while a frame is not
     * displayable, which is why dispose comes first.
     */
    private int applyWindowPosition(JFrame frame, boolean show, byte[] payload) {
        if (frame == null) {
            return 0;
        }

        if (show) {
            disposeIfLinux(frame);

            if (payload != null) {
                // Example: bytes FF FE 00 64 give x = 65534 and y = 100; decodeCoordinate then
                // turns 65534 into -2.
                int x = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                int y = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);

                if ((x == 65535) && (y == 65535)) {
                    if (!frame.isUndecorated()) {
                        Dimension previousSize = frame.getSize();
                        this.savedSizes.put(frame, previousSize);

                        frame.dispose();
                        frame.setUndecorated(true);

                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        frame.setBounds(0, 0, screenSize.width, screenSize.height);
                        frame.setResizable(false);
                    }
                } else {
                    if (frame.isUndecorated()) {
                        frame.dispose();
                        frame.setUndecorated(false);
                        frame.setResizable(true);

                        Dimension restoredSize = (Dimension)this.savedSizes.get(frame);
                        if (restoredSize != null) {
                            frame.setSize(restoredSize);
                        }
                    }

                    frame.setLocation(decodeCoordinate(x), decodeCoordinate(y));
                }
            }

            // The frame is pinned on top while it is raised and shown, then unpinned; setState(0)
            // is Frame.NORMAL, which restores it if it was iconified.
            frame.setAlwaysOnTop(true);
            frame.setState(0);
            frame.toFront();
            frame.setVisible(true);
            frame.setAlwaysOnTop(false);

            notifyShown();
        }

        // On a show this repeats setVisible(true); on a hide the frame is hidden and then
        // disposed.
        frame.setVisible(show);

        if (!show) {
            disposeFrame(frame);
        }

        return 0;
    }

    /**
     * Hands a "set visible" action with command "scale" to the session of port element 0.
     */
    private void sendSetVisibleEvent() {
        ViewerSession conn = (ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0);
        conn.sendCommand(new ActionEvent("set visible", 0, "scale"));
    }

    /**
     * Coordinates are handled as in applyWindowPosition, but a change of decoration is not made
     * here. Instead, sendSetVisibleEvent fires whenever the requested mode (fullscreen for
     * 65535,65535) differs from whether the frame is undecorated.
     */
    private int applyWindowState(JFrame frame, boolean show, byte[] payload) {
        if (frame == null) {
            return 0;
        }

        if (show) {
            disposeIfLinux(frame);

            if (payload != null) {
                int x = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                int y = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);

                if ((x == 65535) && (y == 65535)) {
                    if (!frame.isUndecorated()) {
                        sendSetVisibleEvent();
                    }
                } else {
                    if (frame.isUndecorated()) {
                        sendSetVisibleEvent();
                    }

                    frame.setLocation(decodeCoordinate(x), decodeCoordinate(y));
                }
            }

            frame.setAlwaysOnTop(true);
            frame.setState(0);
            frame.toFront();
            frame.setVisible(true);
            frame.setAlwaysOnTop(false);

            notifyShown();
        }

        frame.setVisible(show);

        if (!show) {
            disposeFrame(frame);
        }

        return 0;
    }

    /**
     * Reads the 16-bit value as signed two's complement, so 32768..65535 become -32768..-1: 65436
     * becomes -100. The result then goes through ByteUtil.clampMinimum.
     */
    private int decodeCoordinate(int value) {
        if (value >= 32768) {
            return ByteUtil.clampMinimum(value - 65536);
        }

        return ByteUtil.clampMinimum(value);
    }

    /**
     * Hiding a frame that is already hidden does nothing, and hiding a visible one hides and
     * disposes it. On a show, 65535,65535 picks mode 1 (fullscreen) and any other pair picks mode
     * 2, and the toolbar's fullscreen flag is set to match. While visibleState is 0, the mode is
     * only returned. Otherwise mode 2 moves the frame, the frame is raised and shown, and 0 is
     * returned. request stores that 0, so the next show again only records the mode.
     */
    private int applyVisibility(JFrame frame, boolean show, byte[] payload) {
        boolean wasVisible = frame.isVisible();

        if ((!show) && (wasVisible == show)) {
            return 0;
        }

        if (!show) {
            frame.setVisible(false);
            disposeFrame(frame);
            return 0;
        }

        if (payload != null) {
            int x = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            int y = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);

            int state = 2;

            if ((x == 65535) && (y == 65535)) {
                state = 1;
                OsdToolBar.getInstance().setFullscreen(true);
            } else {
                OsdToolBar.getInstance().setFullscreen(false);
            }

            if (this.visibleState == 0) {
                return state;
            }

            if (state == 2) {
                frame.setLocation(decodeCoordinate(x), decodeCoordinate(y));
            }
        }

        disposeIfLinux(frame);
        frame.setAlwaysOnTop(true);
        frame.setState(0);
        frame.toFront();
        frame.setVisible(true);
        frame.setAlwaysOnTop(false);

        frame.setAlwaysOnTop(true);
        frame.setState(0);
        frame.toFront();
        frame.setVisible(true);
        frame.setAlwaysOnTop(false);

        notifyShown();
        return 0;
    }

    @Override
    public byte[] encode(Object target) {
        byte[] encoded = null;
        Point location = null;

        if (target == null) {
            location = new Point(100, 100);
        } else if (target instanceof JFrame) {
            JFrame frame = (JFrame)target;

            if (frame.isUndecorated()) {
                location = new Point(65535, 65535);
            } else {
                location = frame.getLocation();
            }
        } else {
            location = new Point(65535, 65535);
        }

        encoded = new byte[4];
        encoded[0] = ((byte)(location.x >> 8 & 0xFF));
        encoded[1] = ((byte)(location.x & 0xFF));
        encoded[2] = ((byte)(location.y >> 8 & 0xFF));
        encoded[3] = ((byte)(location.y & 0xFF));

        return encoded;
    }

    /**
     * getCode, checksum and verify return 0 without using their arguments.
     */
    @Override
    public int getCode(int command) {
        return 0;
    }

    @Override
    public int checksum(byte[] data) {
        return 0;
    }

    @Override
    public int verify(byte[] expected, byte[] actual, int command) {
        return 0;
    }

    /**
     * Sends a type 5 packet with no payload, then sets up the viewer UI: a key dispatcher, the
     * title, icon and layered panels of frame 0, the OSD toolbar with the modifier states, and
     * finally status bytes 0 and then 1. Each call registers one more key dispatcher. A send
     * failure is printed, and 0 is returned in that case.
     */
    @Override
    public int getStatus(int command) {
        int rc = 0;
        try {
            rc = send(command, 5, null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        KeyEventLogger keyDispatcher = new KeyEventLogger();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

        VSDataHandler handler = SessionCallbacks.getInstance().getFrame(0);

        if (handler != null) {
            JFrame viewerFrame = handler.getWindow();

            if (viewerFrame != null) {
                viewerFrame.setTitle("CC Viewer");
                viewerFrame.setIconImage(ResourceImages.loadImage("logo.jpg"));

                // frameCounter 3 skips the layered panels and only sets the dip option; 100 and
                // 101 add the panels and then set both the option and the 80X24 size.
                if (ViewerState.frameCounter != 3) {
                    addLayeredComponents(viewerFrame);

                    if ((ViewerState.frameCounter == 100) || (ViewerState.frameCounter == 101)) {
                        SettingsHolder.settings.setOption(0, getDipAddress(), "");
                        SettingsHolder.settings.setSize(0, "80X24", "");
                    }
                } else {
                    SettingsHolder.settings.setOption(0, getDipAddress(), "");
                }
            }
        }

        OSDToolBarHolder.getInstance().reset();
        SettingsHolder.osdHolder = OSDToolBarHolder.getInstance();
        SettingsHolder.osdHolder.setModifiers(Startup.modifierStates[0], Startup.modifierStates[1], Startup.modifierStates[2], Startup.modifierStates[3], Startup.modifierStates[4]);

        OsdToolBar toolbar = OsdToolBar.getInstance();
        toolbar.init();
        toolbar.setCursorMode(OsdToolBar.cursorMode);
        toolbar.run();

        ViewerIniData.validateOSDToolBarData();
        ViewerIniData.validateDlgUIData();

        sendStatusByte((byte)0);
        sendStatusByte((byte)1);

        return rc;
    }

    /**
     * sendKeys fills the payload from port element 0, as it fills the 16-byte id in writeDongleId;
     * byte 16 is set afterwards, so it holds value whatever sendKeys wrote there. The payload goes
     * out as type 23 through the host listener, with the port's connection state, and not through
     * send.
     */
    private void sendStatusByte(byte value) {
        ViewerSession conn = (ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0);
        byte[] payload = new byte[17];

        byte[] pid = new byte[8];
        conn.sendKeys(payload, pid);
        payload[16] = value;

        try {
            PortMenuManager.instance.host.listener.send(conn.getConnectionState(), 23, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int decode(byte[] did) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < did.length; i++) {
            int value = did[i] & 0xFF;
            String hex = Integer.toString(value + 256, 16).substring(1);
            sb.append(hex);
        }

        SessionCallbacks.getInstance().sendDebug(0, "Show port: did=" + sb.toString());

        PortMenuManager.instance.selectPort(did);
        PortMenuManager.instance.sendSlotRequest();
        return 0;
    }

    /**
     * Returns the portId of the port that matches the id; when no port matches, prints a stack
     * trace and returns null.
     */
    @Override
    public byte[] encrypt(byte[] did) {
        DevicePort port = PortMenuManager.instance.getPort(did);

        if (port == null) {
            new Exception("No port from DID.").printStackTrace();
            return null;
        }

        return port.portId;
    }

    /**
     * The watchdog is a daemon thread, so it never keeps the JVM alive. If write or flush throws,
     * the interrupt is skipped and the watchdog still fires after 10 seconds.
     */
    private void sendWithWatchdog(byte[] packet) throws IOException {
        Thread watchdogThread = new Thread(new SendWatchdog(this));
        watchdogThread.setDaemon(true);
        watchdogThread.start();
        this.bufferedOut.write(packet);
        this.bufferedOut.flush();

        if (watchdogThread.isAlive()) {
            watchdogThread.interrupt();
        }
    }

    /**
     * Hides the toolbar panel, then stacks the shared panels on the layered pane: the dialog panel
     * on MODAL_LAYER and the others on POPUP_LAYER in the order added, with the popup panel only
     * when it exists. Adding a component that already has a parent moves it to this frame.
     */
    private void addLayeredComponents(JFrame frame) {
        if (frame == null) {
            return;
        }

        ViewerState.toolbarPanel.setVisible(false);
        frame.getLayeredPane().add(ViewerState.dialogPanel, JLayeredPane.MODAL_LAYER);
        frame.getLayeredPane().add(ViewerState.mainPanel, JLayeredPane.POPUP_LAYER);
        frame.getLayeredPane().add(ViewerState.statusPanel, JLayeredPane.POPUP_LAYER);

        if (OsdToolBar.popupPanel != null) {
            frame.getLayeredPane().add(OsdToolBar.popupPanel, JLayeredPane.POPUP_LAYER);
        }

        frame.getLayeredPane().add(ViewerState.toolbarPanel, JLayeredPane.POPUP_LAYER);
        frame.getLayeredPane().add(ViewerState.sidePanel, JLayeredPane.POPUP_LAYER);
    }

    /**
     * Polls the open frames once a second until one's title contains the text and it has a layered
     * pane. It then adds the toolbar on DRAG_LAYER and the main and status panels on POPUP_LAYER,
     * and renames the frame. The calling thread blocks until that happens, or until an interrupted
     * sleep ends the loop through the catch.
     */
    private void waitAndDecorateFrame(String title) {
        Frame[] frames = Frame.getFrames();
        try {
            while (true) {
                Frame target = findFrameByTitle(frames, title);
                if (target != null) {
                    ((JFrame)target).getLayeredPane().add(ViewerState.toolbarPanel, JLayeredPane.DRAG_LAYER);
                    ((JFrame)target).getLayeredPane().add(ViewerState.mainPanel, JLayeredPane.POPUP_LAYER);
                    ((JFrame)target).getLayeredPane().add(ViewerState.statusPanel, JLayeredPane.POPUP_LAYER);
                    ((JFrame)target).setTitle("CC2000 Java Viewer");
                    break;
                }

                Thread.sleep(1000L);
                frames = Frame.getFrames();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first frame whose title contains the text and that works as a JFrame with a
     * layered pane. A frame that is not a JFrame throws ClassCastException, which is caught, and
     * the search moves on.
     */
    private Frame findFrameByTitle(Frame[] frames, String title) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                if (frames[i].getTitle().indexOf(title) >= 0) {
                    try {
                        if (((JFrame)frames[i]).getLayeredPane() != null) {
                            return frames[i];
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Defaults to ViewerState.defaultHost. For a proxy connection it splits the proxy string on
     * semicolons into key=value entries and takes the first DIP value: "A=1;DIP=abc" gives abc.
     */
    public static String getDipAddress() {
        String dip = ViewerState.defaultHost;

        if (ViewerState.isProxyConnection()) {
            String proxyString = ViewerState.portData.proxyString;
            String[] entries = proxyString.split(";");

            for (int i = 0; i < entries.length; i++) {
                String[] parts = entries[i].split("=");

                if (parts[0].equals("DIP")) {
                    dip = parts[1];
                    break;
                }
            }
        }

        return dip;
    }

    /**
     * Without an override, returns the parent of the code source location, the folder that holds
     * the jar or class root, and falls back to user.dir on any failure. The result is not stored
     * in appDirectory.
     */
    public static String getAppDirectory() {
        if (appDirectory != null) {
            return appDirectory;
        }

        String defaultDir = System.getProperty("user.dir");

        try {
            ProtectionDomain protectionDomain = ViewerConnection.class.getProtectionDomain();
            URI codeUri = protectionDomain.getCodeSource().getLocation().toURI();
            File sourceFile = new File(codeUri);
            File parent = sourceFile.getParentFile();
            defaultDir = parent.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultDir;
    }

    /**
     * Returns the second string option only when portData and strOpts exist and hold at least two
     * entries; otherwise returns null.
     */
    public static String getStrOption() {
        String result = null;

        if ((ViewerState.portData != null) && (ViewerState.portData.strOpts != null) && (ViewerState.portData.strOpts.length > 1)) {
            result = ViewerState.portData.strOpts[1];
        }

        return result;
    }

    /**
     * Opens a file beside the code source, with a Math.random() suffix so each process writes a
     * new file, and keeps the stream in logStream. If opening fails, null is kept, so the next
     * call tries again.
     */
    private static FileOutputStream openLogFile() {
        if (logStream != null) {
            return logStream;
        }

        FileOutputStream fos = null;

        try {
            ProtectionDomain protectionDomain = ViewerConnection.class.getProtectionDomain();
            URI codeUri = protectionDomain.getCodeSource().getLocation().toURI();
            File baseDir = new File(codeUri);
            File parent = baseDir.getParentFile();
            File logFile = new File(parent, "CCViewerClient" + Math.random() + ".txt");
            fos = new FileOutputStream(logFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logStream = fos;
        return fos;
    }

    /**
     * Each entry reads "Log(date): message" and ends in CRLF, flushed at once. A null stream makes
     * write throw NullPointerException, which is caught and printed along with any other failure,
     * so logging does not throw.
     */
    public static void log(Object message) {
        try {
            FileOutputStream log = openLogFile();
            log.write(("Log(" + new Date().toString() + "): " + message + "\r\n").getBytes());
            log.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
