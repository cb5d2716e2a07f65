/*
 * Shows a transfer screen inside a call panel and drives a call transfer by sending DTMF tone
 * sequences from background threads. transfer swaps the call view out for the transfer panel and
 * starts sending "##", the number and "#". The Complete button waits for that sequence and then
 * hangs up. Cancel waits for it, sends "*1" and puts the call view back. setCallViewPanel must be
 * called before transfer does anything, tones only sound while a DTMF handler is set, and isBusy
 * reads the two thread fields to report whether either sequence is still playing.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;

public class CallTransferManager {

    private final CallPanel callPanel;
    
    private final JButton cancelButton;
    private final JButton completeButton;
    
    private final JLabel status;
    
    /**
     * Thread sending the transfer sequence; it is null when none was started, or after Complete or
     * Cancel has waited for it.
     */
    private TransferThread transferThread;
    /**
     * Thread sending the cancel sequence; it is set and cleared again inside cancelTransfer, so
     * isBusy only sees it while that method is waiting.
     */
    private TransferThread cancelThread;
    
    private JPanel transferPanel;
    
    private JPanel callViewPanel;
    
    /**
     * Read by the sending threads for each symbol; while it is null a sequence runs through
     * without sound and without any delay.
     */
    private DTMFHandler dtmfHandler;
    
    public CallTransferManager(CallPanel cp) {
        this.callPanel = cp;
        transferThread = null;
        cancelThread = null;
        
        Image transferIcon = UIUtils.scaleImage(
                ImageLoader.getImage(ImageLoader.TRANSFER_CALL_BUTTON),
                1.0F);
        
        // The Cancel button draws its icon as a circle on top of the default painting and passes
        // the pressed state for visual feedback.
        this.cancelButton = new JButton() {
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                UIUtils.drawCircleButton(
                        g, getWidth(), getHeight(), transferIcon,
                        this, getModel().isPressed());
            }
        };
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelTransfer();
            }
        });
        
        Image completeIcon = UIUtils.scaleImage(
                ImageLoader.getImage(ImageLoader.HANGUP_BUTTON_BG),
                1.0F);
        
        this.completeButton = new JButton() {
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                int w = this.getWidth();
                int h = this.getHeight();
                
                // The Complete button is drawn by UIUtils with the hang-up image and colors,
                // reflecting both the pressed and the enabled state.
                UIUtils.drawButton(
                        g, this, w, h, new ImageIcon(completeIcon),
                        null,
                        UIUtils.VIP_VOIP_BACKGROUND_COLOR,
                        UIUtils.HANGUP_BUTTON_COLOR, UIUtils.ITEM_SELECTED_COLOR,
                        100,
                        this.getModel().isPressed(),
                        this.isEnabled());
            }
        };
        this.completeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                completeTransfer();
            }
        });
        
        this.status = new JLabel("");
        this.status.setForeground(Color.white);
        
        // Hidden until transfer shows it, at which point it takes the call view's place in the
        // south of the call panel.
        this.transferPanel = new JPanel(new BorderLayout());
        this.transferPanel.setOpaque(true);
        this.transferPanel.setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
        this.transferPanel.setPreferredSize(new Dimension(50, 430));
        this.transferPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.transferPanel.setVisible(false);
        
        completeButton.setPreferredSize(new Dimension(60, 60));
        cancelButton.setPreferredSize(new Dimension(60, 60));
        
        JPanel panel = new TransparentPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
        JPanel labelPanel = new TransparentPanel();
        labelPanel.setOpaque(true);
        labelPanel.setBackground(panel.getBackground());
        labelPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        labelPanel.add(status);
        panel.add(labelPanel, BorderLayout.NORTH);
        
        JPanel cancelButtonPanel = new JPanel(new BorderLayout());
        cancelButtonPanel.setOpaque(true);
        cancelButtonPanel.setBackground(panel.getBackground());
        cancelButtonPanel.setBorder(BorderFactory.createEmptyBorder(100, 50, 10, 50));
        cancelButtonPanel.add(cancelButton);
        JLabel cancelLabel = new JLabel("Cancel");
        cancelLabel.setForeground(Color.white);
        JPanel cancelLabelPanel = new TransparentPanel(new BorderLayout());
        cancelLabelPanel.setOpaque(true);
        cancelLabelPanel.add(cancelLabel);
        cancelLabelPanel.setBackground(panel.getBackground());
        cancelLabelPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        cancelButtonPanel.add(cancelLabelPanel, BorderLayout.SOUTH);
        panel.add(cancelButtonPanel, BorderLayout.WEST);
        
        
        JPanel completeButtonPanel = new JPanel(new BorderLayout());
        completeButtonPanel.setOpaque(true);
        completeButtonPanel.setBackground(panel.getBackground());
        completeButtonPanel.setBorder(BorderFactory.createEmptyBorder(100, 50, 10, 50));
        completeButtonPanel.add(completeButton, BorderLayout.CENTER);
        JLabel completeLabel = new JLabel("Complete");
        completeLabel.setForeground(Color.white);
        JPanel completeLabelPanel = new TransparentPanel(new BorderLayout());
        completeLabelPanel.setOpaque(true);
        completeLabelPanel.add(completeLabel);
        completeLabelPanel.setBackground(panel.getBackground());
        completeLabelPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
        completeButtonPanel.add(completeLabelPanel, BorderLayout.SOUTH);
        panel.add(completeButtonPanel, BorderLayout.EAST);
        
        // Resulting layout: the status label on top, Cancel on the left and Complete on the right,
        // all placed at the bottom of the transfer panel.
        panel.setBorder(BorderFactory.createEmptyBorder(100, 40, 50, 40));
        
        this.transferPanel.add(panel, BorderLayout.SOUTH);
    }
    
    /**
     * True while either DTMF sequence is still playing; a finished thread and a field reset to
     * null both count as idle.
     */
    public boolean isBusy() {
        return (transferThread != null && !transferThread.isDone()) ||
               (cancelThread != null && !cancelThread.isDone());
    }
    
    public void setCallViewPanel(JPanel panel) {
        this.callViewPanel = panel;
    }

    /**
     * Set the DTMFHandler
     * @param h the DTMFHandler
     */
    public void setDTMFHandler(DTMFHandler h) {
        this.dtmfHandler = h;
    }

    /**
     * initiate transfer to a contact
     * @param contactDetail
     */
    public void transfer(UIContactDetail contactDetail) {
        // Without a call view there is nothing to swap back to on cancel, so the request is
        // dropped; a null contact is ignored as well.
        if (callViewPanel == null)
            return;
        if (contactDetail != null) {
            callViewPanel.setVisible(false);
            transferPanel.setVisible(true);
            callPanel.add(transferPanel, BorderLayout.SOUTH);
            callPanel.revalidate();
            
            // Example: if the extracted number is 1234, the sequence is ##1234#, seven symbols at
            // 250 ms each, so about 1.75 s of tones.
            String address = UIUtils.extractNumber(contactDetail.getAddress());
            status.setText("transfering (" + address + ") ...");
            String sequence = String.format("##%s#", address);
            transferThread = sendDtmfSequence(sequence);
        }
    }
    
    /**
     * complete transfer
     */
    private void completeTransfer() {
        // Waits up to 10 s for the transfer digits to finish so the hangup doesn't cut them off,
        // then ends the call through the call panel.
        status.setText("complete");
        if (transferThread != null) {
            transferThread.waitStop();
            transferThread = null;
        }
        callPanel.actionPerformedOnHangupButton(false);
    }
    
    /**
     * cancel transfer
     */
    private void cancelTransfer() {
        // Runs on the event thread from the Cancel button and blocks it until a transfer sequence
        // still running has ended, so the tones don't interleave, and then until "*1" has been
        // sent (about 0.5 s). Each wait gives up after 10 s. The null check on cancelThread always
        // passes, since sendDtmfSequence never returns null.
        if (transferThread != null) {
            transferThread.waitStop();
            transferThread = null;
        }
        cancelThread = sendDtmfSequence("*1");
        if (cancelThread != null) {
            cancelThread.waitStop();
            cancelThread = null;
        }
        // Reverses the swap done in transfer: the call view goes back to the south of the call
        // panel and the transfer panel is hidden.
        callViewPanel.setVisible(true);
        transferPanel.setVisible(false);
        callPanel.add(callViewPanel, BorderLayout.SOUTH);
        callPanel.revalidate();
    }
    
    /**
     * launch a thread to send a sequence of DTMF tones
     * @param sequence
     * @return the started thread
     */
    private TransferThread sendDtmfSequence(String sequence) {
        // The thread is started at once; callers keep the returned reference so they can wait on
        // it or ask isDone.
        TransferThread t = new TransferThread(sequence);
        t.start();
        return t;
    }
    
    /**
     * thread for send a sequence of DTMF tones
     */
    private class TransferThread extends Thread {
        private final String sequence;
        /**
         * Guarded by this object's lock, so isDone, called from other threads, sees the update
         * made at the end of run.
         */
        private boolean done = false;
        
        public TransferThread(String sequence) {
            this.sequence = sequence;
        }
        
        /**
         * is thread done
         * @return true if done, false else
         */
        public synchronized boolean isDone() {
            return done;
        }
        
        /**
         * run thread: send DTMF tones for each symbol
         */
        @Override
        public void run() {
            // Each symbol plays for 50 ms and is followed by a 200 ms gap, 250 ms per symbol. Any
            // exception, an interrupt during sleep included, ends the sequence early, but done is
            // still set.
            try {
                for (int i = 0; i < sequence.length(); i++) {
                    if (dtmfHandler != null) {
                        // The char is turned into a one-symbol String for the handler.
                        dtmfHandler.startSendingDtmfTone(sequence.charAt(i) + "");
                        Thread.sleep(50);
                        dtmfHandler.stopSendingDtmfTone();
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) { }
            synchronized(this) {
                done = true;
            }
        }
        
        /**
         * wait thread terminating
         */
        public void waitStop() {
            try {
                // Waits at most 10 s; if the thread is still running after that, the caller goes
                // on anyway while the thread keeps sending.
                join(10000);
            } catch (Exception e) { }
        }
    }
}
