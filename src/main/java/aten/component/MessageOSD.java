/*
 * Singleton message board window with two views, swapped in the frame's content pane as chat mode
 * changes. The chat view has a styled transcript, a user list, an input area, a send button, a
 * status line and a tool bar; the board view is a small HTML pane. createWindow must run first: it
 * builds the styles, the frame and both panels that later calls use. Text reaches the transcript
 * through appendMessage, which trims old text to a byte budget. Users live in a DefaultListModel
 * shown by the JList. sendMessage, onChatToggle, setChatState and reportRequestResult dereference
 * currentUser, so setCurrentUser must come before them.
 */
package aten.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Extends BaseWindow so that hide and restore apply to this window; setFrameVisible is overridden
 * below to show or hide the existing frame.
 */
public class MessageOSD extends BaseWindow {
    /**
     * These are the values passed to onChatToggle and setChatState. Any value other than STATE_ON
     * acts as off.
     */
    public static final int STATE_ON = 0;
    public static final int STATE_OFF = 1;

    JToolBar toolBar = new JToolBar();
    /**
     * Each labels pair is indexed by state. refreshControls uses kvmLabels[1] when the user is
     * available and kvmLabels[0] otherwise, and kmLabels[0] when the user is away.
     */
    String[] kvmLabels = {"Occupy KVM", "Release KVM"};
    JToggleButton kvmToggle = new JToggleButton();
    String[] kmLabels = {"Release KM", "Occupy KM"};
    JToggleButton kmToggle = new JToggleButton();
    String[] chatLabels = {"Enable Chat", "Disable Chat"};
    JToggleButton chatToggle = new JToggleButton();

    int maxRows = 5;

    JPanel editorPanel = new JPanel();
    JEditorPane htmlPane = new JEditorPane();

    /**
     * True while the frame shows the chat panel, false for the editor panel. setBoardText routes
     * its text by this flag.
     */
    boolean chatActive = false;
    GridBagPanel chatPanel = new GridBagPanel();
    EmptyBorder panelBorder = new EmptyBorder(5, 5, 5, 5);
    JTextPane transcript = new JTextPane();
    /**
     * Taken from the transcript once. appendMessageText edits the transcript through this
     * document.
     */
    StyledDocument transcriptDoc = transcript.getStyledDocument();
    JTextArea inputArea = new JTextArea("");

    /**
     * Backing model for userList. addItem, removeItem and clearItems change it, and the list
     * repaints from it.
     */
    DefaultListModel userModel = new DefaultListModel();
    JList userList = new JList(userModel);

    JButton sendButton = new JButton("Send");
    JLabel statusLabel = new JLabel("");

    private static MessageOSD instance = null;
    aten.users.UserManager session;

    /**
     * Indexed by the STYLE_ constants, so it needs seven entries to reach STYLE_WARNING at 6.
     * Filled by initStyles.
     */
    SimpleAttributeSet[] styles;
    aten.users.User currentUser = null;

    JToggleButton hideUserListToggle = new JToggleButton("Hide Userlist");
    JSplitPane splitPane;
    JScrollPane userScroll;
    aten.users.UserListener stateListener = null;

    /**
     * The STYLE_ values are array indices, not an order: STYLE_WARNING is 6 while STYLE_TEXT is 4.
     */
    public static final int STYLE_SYSTEM = 0;
    public static final int STYLE_LOCAL = 1;
    public static final int STYLE_JOIN = 2;
    public static final int STYLE_ERROR = 3;
    public static final int STYLE_WARNING = 6;
    public static final int STYLE_TEXT = 4;
    public static final int STYLE_USER = 5;
    int iconSize = 18;
    /**
     * savedSize is the chat view size that applyChatMode restores when the frame is too small.
     * chatWindowSize copies the value set at the end of createWindow.
     */
    Dimension savedSize = null;
    Dimension chatWindowSize = null;

    /**
     * Lazy singleton with no synchronization. reset clears it, so the next call builds a new
     * instance.
     */
    public static MessageOSD getInstance() {
        if (instance == null) instance = new MessageOSD();
        return instance;
    }

    private MessageOSD() {
    }

    /**
     * Creates one attribute set per STYLE_ constant; only the foreground colour differs between
     * them.
     */
    protected void initStyles() {
        styles = new SimpleAttributeSet[7];

        for (int i = 0; i < styles.length; i++) {
            styles[i] = new SimpleAttributeSet();
        }

        StyleConstants.setForeground(styles[STYLE_SYSTEM], Color.blue);
        StyleConstants.setForeground(styles[STYLE_LOCAL], Color.black);
        StyleConstants.setForeground(styles[STYLE_JOIN], Color.green);
        StyleConstants.setForeground(styles[STYLE_ERROR], Color.red);
        StyleConstants.setForeground(styles[STYLE_WARNING], Color.pink);
        StyleConstants.setForeground(styles[STYLE_USER], Color.black);
        StyleConstants.setForeground(styles[STYLE_TEXT], Color.black);
    }

    /**
     * Order matters. Styles must exist before any appendMessage, and the frame before
     * buildChatPanel and setChatEnabled, which add to its content pane.
     */
    public void createWindow() {
        initStyles();
        frame = new JFrame("Message Board");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());
        // The frame opens at 580 by 480. savedSize is set again to 380 by 480 after the view
        // switch, so that is the size a later return to chat mode restores.
        savedSize = new Dimension(580, 480);
        frame.setSize(savedSize);
        frame.addWindowListener(new MessageWindowCloseListener(this));

        // Forced false so that setChatEnabled(true) below is not skipped by applyChatMode's
        // no-change check.
        chatActive = false;
        frame.setVisible(false);
        buildChatPanel();
        buildEditorPanel();
        toolBar.setSize(100, 100);
        toolBar.setFloatable(false);
        setChatEnabled(true);
        savedSize = new Dimension(380, 480);
        chatWindowSize = new Dimension(savedSize);
        super.init();
    }

    /**
     * Lays out the chat panel through GridBagPanel.addComponent, then wires the input area, send
     * button, toggles and user list to their listeners.
     */
    protected void buildChatPanel() {
        chatPanel.setBorder(panelBorder);

        int paneWidth = 100;
        int listWidth = 45;
        int paneHeight = 100;
        int inputHeight = 60;
        int labelHeight = 20;

        // [top left]
        htmlPane.setContentType("text/html");
        JScrollPane pane = new JScrollPane(transcript);
        pane.setWheelScrollingEnabled(true);
        pane.setPreferredSize(new Dimension(paneWidth, paneHeight));
        pane.setAutoscrolls(true);

        // [userList] on the right
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userScroll = new JScrollPane(userList);
        userScroll.setPreferredSize(new Dimension(listWidth, paneHeight));
        // Caps the user list's width at 200 pixels, however wide the split pane grows.
        userScroll.setMaximumSize(new Dimension(200, 10000));
        userList.setCellRenderer(new UserCellRenderer());

        // [transcript | userlist]
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pane, userScroll);
        // The divider starts 235 pixels from the left. A resize weight of 0.7 gives 70 percent of
        // any extra width to the transcript side.
        splitPane.setDividerLocation(235);
        splitPane.setDividerSize(8);
        splitPane.setResizeWeight(0.7);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(true);
        chatPanel.addComponent(splitPane,
                1, 1, 3, 2, 1, 1.0, 1.0);

        // [optionsList]
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.add(new JLabel("Occupied area"));
        optionsPanel.add(new JLabel("Occupied area2"));

        // [input area]        
        JScrollPane inputPane = new JScrollPane(inputArea);
        inputPane.setPreferredSize(new Dimension(paneWidth, inputHeight));

        chatPanel.addComponent(inputPane,
                3, 1, 2, 1, 2, 1.0, 1.0);

        // [sendButton]
        sendButton.setPreferredSize(new Dimension(listWidth, inputHeight));
        chatPanel.addComponent(sendButton,
                3, 3, 1, 1, 2, 0.5, 1.0);

        // [statusBar]
        statusLabel.setPreferredSize(new Dimension(paneWidth, labelHeight));
        statusLabel.setText("");
        statusLabel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        chatPanel.addComponent(statusLabel,
                4, 1, 3, 1, 2, 1.0, 1.0);

        chatPanel.repaint();

        transcript.setEditable(false);
        inputArea.setLineWrap(true);
        // this document class limits the max message length
        inputArea.setDocument(new aten.users.LimitedDocument(896));
        inputArea.addKeyListener(new ChatInputKeyListener(this));

        sendButton.setMargin(new Insets(0, 0, 0, 0));
        sendButton.setEnabled(false);
        sendButton.addActionListener(new SendButtonListener(this));

        // the tool bar
        kvmToggle.setIcon(new ImageIcon(UserCellRenderer.occupiedIcon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_DEFAULT)));
        kvmToggle.addActionListener(new ModeOneListener(this));

        kmToggle.setIcon(new ImageIcon(UserCellRenderer.singleOperateIcon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_DEFAULT)));
        // kmToggle has two action listeners, and both are notified on each click.
        kmToggle.addActionListener(new NoOpActionListener(this));
        kmToggle.addActionListener(new ModeTwoListener(this));

        chatToggle.setToolTipText(chatLabels[1]);
        chatToggle.setIcon(new ImageIcon(UserCellRenderer.busyIcon.getImage().getScaledInstance(iconSize, iconSize, Image.SCALE_DEFAULT)));
        chatToggle.addActionListener(new ListeningToggleListener(this));

        hideUserListToggle.addActionListener(new OptionToggleListener(this));
        userList.addMouseListener(new ListDoubleClickListener(this));

        toolBar.add(chatToggle);
    }

    /**
     * Blocks on a modal yes/no dialog over the frame. Only Yes returns true; No or closing the
     * dialog returns false.
     */
    public boolean confirmTalkRequest(aten.users.User user) {
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(frame,
                "Do you want to accept the talking request from "
                + user.getDisplayName(),
                "Talking request",
                JOptionPane.YES_NO_OPTION)) {
            return true;
        }

        return false;
    }

    /**
     * The HTML pane is read-only but enabled, so its links still reach the HyperlinkHandler made
     * by createLinkListener.
     */
    protected void buildEditorPanel() {
        htmlPane.setEditable(false);
        htmlPane.setEnabled(true);
        htmlPane.addHyperlinkListener(
                createLinkListener());
        editorPanel.add(htmlPane);
    }

    public HyperlinkListener createLinkListener() {
        return new HyperlinkHandler(this);
    }

    public void setChatEnabled(boolean enabled) {
        applyChatMode(enabled);
    }

    /**
     * Returns at once when the mode is unchanged, so repeated calls don't add the panels twice.
     */
    public void applyChatMode(boolean active) {
        if (this.chatActive == active) {
            return;
        }
        this.chatActive = active;
        if (active) {
            // change to chat panel
            frame.getContentPane().remove(editorPanel);
            frame.getContentPane().add(chatPanel, BorderLayout.CENTER);
            frame.getContentPane().add(toolBar, BorderLayout.PAGE_START);
            // Entering chat: a frame under 250 pixels in either direction, such as the 200 by 150
            // board size, is grown back to savedSize.
            Dimension size = frame.getSize();
            if (size.width < 250 || size.height < 250) {
                if (savedSize != null) {
                    frame.setSize(savedSize);
                }
            }
            inputArea.requestFocusInWindow();
        } else {
            // change to the editor panel
            frame.getContentPane().remove(chatPanel);
            frame.getContentPane().remove(toolBar);
            frame.getContentPane().add(editorPanel, BorderLayout.CENTER);
            Dimension size = frame.getSize();
            // Leaving chat: the current size is saved only if a side exceeds 300, so a small frame
            // doesn't overwrite savedSize. The frame then shrinks to 200 by 150.
            if (size.width > 300 || size.height > 300) {
                savedSize = size;
            }
            frame.setSize(200, 150);
        }


    }

    /**
     * Sets the KVM and KM toggles from currentUser. It checks in order for idle or do-not-disturb,
     * available, in call, then away, and the first case that matches returns.
     */
    protected void refreshControls() {
        //if user is null, return
        if (currentUser == null) {
            return;
        }

        if (currentUser.isIdle() || currentUser.isDnd()) {
            kvmToggle.setSelected(false);
            kmToggle.setSelected(false);
            kvmToggle.setEnabled(false);
            kvmToggle.setToolTipText("No Access");
            kmToggle.setEnabled(false);
            kmToggle.setToolTipText("No Access");
            return;
        }

        if (currentUser.isAvailable()) {
            kvmToggle.setToolTipText(kvmLabels[1]);
            kmToggle.setToolTipText("No Access");
            kvmToggle.setSelected(true);
            kvmToggle.setEnabled(true);
            kmToggle.setEnabled(false);
            kvmToggle.setSelected(true);
            kmToggle.setSelected(false);
            return;
        }

        kvmToggle.setToolTipText(kvmLabels[0]);
        if (currentUser.isInCall()) {
            kmToggle.setToolTipText("View Only");
            kmToggle.setSelected(true);
            kvmToggle.setSelected(false);
            kmToggle.setSelected(false);
            kmToggle.setEnabled(false);
            kvmToggle.setEnabled(false);
            return;
        }

        // Reached only when the user is none of idle, do-not-disturb, available or in call.
        kvmToggle.setEnabled(true);
        kmToggle.setEnabled(true);
        if (currentUser.isAway()) {
            kvmToggle.setSelected(false);
            kvmToggle.setEnabled(false);
            kmToggle.setSelected(true);
            kmToggle.setToolTipText(kmLabels[0]);
        } else {
            kvmToggle.setSelected(false);
            kmToggle.setSelected(false);
            kmToggle.setToolTipText(kmLabels[1]);
        }
    }

    /**
     * Hiding removes the list's scroll pane from the split pane, so the transcript fills it.
     * Showing adds it back as the right component, since the left slot is still taken.
     */
    public void setUserListVisible(boolean visible) {
        if (visible) {
            splitPane.add(userScroll);
        } else {
            splitPane.remove(userScroll);
        }
    }

    /**
     * Setting a new user updates the toggles at once.
     */
    public void setCurrentUser(aten.users.User user) {
        currentUser = user;
        refreshControls();
    }

    public aten.users.User getCurrentUser() {
        return currentUser;
    }

    /**
     * synchronized orders callers from several threads. invokeAndWait runs ShowMessageTask on the
     * event thread and blocks until it ends, then the list repaints after 100 ms. Call it off the
     * event dispatch thread, as invokeAndWait requires.
     */
    public synchronized void addItemLater(Object item) {
        try {
            SwingUtilities.invokeAndWait(new ShowMessageTask(this, item));
            Thread.sleep(100);
            userList.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This changes the model directly, so call it on the event thread.
     */
    public void addItem(Object item) {
        userModel.addElement(item);
    }

    /**
     * Same pattern as addItemLater, but it runs AddMessageTask on the event thread.
     */
    public synchronized void removeItemLater(Object item) {
        try {
            SwingUtilities.invokeAndWait(new AddMessageTask(this, item));
            Thread.sleep(100);
            userList.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeItem(Object item) {
        userModel.removeElement(item);
    }

    public void clearAll() {
        clearItems();
    }

    public void clearItems() {
        userModel.clear();
    }

    public void showStatus(String string) {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = String.class;

        setStatusText(string);
    }

    public void setStatusText(String string) {
        statusLabel.setText(string);
    }

    public void removeUser(aten.users.User user) {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = aten.users.User.class;

        refreshUser(user);
    }

    public void refreshUser(aten.users.User user) {
        userList.repaint();
    }

    /**
     * The cast assumes every list element is a User. Returns null when nothing is selected.
     */
    public aten.users.User getSelectedUser() {
        return (aten.users.User) userList.getSelectedValue();
    }

    public void selectUser(int index) {
        userList.setSelectedIndex(index);
    }

    /**
     * Nothing is sent when the current user is busy, the text is empty or it is only one line
     * break. Otherwise the text is echoed to the transcript and handed to UserManager with the
     * selected user, or null when none is selected.
     */
    protected void sendMessage(String text) {
        // a busy user does not send
        if (currentUser.isBusy()) {
            return;
        }


        if (text.length() < 1) {
            return;
        }
        // bare line breaks are not sent
        if (text.equals("\n") || text.equals("\r\n") || text.equals("\n\r")) {
            return;
        }
        aten.users.User selectedUser = (aten.users.User) userList.getSelectedValue();
        int portNo = 0;
        if (selectedUser != null) {
            portNo = selectedUser.getPort();
        }
        // The echo passes currentUser as sender, so it shows as the display name, a colon and the
        // text, in the system style.
        appendMessage(currentUser, text, STYLE_SYSTEM);


        aten.users.UserManager.getInstance().sendMessage(selectedUser, text);
        inputArea.requestFocus();

    }

    protected void onStateChanged(int state) {
    }

    /**
     * STATE_ON marks the user busy and sends status byte 0; any other state clears busy and sends
     * 1. For example, STATE_OFF (1) sends 1.
     */
    protected void onChatToggle(int state) {
        setChatState(state);
        if (state == STATE_ON) {
            currentUser.setBusy(true);
        } else {

            currentUser.setBusy(false);
        }

        int chatStatus = 1;
        if (state == STATE_ON) {
            chatStatus = 0;
        }
        aten.users.UserManager.getInstance().sendStatus((byte) chatStatus);
        userList.repaint();
    }

    /**
     * Updates the toggle's selection and tooltip and the user's busy flag, without sending a
     * status, unlike onChatToggle.
     */
    public void setChatState(int state) {
        if (state == STATE_ON) {
            chatToggle.setToolTipText(chatLabels[0]);
            chatToggle.setSelected(true);
            currentUser.setBusy(true);
        } else {
            chatToggle.setToolTipText(chatLabels[1]);
            chatToggle.setSelected(false);
            currentUser.setBusy(false);
        }
    }

    public void showBoardMessage(String string) {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = String.class;
        setBoardText(string);
    }

    /**
     * In chat mode the text goes to the status line. Otherwise it becomes a single HTML link whose
     * text is broken every 20 characters.
     */
    public void setBoardText(String string) {
        if (chatActive == true) {
            showStatus(string);
            return;
        }

        String preHtml = "<html><body><a href=\"link\">";
        String postHtml = "</a></body></html>";
        int maxLength = 20;
        String text = "";
        int start = 0;

        // split the text into lines of at most maxLength characters
        while (start < string.length()) {
            // For example, 45 characters give chunks 0 to 20, 20 to 40 and 40 to 45, each followed
            // by a line break tag. An empty string leaves the link empty.
            int end = start + maxLength;
            if (end > string.length()) {
                end = string.length();
            }

            text += string.substring(start, end) + "<br>";
            start = end;
        }

        //use html formatting to display multi-line text
        htmlPane.setText(preHtml + text + postHtml);
    }

    /**
     * Delegates to appendMessageText with the style boxed.
     */
    public void appendMessage(
            aten.users.User srcUser, String msg, int style) {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = aten.users.User.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = Integer.class;

        Object[] arguments = new Object[3];
        arguments[0] = srcUser;
        arguments[1] = msg;
        arguments[2] = new Integer(style);

        appendMessageText(srcUser, msg, new Integer(style));
    }

    /**
     * style must be 0 to 6, or the styles lookup throws. When a sender is given, its display name
     * and a colon are put before the text.
     */
    public void appendMessageText(
            aten.users.User srcUser, String msg, Integer style) {
        int s = style;
        String message = msg;
        if (srcUser != null) {
            message = srcUser.getDisplayName() + ":" + msg;
        }

        try {
            String bufferedContent = transcript.getText();

            // Sizes come from getBytes with the platform default charset, so a multi-byte
            // character counts for more than one byte.
            int totalBytes = message.getBytes().length +
                    bufferedContent.getBytes().length;
            int maxBytes = 1024 * 128;//128K


            //transcript keeps at most 128KBytes of text.
            if (totalBytes > maxBytes) {
                // For example, with maxBytes 131072 and 131172 bytes in total, removeBytes is 100.
                int removeBytes = (totalBytes - maxBytes);

                byte[] buffer = bufferedContent.getBytes();

                //remove the oldest text up to the next line break.
                if (buffer.length > removeBytes) {
                    // The document counts characters: the bytes to remove are turned into the
                    // characters that hold them.
                    int removeChars = new String(buffer, 0, removeBytes).length();
                    // The cut is extended to the next line break so that whole old lines go;
                    // removal stops just before that break, which stays at the start.
                    String remainingText = bufferedContent.substring(removeChars);
                    int firstLineBreakPos = remainingText.indexOf("\n");

                    transcriptDoc.remove(0, removeChars + firstLineBreakPos);
                }
            }

            transcriptDoc.insertString(transcriptDoc.getLength(),
                    message, styles[s]);

            // Every entry ends with a line break, so the next message starts on its own line.
            if (!message.endsWith("\n") && !message.endsWith("\r")) {
                transcriptDoc.insertString(transcriptDoc.getLength(),
                        "\n", styles[s]);
            }
            // Moving the caret to the end makes the scroll pane follow new text.
            transcript.setCaretPosition(transcript.getDocument().getLength());
        } catch (BadLocationException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Boxes the port and result and delegates to reportRequestResult.
     */
    public void reportRequest(int port, int result) {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Integer.class;
        parameterTypes[1] = Integer.class;
        Object[] arguments = new Object[2];
        arguments[0] = new Integer(port);
        arguments[1] = new Integer(result);
        reportRequestResult(new Integer(port), new Integer(result));
    }

    /**
     * Result 0 means success and any other value failure; refreshControls then resyncs the
     * toggles. For example, port 3 with result 0 gives "Request occupy KVMoccupy KM successful."
     */
    public void reportRequestResult(Integer requestPort, Integer result) {
        int resultCode = result;
        int port = requestPort;
        String message = "Request ";
        // If the low 7 bits are zero it is a release, named from the current user's state.
        // Otherwise bit 0 adds occupy KVM and bit 1 adds occupy KM.
        if ((port & 0x7F) == 0) {
            message += "release ";
            if (currentUser.isAvailable()) {
                message += "occupy KVM";
            }
            if (currentUser.isAway()) {
                message += "occupy KM";
            }

        } else {
            if ((port & 0x01) != 0) {
                message += "occupy KVM";
            }
            if ((port & 0x02) != 0) {
                message += "occupy KM";
            }
        }
        if (resultCode == 0) {
            message += " successful.";
        } else {
            message += " failed.";
        }
        appendMessage(null, message, STYLE_SYSTEM);

        refreshControls();
    }

    public void setStateListener(aten.users.UserListener listener) {
        stateListener = listener;
    }

    /**
     * Null before createWindow and after hide or reset.
     */
    public JFrame getWindow() {
        return frame;
    }

    /**
     * Only shows or hides the existing frame, and does nothing while frame is null.
     */
    @Override
    public void setFrameVisible(boolean bNeedVisible) {
        if (bNeedVisible) {
            if (frame != null) {
                frame.setVisible(true);

            }

        } else {
            if (frame != null) {
                frame.setVisible(false);
            }
        }
    }

    /**
     * Clears the singleton and this frame reference without disposing the frame; the next
     * getInstance builds a new object.
     */
    void reset() {
        instance = null;
        frame = null;
    }

    private void showDialog(Object object) {
        JOptionPane.showMessageDialog(null, object);
    }

    /**
     * Builds the window hidden, adds only the all-users entry and selects index 0.
     */
    public void startSingleUserDemo() {
        createWindow();
        setFrameVisible(false);
        aten.users.User allUsers = aten.users.User.createAllUsers();
        allUsers.setSelf(false);
        addItemLater(allUsers);
        userList.setSelectedIndex(0);
    }


    /**
     * Shows the window, adds an all-users entry and three sample users, makes user1 the current
     * user and selects the first list entry.
     */
    public void startDemo() {
        MessageOSD instance = this;
        instance.createWindow();
        instance.setFrameVisible(true);


        aten.users.User allUsers = aten.users.User.createAllUsers();
        allUsers.setSelf(false);
        instance.addItemLater(allUsers);

        aten.users.LocalUser user1 = new aten.users.LocalUser();
        user1.setName("user1");
        user1.setIp("ip1x");
        user1.setState(aten.users.User.STATE_OFFLINE);
        instance.addItemLater(user1);
        user1.setSelf(true);
        // Making user1 current runs refreshControls with its offline state.
        instance.setCurrentUser(user1);

        aten.users.User user2 = aten.users.User.create("User2", "ip2",
                2, aten.users.User.FLAG_GROUP);
        user2.setSelf(false);
        instance.addItemLater(user2);

        aten.users.User user3 = aten.users.User.create("User3", "ip3",
                3, aten.users.User.FLAG_BUSY);
        user3.setSelf(false);
        instance.addItemLater(user3);

        instance.userList.setSelectedIndex(0);
    }

    /**
     * getInstance is static, so calling it through the instance field works even while that field
     * is null, and it builds the singleton.
     */
    public static void main(String args[]) {
        instance.getInstance().startDemo();
    }
}
