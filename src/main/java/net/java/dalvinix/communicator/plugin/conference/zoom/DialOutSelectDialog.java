package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.Window;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.dalvinix.communicator.impl.gui.utils.AbstractCallContactInviteDialog;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Dialog where the user either picks a contact or types a number to dial out to. The result goes
 * to the callback. The static sResources is read when the class loads, so the activator must
 * already hold a bundle context by then.
 */
public class DialOutSelectDialog extends AbstractCallContactInviteDialog
{
    /**
     * Generated UID
     */
    private static final long serialVersionUID = -2502928067583594485L;

    private static final Logger sLog =
        Logger.getLogger(DialOutSelectDialog.class);

    /**
     * Resources service
     */
    private static final ResourceManagementService sResources =
        ZoomActivator.getResources();

    /**
     * Reference to the callback for notifying caller of number selection
     */
    private final DialOutSelectCallback mCallback;

    public interface DialOutSelectCallback
    {
        /**
         * Function notifies the caller of selected dial out phone number.
         * No validation is done on the phone number prior to calling this.
         * @param number Phone number from either the entered text or selected
         * contact.
         * @param name Display name of the selected contact, or null if a
         * number was entered
         */
        public void onTargetSelected(String number, String name);
    }

    /**
     * Launches dial out select dialog. On user input, callback function is
     * called (to hook back to conference for actual dial out)
     * @param callback Reference to callback for notifying caller
     */
    public DialOutSelectDialog(Window parent, DialOutSelectCallback callback)
    {
        super(parent,
              sResources.getI18NString(
                      "service.gui.conf.DIAL_OUT_TITLE"),
              sResources.getI18NString(
                      "service.gui.OK"));

        mCallback = callback;
    }

    /**
     * Pattern.matches requires the whole address to match the configured dial-out regex. The regex
     * is read again for each detail. A contact with no matching detail gives an empty list.
     */
    @Override
    protected List<UIContactDetail> getContactDetails(UIContact contact)
    {
        // Retrieve all contact details from super.
        List<UIContactDetail> detailsToMatch = super.getContactDetails(contact);

        // Strip details that do not match expected phone number.
        return detailsToMatch.stream()
               .filter(detail -> Pattern.matches(
                       ConfigurationUtils.getPhoneNumberDialOutRegex(),
                       detail.getAddress()))
               .collect(Collectors.toList());
    }

    /**
     * There are three outcomes. A selected contact always closes the dialog. Typed text closes it
     * only if a non-empty phoneNumber came with it. Anything else shows an error and leaves the
     * dialog open.
     */
    protected void okPressed(UIContact uiContact,
                             String enteredText,
                             String phoneNumber)
    {
        if (uiContact != null)
        {
            // We have a valid contact
            sLog.user("Dial-out contact selected: " + uiContact);
            // This may be null. The dialog still closes, but the callback is not called.
            String number = getNumberFromContact(uiContact);
            String name = uiContact.getDisplayName();

            // If a number was found notify caller.
            if (number != null)
            {
                mCallback.onTargetSelected(number, name);
            }

            // Dismiss the dialog
            setVisible(false);
            dispose();
        } else if ((enteredText != null) && (enteredText.length() > 0))
        {
            // No contact was selected so the text entered is assumed to be
            // some sort of number string.
            // Validate the phone number entered.
            if ((phoneNumber != null) && (phoneNumber.length() > 0))
            {
                sLog.user("Number selected for dial-out: " + phoneNumber);
                // The name is null for typed input, as the callback contract states.
                mCallback.onTargetSelected(phoneNumber, null);

                // Dismiss the dialog
                setVisible(false);
                dispose();
            }
            else
            {
                // The text was not empty but produced no phone number. The dialog stays open so
                // the user can correct it.
                sLog.info("Invalid number entered");

                // Show up an error message to the user.
                showError(
                        "service.gui.conf.DIAL_OUT_CONTACT_PICKER_ERROR",
                        "service.gui.ERROR_INVALID_NUMBER");
            }
        }
        else
        {
            sLog.info("No number entered");

            // Show up an error message to the user.
            showError(
                    "service.gui.conf.DIAL_OUT_CONTACT_PICKER_ERROR",
                    "service.gui.ERROR_NO_NUMBER");
        }
    }
}
