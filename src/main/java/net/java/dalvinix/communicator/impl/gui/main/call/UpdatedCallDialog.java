/*
 * Builds a dialog telling the user that the peers of an existing call are updating it to add
 * video, and lets the user accept or refuse. The constructor registers the dialog as a call
 * listener on the call's basic telephony operation set, so that callEnded can dispose it when that
 * same call ends. It then fills the inherited call label with peer names, a photo and the accept
 * and refuse button images. Accepting turns on local video for each SIP peer before answering the
 * updated call through CallManager.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerMediaHandlerSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.CallPeerSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.service.neomedia.MediaUseCase;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.skin.Skinnable;

/**
 * Dialog for updating a call.
 *
 */
public class UpdatedCallDialog
    extends PreCallDialog
    implements
        ActionListener,
        CallListener,
        Skinnable
{

    /**
     * The call whose update this dialog presents. callEnded compares events against it to decide
     * whether to close, and its peers are iterated both when building the label and when
     * accepting.
     */
    private final Call incomingCall;

    /**
     * Creates a new instance of this class, by specifying the call and the
     * associated call event.
     *
     * @param call the call
     * @param event the associated call event
     */
    public UpdatedCallDialog(Call call, CallEvent event)
    {
        // The title is the application name followed by the localized updating-call status text in
        // lower case.
        super(
             GuiActivator.getResources().getSettingsString(
                 "service.gui.APPLICATION_NAME") + " " +
             GuiActivator.getResources().getI18NString( "service.gui.UPDATING_CALL_STATUS" ).toLowerCase()
             , false);

        incomingCall = call;

        // The listener is registered on the provider's telephony operation set rather than on the
        // call, so callEnded hears about every call of that provider and has to filter by
        // equality.
        OperationSetBasicTelephony<?> telephonyOpSet
                = (OperationSetBasicTelephony<?>) call.getProtocolProvider()
                    .getOperationSet(OperationSetBasicTelephony.class);
        telephonyOpSet.addCallListener(this);

        initCallLabel(getCallLabel());
    }

    /**
     * Peers other than the last contribute their display name and a comma. The last peer gets a
     * name from JalletecUtils, wrapped in HTML with a line break and the localized adding-video
     * text, and its picture decides the icon. Called from the constructor and again from loadSkin.
     */
    private void initCallLabel(final JLabel callLabel)
    {
        Iterator<? extends CallPeer> peersIter = incomingCall.getCallPeers();

        String text = "";

        // The default photo is scaled to fit 40x45. It is kept only when the last peer has no
        // stored image.
        ImageIcon imageIcon = ImageUtils.scaleIconWithinBounds(
            ImageLoader.getImage(ImageLoader.DEFAULT_USER_PHOTO),
            40, 45);

	// Becomes true once any peer is followed by another, meaning the call has at least two peers.
	// In that case the localized are-calling text is appended after the loop.
	boolean hasMorePeers = false;
        while (peersIter.hasNext())
        {
            final CallPeer peer = peersIter.next();

            // Calling hasNext inside the loop is how the last peer is told apart from the others.
            if (peersIter.hasNext())
            {
                text = callLabel.getText()
                    + peer.getDisplayName() + ", ";
		hasMorePeers = true;
            }
            else
            {
	         String peerName = JalletecUtils.createDisplayName( peer, true );
                text = "<html>" + callLabel.getText()
                        + peerName + "<br>"
                        + GuiActivator.getResources().getI18NString("service.gui.IS_ADDINGVIDEO") + "</html>";

                // A non-empty stored image replaces the icon at 50x50. Otherwise the label is
                // handed to TreeContactList.setSourceContactImage on a new thread, so the lookup
                // does not run on the calling thread.
                byte[] image = CallManager.getPeerImage(peer);
                if (image != null && image.length > 0)
                    imageIcon = ImageUtils.scaleImageWithinBounds(image, 50, 50);
                else
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            TreeContactList.setSourceContactImage(
                                peer.getAddress(),
                                callLabel,
                                50, 50);
                        }
                    }).start();
                }
            }
        }

	if (hasMorePeers) {
		text +=
                    GuiActivator.getResources().getI18NString("service.gui.ARE_CALLING");
	}

        callLabel.setIcon(imageIcon);
        callLabel.setText(text);

         // Both dialog buttons get the accept and refuse video-add images in place of their
         // defaults.
         setButtonImage(
                 ImageLoader.getImage( ImageLoader.ACCEPT_VIDEO_ADD ), PreCallDialog.ButtonType.OK );
         setButtonImage(
                 ImageLoader.getImage( ImageLoader.REFUSE_VIDEO_ADD ), PreCallDialog.ButtonType.NO );
    }

    /**
     * Listens for <tt>CallEvent</tt>. Once the call of this dialog has ended,
     * closes this dialog.
     *
     * @param event the CallEvent that notified us
     */
    public void callEnded(CallEvent event)
    {
        Call sourceCall = event.getSourceCall();
        // This equality check is what limits disposal to this dialog's own call among all the
        // calls the provider reports.
        if( sourceCall.equals(incomingCall))
            dispose();
    }

    public void incomingCallReceived(CallEvent event)
    {}

    public void outgoingCallCreated(CallEvent event)
    {}

    /**
     * Reloads icons.
     */
    public void loadSkin()
    {
        // Rebuilds the label text, the icon and the button images.
        initCallLabel(getCallLabel());
    }

    /**
     * When call button pressed.
     * @param isVideo is video call.
     */
    public void callButtonPressed(boolean isVideo)
    {
         // For each SIP peer, enables local video transmission on its media handler and allows
         // local video on its call for the CALL use case. Peers of other types are skipped.
         Iterator<? extends CallPeer> callPeerIter = incomingCall.getCallPeers();

        while (callPeerIter.hasNext())
        {
            CallPeer callPeer = callPeerIter.next();

            if ( callPeer instanceof CallPeerSipImpl ) {
                try {

                    ((CallPeerMediaHandlerSipImpl)((CallPeerSipImpl)callPeer).getMediaHandler())
                            .setLocalVideoTransmissionEnabled( true );

                    ((CallSipImpl)((CallPeerSipImpl)callPeer).getCall())
                            .setLocalVideoAllowed( true, MediaUseCase.CALL );
                }    catch ( OperationFailedException ex ) {
                    // A failure is logged for that peer only and the loop goes on to the next one.
                    Logger.getLogger( UpdatedCallDialog.class.getName() )
                            .log( Level.SEVERE, null, ex );
                }

            }
              
        }

        // Runs after the loop whether or not any peer had video enabled.
        CallManager.answerUpdatedCall( incomingCall );
    }
    
    /**
     * When video call button pressed.
     */
    public void videoCallButtonPressed()
    {
    }

    /**
     * When hangup button pressed.
     */
    public void hangupButtonPressed()
    {
        CallManager.answerUpdatedCall( incomingCall );
    }

    public void updatingCallReceived( CallEvent event )
    {}

}
