package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles the add/remove assistants logic for Zoom.
 *
 */
class ZoomAssistantHelper
{
    private static final Logger sLog = Logger.getLogger(ZoomAssistantHelper.class);

    /**
     * The CommPortal service indication name
     */
    private static final String SI_NAME = "Msph_Subscriber_CollaborationAssistant";

    /**
     * The name of the configuration property that we save the assistants list as
     */
    private static final String ASSISTANTS_PROPERTY_NAME =
            "net.java.dalvinix.communicator.plugin.conference.impls.assistants";

    /**
     * The lowest CommPortal version to support assistants
     */
    private static final CommPortalVersion LOWEST_COMMPORTAL_VERSION = new CommPortalVersion("9.3.20");

    /**
     * The possible actions to send to CommPortal to modify the assistants list.
     */
    private enum CommPortalAction
    {
        ADD
        {
            @Override
            public String toString()
            {
                // This text is sent as the "_Action" value, so changing it changes the request.
                // Renaming the constant does not.
                return "apply";
            }
        },

        REMOVE
        {
            @Override
            public String toString()
            {
                // Sent as the "_Action" value for removals.
                return "delete";
            }
        }
    }

    /**
     * The possible errors allowed to be displayed from this helper class.
     */
    enum AssistantError
    {
        NETWORK_ERROR,
        COMMPORTAL_ERROR,
        MALFORMED_DATA,
        FAILED_TO_REMOVE
        {
            @Override
            String getMessageResourceID()
            {
                return "service.gui.conf.REMOVE_ASSISTANT_ERROR";
            }
        },
        FAILED_TO_ADD_ANY
        {
            @Override
            String getMessageResourceID()
            {
                return "service.gui.conf.ADD_ASSISTANT_ERROR";
            }
        };

        /**
         * NETWORK_ERROR, COMMPORTAL_ERROR and MALFORMED_DATA all use this shared message.
         */
        String getMessageResourceID()
        {
            return "service.gui.conf.NO_CONNECTION_ASSISTANT_ERROR";
        }
    }

    CommPortalService mCommPortalService;
    MetaContactListService mContactListService;
    ResourceManagementService mResources;
    PhoneNumberUtilsService mPhoneNumberUtils;
    ConfigurationService mConfigurationService;
    AnalyticsService mAnalyticsService;

    /**
     * Services are fetched once here. getServices can be called again to refresh the references.
     */
    ZoomAssistantHelper() {
        getServices();
    }

    /**
     * Helper method to get the necessary services.
     */
    void getServices()
    {
        mCommPortalService = ConferenceActivator.getCommPortalService();
        mContactListService = ConferenceActivator.getContactListService();
        mResources = ConferenceActivator.getResources();
        mPhoneNumberUtils = ConferenceActivator.getPhoneNumberUtilsService();
        mConfigurationService = ConferenceActivator.getConfigService();
        mAnalyticsService = ConferenceActivator.getAnalyticsService();
    }

    /**
     * Whether the current user can use assistants
     * @return whether assistants are supported
     */
    boolean areAssistantsSupported()
    {
        // The server version is checked only when the user is in a business group.
        return isInEASBusinessGroup() && doesServerSupportAssistants();
    }

    /**
     * Only EAS users in a business group can use assistants.
     *
     * @return whether the user is an EAS user in a business group
     */
    private boolean isInEASBusinessGroup()
    {
        // Calling equals on the literal keeps a null subscriber type from throwing.
        return "BusinessGroupLine".equals(getSubscriberType()) && getEASBusinessGroup() != null;
    }

    /**
     * Get the business group of the current user.
     *
     * @return the business group
     */
    String getEASBusinessGroup()
    {
        return ConfigurationUtils.getEASBusinessGroup();
    }

    /**
     * Get the subscriber type.
     *
     * @return the subscriber type
     */
    String getSubscriberType()
    {
        return ConfigurationUtils.getSubscriberType();
    }

    /**
     * Does the server support assistants? Compares the latest CommPortal version against the
     * lowest version that supports assistants. If the version is unknown, assistants are not
     * supported.
     *
     * @return whether assistants are supported
     */
    private boolean doesServerSupportAssistants()
    {
        CommPortalVersion latestVersion = mCommPortalService.getLatestVersion();
        // An unknown version means no support; exactly 9.3.20 counts as supported.
        return latestVersion != null && latestVersion.compareTo(LOWEST_COMMPORTAL_VERSION) >= 0;
    }

    /**
     * Attempts to add a contact to the zoom assistants. If the selected contact has a work
     * number that matches a single business group contact, only that number is used. Otherwise
     * we attempt to add all of the contact's phone numbers.
     *
     * @param uiContact the contact to add
     * @param assistantsReceivedCallback the callback for when the assistant list has changed
     * @param errorCallback the error callback to handle
     */
    void addAssistant(UIContact uiContact,
                      Consumer<Map<String, String>> assistantsReceivedCallback,
                      Consumer<AssistantError> errorCallback)
    {
        sLog.info("Adding contact: " + uiContact);
        mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ADD_ASSISTANT);

        // Assumes the contact's descriptor is a SourceContact; any other descriptor fails the
        // cast.
        SourceContact descriptor = (SourceContact) uiContact.getDescriptor();
        // A set, so a number listed under several details is sent once.
        Set<String> allNumbers = new HashSet<>();
        String preferredNumber = null;

        for (ContactDetail detail : descriptor.getContactDetails())
        {
            if (ContactDetail.Category.Phone.equals(detail.getCategory()))
            {
                String phoneNumber = detail.getDetail();
                if (detail.getSubCategories().contains(ContactDetail.SubCategory.Work))
                {
                    // Prefer a work number that belongs to exactly one business group contact
                    List<MetaContact> matchedContacts =
                            mContactListService.findMetaContactByNumber(phoneNumber);
                    // Only a work number that matches exactly one contact, and that contact has a
                    // BG contact, is preferred. A work number matching none or several contacts is
                    // kept as an ordinary number.
                    if (matchedContacts.size() == 1 && matchedContacts.get(0).getBGContact() != null)
                    {
                        preferredNumber = phoneNumber;
                        // Stops scanning at the first preferred number. allNumbers may be
                        // incomplete at that point, but it is not used on this path.
                        break;
                    }
                }
                allNumbers.add(phoneNumber);
            }
        }

        if (preferredNumber != null)
        {
            sLog.info("Adding BG contact, number: " + preferredNumber);
            sendAssistantsUpdateToCommPortal(CommPortalAction.ADD,
                                             Collections.singleton(preferredNumber),
                                             assistantsReceivedCallback,
                                             errorCallback);
        }
        else
        {
            sLog.info("Attempting to add all numbers: " + allNumbers);
            // If the contact has no phone numbers, an empty list is posted, and the check that
            // follows reports FAILED_TO_ADD_ANY.
            sendAssistantsUpdateToCommPortal(CommPortalAction.ADD,
                                             allNumbers,
                                             assistantsReceivedCallback,
                                             errorCallback);
        }
    }

    /**
     * Sends off a request to CommPortal to remove an assistant.
     *
     * @param number the number to remove
     * @param assistantsReceivedCallback the callback once the assistants list has updated
     * @param errorCallback callback to handle any errors that occur
     */
    void removeAssistant(String number,
                         Consumer<Map<String, String>> assistantsReceivedCallback,
                         Consumer<AssistantError> errorCallback)
    {
        sLog.info("Attempting to remove assistant " + number);
        mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_REMOVE_ASSISTANT);

        sendAssistantsUpdateToCommPortal(CommPortalAction.REMOVE,
                                         Collections.singleton(number),
                                         assistantsReceivedCallback,
                                         errorCallback);
    }

    /**
     * Sends the request to CommPortal to add or remove the given numbers to/from the assistants
     * list
     *
     * @param action the action to perform
     * @param numbers the numbers to add or remove
     * @param assistantsReceivedCallback the callback once the assistants list has updated
     * @param errorCallback callback to handle any errors that occur
     */
    private void sendAssistantsUpdateToCommPortal(final CommPortalAction action,
                                                  final Collection<String> numbers,
                                                  Consumer<Map<String, String>> assistantsReceivedCallback,
                                                  Consumer<AssistantError> errorCallback)
    {
        // The parameters are final because this anonymous class captures them for the later
        // getData and result callbacks.
        CPDataSenderCallback cpDataSenderCallback = new CPDataSenderCallback() {
            /**
             * Get all the assistant data
             *
             * @param siName the SI name that was passed to CommPortal service
             * @return the data to send to the CommPortal service
             */
            @Override
            public String getData(String siName)
            {
                JSONArray assistantsArray = new JSONArray();

                for (String number : numbers)
                {
                    // Each number is formatted for CommPortal only in the request body. The check
                    // after the re-read compares the numbers as passed in.
                    String formattedNumber = mPhoneNumberUtils.formatNumberToSendToCommPortal(number);

                    JSONObject assistantObject = new JSONObject();
                    assistantObject.put("Number", formattedNumber);
                    assistantsArray.add(assistantObject);
                }

                sLog.debug("Requesting add/remove assistants: " + assistantsArray);

                JSONObject mainObject = new JSONObject();
                mainObject.put("Assistant", assistantsArray);
                mainObject.put("_Action", action.toString());
                // The body has the form {"Assistant":[{"Number":"..."}],"_Action":"apply"}, with
                // "delete" instead of "apply" for REMOVE.
                return mainObject.toJSONString();
            }

            /**
             * Once the data is successfully sent to the server, our app will pull the latest
             * list of assistants so that it can determine whether to display them or an error.
             *
             * @param result the result received
             * @return always true
             */
            @Override
            public boolean onDataSent(final String result)
            {
                sLog.info("Received result: " + result);
                // Returns true once the re-read has been started; its outcome arrives later
                // through the callbacks.
                getAndCheckAssistants(action, numbers, assistantsReceivedCallback, errorCallback);
                return true;
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Received CP data error: " + error);
                // A failed post still re-reads the list rather than reporting an error directly,
                // so the result is judged by what the server now holds.
                getAndCheckAssistants(action, numbers, assistantsReceivedCallback, errorCallback);
            }

            @Override
            public String getSIName()
            {
                return SI_NAME;
            }

            @Override
            public String getCommPortalVersion()
            {
                // Kept equal to LOWEST_COMMPORTAL_VERSION, the first version that supports this
                // service indication.
                return "9.3.20";
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        // A network failure on the post reports NETWORK_ERROR and does not re-read the list.
        mCommPortalService.postServiceIndication(cpDataSenderCallback,
                                                 error -> errorCallback.accept(AssistantError.NETWORK_ERROR),
                                                 true);
    }

    /**
     * Once we've added or removed from the assistants list, query CommPortal for the latest
     * list to make sure our action was successful.
     *
     * @param action the action attempted
     * @param numbers the numbers attempted to be added or removed
     * @param assistantsReceivedCallback the callback once the assistants list has updated
     * @param errorCallback callback to handle any errors that occur
     */
    private void getAndCheckAssistants(final CommPortalAction action,
                                       final Collection<String> numbers,
                                       Consumer<Map<String, String>> assistantsReceivedCallback,
                                       Consumer<AssistantError> errorCallback)
    {
        Consumer<Collection<String>> successCallback = assistants -> {
            if (CommPortalAction.ADD.equals(action))
            {
                // ADD counts as success if at least one of the requested numbers is now in the
                // server list, so a partial add (say 1 of 3 numbers) raises no error. REMOVE fails
                // if any requested number is still present.
                if (!numbers.stream().anyMatch(assistants::contains)) {
                    errorCallback.accept(AssistantError.FAILED_TO_ADD_ANY);
                }
            }
            else if (CommPortalAction.REMOVE.equals(action))
            {
                if (numbers.stream().anyMatch(assistants::contains))
                {
                    errorCallback.accept(AssistantError.FAILED_TO_REMOVE);
                }
            }
            // The fresh list is saved and delivered even after an error callback, so the caller
            // can get an error and then the current list.
            handleReceivedAssistants(assistants, assistantsReceivedCallback);
        };

        requestAssistantsListFromCommPortal(successCallback, errorCallback);
    }

    /**
     * Read the list of assistants from the locally saved copy. Then query CommPortal
     * for an up to date copy, and update the locally saved list.
     *
     * @param assistantsReceivedCallback callback to handle the successful receiving of the data
     * @param errorCallback callback to handle any errors that occur
     */
    void getAssistants(Consumer<Map<String, String>> assistantsReceivedCallback,
                       Consumer<AssistantError> errorCallback)
    {
        // Load the saved list first
        Object rawStoredData = mConfigurationService.user().getProperty(ASSISTANTS_PROPERTY_NAME);

        if (rawStoredData != null)
        {
            // The saved value is the string form of the collection written by
            // handleReceivedAssistants, for example "[123, 456]". Removing all spaces means a
            // number that held spaces comes back without them.
            String assistantsString = (String) rawStoredData;
            sLog.debug("Found assistants in properties: " + assistantsString);

            // Convert "[123, 456, 789]" --> "123,456,789"
            String commaSeparatedAssistants =
                    ((String) assistantsString).replace("[", "").replace("]", "").replace(" ", "");

            // "123,456,789" --> ["123", "456", "789"]
            Collection<String> assistantsFromProperties;
            // "[]" becomes "" here. Without this check "".split(",") would give one empty string
            // and show a blank assistant.
            if (!commaSeparatedAssistants.isEmpty())
            {
                assistantsFromProperties = Arrays.asList(commaSeparatedAssistants.split(","));
            }
            else
            {
                // Nothing was saved, so use an empty list
                assistantsFromProperties = new ArrayList<>();
            }
            // When a saved copy exists the callback runs twice: first with the saved list, then
            // with the server list. Without a saved copy it runs only for the server list.
            assistantsReceivedCallback.accept(getAssistantsMap(assistantsFromProperties));
        }

        // Query CommPortal for the up to date list
        requestAssistantsListFromCommPortal(assistants -> handleReceivedAssistants(assistants,
                                                                                   assistantsReceivedCallback),
                                            errorCallback);
    }

    /**
     * Query CommPortal for the latest assistants list
     *
     * @param successCallback callback to handle a successful update
     * @param errorCallback callback to handle any errors that occur
     */
    private void requestAssistantsListFromCommPortal(Consumer<Collection<String>> successCallback,
                                                     Consumer<AssistantError> errorCallback)
    {
        CPDataGetterCallback cpDataGetterCallback = new CPDataGetterCallback() {
            @Override
            public boolean onDataReceived(final String data)
            {
                sLog.debug("Received data: " + data);
                try
                {
                    // A set, so a number listed in several entries is reported once.
                    Set<String> assistantNumbers = new HashSet<>();
                    // The response is expected to be an array of objects, each with a "data"
                    // object. An entry whose data has no "Assistant" array adds nothing, so an
                    // empty result is a valid empty list.
                    JSONArray returnedJSON = (JSONArray) new JSONParser().parse(data);
                    for (Object object : returnedJSON)
                    {
                        JSONObject dataObject = (JSONObject) ((JSONObject) object).get("data");
                        JSONArray assistants = (JSONArray) dataObject.get("Assistant");
                        if (assistants != null)
                        {
                            for (Object assistant : assistants)
                            {
                                Object assistantNumberObject = ((JSONObject) assistant).get("Number");
                                String assistantNumber = assistantNumberObject.toString();
                                assistantNumbers.add(assistantNumber);
                            }
                        }
                    }

                    successCallback.accept(assistantNumbers);
                }
                catch (ParseException e)
                {
                    // Only a parse failure maps to MALFORMED_DATA; the method returns true either
                    // way.
                    errorCallback.accept(AssistantError.MALFORMED_DATA);
                }
                return true;
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Received CP data error: " + error);
                errorCallback.accept(AssistantError.COMMPORTAL_ERROR);
            }

            @Override
            public String getSIName()
            {
                return SI_NAME;
            }

            @Override
            public String getCommPortalVersion()
            {
                // Must match the version used for posting and LOWEST_COMMPORTAL_VERSION.
                return "9.3.20";
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        mCommPortalService.getServiceIndication(cpDataGetterCallback,
                                                error -> errorCallback.accept(AssistantError.NETWORK_ERROR),
                                                true);
    }

    /**
     * Update the locally saved list and pass the assistants with their display names to the
     * callback.
     *
     * @param assistantNumbers the assistant numbers received
     * @param assistantsReceivedCallback callback to handle the successful receiving of the data
     */
    private void handleReceivedAssistants(Collection<String> assistantNumbers,
                                          Consumer<Map<String, String>> assistantsReceivedCallback)
    {
        // Update the saved assistants list
        mConfigurationService.user().setProperty(ASSISTANTS_PROPERTY_NAME, assistantNumbers);

        // The property is written before the callback, so a later getAssistants call starts from
        // this list.
        assistantsReceivedCallback.accept(getAssistantsMap(assistantNumbers));
    }

    /**
     * Get a map that maps assistant numbers to contact names or the formatted name
     *
     * @param assistantNumbers the assistant numbers to map
     * @return the map
     */
    private Map<String, String> getAssistantsMap(Collection<String> assistantNumbers)
    {
        // Map from assistant number to the appropriate name to display either the display name
        //  for one number, or the desired 'X or N others'
        Map<String, String> displayNames = new TreeMap<>();

        for (String assistantNumber : assistantNumbers)
        {
            List<MetaContact> metaContacts = mContactListService.findMetaContactByNumber(assistantNumber);
            String displayName;
            if (metaContacts.isEmpty())
            {
                // A number with no matching contact is shown as the number itself.
                displayName = assistantNumber;
            }
            else
            {
                String firstDisplayName = metaContacts.get(0).getDisplayName();
                if (metaContacts.size() == 1)
                {
                    displayName = firstDisplayName;
                }
                else if (metaContacts.size() == 2)
                {
                    // Exactly two matches use the fixed "or 1 other" string, so only the first
                    // name is passed.
                    displayName = mResources.getI18NString("impl.protocol.sip.X_OR_1_OTHER",
                                                            new String[]{ firstDisplayName });
                }
                else
                {
                    // The count passed is the number of other matches, excluding the first
                    // contact. With 4 matching contacts the arguments are the first name and "3".
                    displayName = mResources.getI18NString("impl.protocol.sip.X_OR_N_OTHERS",
                                                           new String[]{ firstDisplayName,
                                                                         Integer.toString(metaContacts.size() - 1) });
                }
            }
            displayNames.put(assistantNumber, displayName);
        }
        return displayNames;
    }
}
