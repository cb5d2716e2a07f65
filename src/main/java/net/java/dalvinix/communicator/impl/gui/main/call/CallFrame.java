/*
 * Shows one call in its own window and drives it through CallManager: the buttons answer, hang up,
 * hold, mute and transfer, and each keypad key sends a DTMF tone for as long as it is held. Only
 * the first peer the call has when the window is made is shown and listened to. That peer's state
 * events arrive through peerStateChanged, are moved to the event thread and decide which buttons
 * are enabled and when the duration clock starts. dispose stops the timer, unregisters the push
 * button and removes the listeners from the call's peers.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The window of a call: who it is with, its state and length, and the
 * buttons that answer, hang up, hold, mute and transfer it, and the keypad
 * whose keys send their DTMF tones. The Mute button follows the peer's mute,
 * wherever it is changed. Closing the window hangs up.
 */
public class CallFrame
    extends SIPCommFrame
    implements CallPeerListener
{
    private static final long serialVersionUID = 0L;

    /**
     * The call shown.
     */
    private final Call call;

    /**
     * The state of the call.
     */
    private final JLabel stateLabel = new JLabel();

    /**
     * How long the call has been connected.
     */
    private final JLabel durationLabel = new JLabel(" ");

    /**
     * Answers an incoming call.
     */
    private final JButton answerButton = new JButton(getI18NString("service.gui.ANSWER"));

    private final JToggleButton holdButton = new JToggleButton(getI18NString("service.gui.HOLD"));

    private final JToggleButton muteButton = new JToggleButton(getI18NString("service.gui.MUTE"));

    private final JButton transferButton = new JButton(getI18NString("service.gui.TRANSFER"));

    /**
     * Pushes the call to the user's other devices while call jump offers it.
     */
    private final CallPushButton pushButton = new CallPushButton();

    /**
     * Shows or hides the keypad.
     */
    private final JToggleButton keypadButton = new JToggleButton(getI18NString("service.gui.KEYPAD"));

    /**
     * The keys 1-9, *, 0 and #: each sends its tone while it is pressed.
     */
    private final JPanel keypadPanel = new JPanel(new GridLayout(4, 3));

    /**
     * Keeps the Mute button in step with the peer's mute.
     */
    private final PropertyChangeListener muteListener = evt ->
    {
        // Only the "Mute" property is followed; its new value is cast to Boolean and applied
        // through invokeLater, so the button is only touched on the event thread.
        if ("Mute".equals(evt.getPropertyName()))
            SwingUtilities.invokeLater(() -> muteButton.setSelected((Boolean) evt.getNewValue()));
    };

    /**
     * Counts the length of the call once connected.
     */
    private final Timer durationTimer = new Timer(1000, e -> updateDuration());

    /**
     * When the call was connected (ms), or 0.
     */
    private long connectedTime;

    /**
     * @param call the call shown
     * @param incoming whether it is coming in (it can be answered)
     */
    public CallFrame(Call call, boolean incoming)
    {
        super(false);
        this.call = call;

        // Only the first peer is used; a call with no peers gets an empty title and no listeners,
        // so its buttons keep their initial state.
        CallPeer peer = call.getCallPeers().hasNext() ? call.getCallPeers().next() : null;
        // The display name is preferred over the address; the address gets its own line below only
        // when it differs from the name shown.
        String peerName = peer == null ? "" : peer.getDisplayName() != null
            ? peer.getDisplayName() : peer.getAddress();
        setTitle(peerName);

        JPanel infoPanel = new JPanel(new GridLayout(0, 1));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        infoPanel.add(new JLabel(peerName));
        if (peer != null && peer.getAddress() != null && !peer.getAddress().equals(peerName))
        {
            infoPanel.add(new JLabel(peer.getAddress()));
        }
        infoPanel.add(stateLabel);
        infoPanel.add(durationLabel);

        JButton hangupButton = new JButton(getI18NString("service.gui.HANG_UP"));
        answerButton.addActionListener(e -> CallManager.answerCall(call));
        hangupButton.addActionListener(e -> CallManager.hangupCall(call));
        holdButton.addActionListener(e -> CallManager.putOnHold(call, holdButton.isSelected()));
        muteButton.addActionListener(e -> CallManager.setMute(call, muteButton.isSelected()));
        transferButton.addActionListener(e -> transfer());
        keypadButton.addActionListener(e -> showKeypad(keypadButton.isSelected()));
        // The order of this string is the row order of the 4-by-3 grid: 1 2 3, 4 5 6, 7 8 9, then
        // * 0 #.
        for (char tone : "123456789*0#".toCharArray())
        {
            JButton key = new JButton(String.valueOf(tone));
            key.getModel().addChangeListener(new ChangeListener()
            {
                // Each key keeps its own flag, so its tone starts once and stops once however many
                // model change events arrive.
                private boolean sending;

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    // Pressed and armed together means the mouse is down over the key; dragging
                    // off disarms it. Example: press starts the tone, dragging off stops it,
                    // dragging back starts it again, and release stops it.
                    boolean pressed = key.getModel().isPressed() && key.getModel().isArmed();
                    if (pressed && !sending)
                        CallManager.startDTMF(call, tone);
                    else if (!pressed && sending)
                        CallManager.stopDTMF(call);
                    // Updated after the comparison, so the next event is compared with this one.
                    sending = pressed;
                }
            });
            keypadPanel.add(key);
        }
        keypadPanel.setVisible(false);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.add(answerButton);
        buttonsPanel.add(holdButton);
        buttonsPanel.add(muteButton);
        buttonsPanel.add(transferButton);
        buttonsPanel.add(pushButton);
        buttonsPanel.add(keypadButton);
        buttonsPanel.add(hangupButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(infoPanel, BorderLayout.CENTER);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(keypadPanel, BorderLayout.EAST);

        // This is only the first guess; updateState decides the answer button again for every
        // state that arrives.
        answerButton.setVisible(incoming);
        if (peer != null)
        {
            peer.addCallPeerListener(this);
            peer.addPropertyChangeListener(muteListener);
            muteButton.setSelected(peer.isMute());
            // Applies the peer's current state at once, since the listener only reports later
            // changes.
            updateState(peer.getState());
        }
        // Registered for this call here and unregistered in dispose.
        pushButton.register(call);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Asks for a number or address and transfers the call to it.
     */
    private void transfer()
    {
        String target = JOptionPane.showInputDialog(this,
            getI18NString("service.gui.TRANSFER_CALL_TO"),
            getI18NString("service.gui.TRANSFER_CALL_TITLE"),
            JOptionPane.QUESTION_MESSAGE);
        // A cancelled prompt returns null; blank input, or a call with no peers left, does
        // nothing. The target is trimmed before it is passed on.
        if (target != null && !target.trim().isEmpty() && call.getCallPeers().hasNext())
        {
            CallManager.transferCall(call.getCallPeers().next(), target.trim(),
                UIService.Reformatting.NEEDED);
        }
    }

    /**
     * Shows or hides the keypad, and tells insights of it.
     */
    private void showKeypad(boolean show)
    {
        keypadPanel.setVisible(show);
        // Packing again resizes the window to fit the keypad column as it is shown or hidden.
        pack();
        InsightsService insights = ServiceUtils.getService(GuiActivator.bundleContext,
                                                           InsightsService.class);
        if (insights != null)
        {
            // Logs whether the keypad is now shown; this window always sends the call type
            // parameter as false.
            insights.logEvent(InsightsEventHint.GUI_CALL_KEYPAD.name(), Map.of(
                GuiParameterInfo.GUI_CALL_KEYPAD_SELECTED.name(), show,
                GuiParameterInfo.GUI_CALL_TYPE.name(), false));
        }
    }

    /**
     * Shows a state of the call and the buttons that fit it.
     */
    private void updateState(CallPeerState state)
    {
        stateLabel.setText(state.getLocalizedStateString());
        boolean incoming = state == CallPeerState.INCOMING_CALL;
        // Both held states count as connected, so the buttons stay enabled while on hold and the
        // user can take the call off hold.
        boolean connected = state == CallPeerState.CONNECTED || CallPeerState.isOnHold(state);
        answerButton.setVisible(incoming);
        holdButton.setEnabled(connected);
        muteButton.setEnabled(connected);
        transferButton.setEnabled(connected);
        keypadButton.setEnabled(connected);
        // Selected only for holds made on this side, locally or mutually; a hold by the remote
        // side alone leaves the button unselected.
        holdButton.setSelected(state == CallPeerState.ON_HOLD_LOCALLY
            || state == CallPeerState.ON_HOLD_MUTUALLY);

        // A value of 0 means not yet connected; the time is set only once, so going on or off hold
        // does not restart the clock.
        if (connected && connectedTime == 0)
        {
            connectedTime = System.currentTimeMillis();
            durationTimer.start();
        }
    }

    private void updateDuration()
    {
        // Example: 3725 seconds gives 01:02:05. Hours are not wrapped, so 100 hours shows as 100.
        long seconds = (System.currentTimeMillis() - connectedTime) / 1000;
        durationLabel.setText(String.format("%02d:%02d:%02d",
            seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }

    /**
     * @return the call shown
     */
    public Call getCall()
    {
        return call;
    }

    @Override
    public void peerStateChanged(CallPeerChangeEvent evt)
    {
        // Events whose new value is not a state are ignored; the update is moved to the event
        // thread because it changes Swing components.
        Object newState = evt.getNewValue();
        if (newState instanceof CallPeerState)
        {
            SwingUtilities.invokeLater(() -> updateState((CallPeerState) newState));
        }
    }

    @Override
    public void peerDisplayNameChanged(CallPeerChangeEvent evt)
    {
    }

    @Override
    public void peerAddressChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * Closing the window hangs up the call; Escape does not.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // Escape leaves both the call and the window as they are; otherwise the call is hung up,
        // but the window is not disposed here.
        if (!isEscaped)
        {
            CallManager.hangupCall(call);
        }
    }

    @Override
    public void dispose()
    {
        // Stopping the timer first keeps it from calling updateDuration after the window is gone.
        durationTimer.stop();
        pushButton.unregister();
        // getCallPeers is called again for each removal because one pass uses up an iterator.
        // Listeners are removed from every current peer, though they were added only to the first.
        call.getCallPeers().forEachRemaining(peer -> peer.removeCallPeerListener(this));
        call.getCallPeers().forEachRemaining(peer -> peer.removePropertyChangeListener(muteListener));
        super.dispose();
    }

    private static String getI18NString(String key)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key);
        // Falls back to the key when there is no resource service or no string for it, so button
        // labels are never null.
        return text == null ? key : text;
    }
}
