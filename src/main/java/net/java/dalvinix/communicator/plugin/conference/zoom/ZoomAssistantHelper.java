package net.java.dalvinix.communicator.plugin.conference.zoom;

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
import java.util.stream.Collectors;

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
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A helper class for the conference users to manage assistants,
 * mostly providing a wrapper around communication with the CommPortal.
 */
class ZoomAssistantHelper
{
    private final static Logger sLog
            = Logger.getLogger(ZoomAssistantHelper.class);

    /**
     * The assistants service indication name.
     */
    private static final String SI_NAME = "Msph_Subscriber_CollaborationAssistant";

    /**
     * The name of the property holding the Zoom assistants numbers.
     */
    private static final String ASSISTANTS_PROPERTY_NAME = "net.java.dalvinix.communicator.plugin.conference.impls.assistants";

    /**
     * The actions that can be performed when communicating with the CommPortal.
     */
    private enum CommPortalAction
    {
        /**
         * Add an assistant.
         */
        ADD {
            @Override
            public String toString()
            {
                // This is the "_Action" value sent in the request body for an add.
                return "apply";
            }
        },
        /**
         * Remove an assistant.
         */
        REMOVE {
            @Override
            public String toString()
            {
                // This is the "_Action" value sent in the request body for a removal.
                return "delete";
            }
        }
    }

    /**
     * The errors that can occur when communicating with the Comm Portal.
     * Each value serves as a key to the error message that should be shown to the user when that error occurs.
     */
    enum AssistantError
    {
        /**
         * There was a network issue.
         */
        NETWORK_ERROR,

        /**
         * There was a CommPortal error.
         */
        COMMPORTAL_ERROR,

        /**
         * The CommPortal returned data that did not contain the needed information.
         */
        MALFORMED_DATA,

        /**
         * The CommPortal replied to the remove-an-assistant request, but the assistant was not actually removed.
         */
        FAILED_TO_REMOVE {
            @Override
            String getMessageResourceID()
            {
                return "service.gui.conf.REMOVE_ASSISTANT_ERROR";
            }
        },

        /**
         * The CommPortal did not add any assistants when asked to add them.
         */
        FAILED_TO_ADD_ANY {
            @Override
            String getMessageResourceID()
            {
                return "service.gui.conf.ADD_ASSISTANT_ERROR";
            }
        };

        /**
         * Get the key of the error message in the resources.
         *
         * @return the string ID.
         */
        String getMessageResourceID()
        {
            // The default message, used by NETWORK_ERROR, COMMPORTAL_ERROR and MALFORMED_DATA.
            return "service.gui.conf.NO_CONNECTION_ASSISTANT_ERROR";
        }
    }

    /**
     * The lowest version of the CommPortal that offers an endpoint needed to handle assistants.
     */
    private static final CommPortalVersion LOWEST_COMMPORTAL_VERSION = new CommPortalVersion("9.3.20");

    /**
     * The CommPortal service.
     * Will be used to send/receive Zoom assistant information from the Comm Portal.
     */
    CommPortalService mCommPortalService;

    /**
     * The Contact list service.
     * Will be used to match between contact numbers and names.
     */
    MetaContactListService mContactListService;

    /**
     * The Resources service. Will be used to fetch strings.
     */
    ResourceManagementService mResources;

    /**
     * The Phone Number Utils service.
     * Will be used to format a phone number as needed.
     */
    PhoneNumberUtilsService mPhoneNumberUtils;

    /**
     * The Configuration service. Will be used for storing information which was supplied by the CommPortal.
     */
    ConfigurationService mConfigurationService;

    /**
     * The analytics service.
     * Will be used to log analytics events.
     */
    AnalyticsService mAnalyticsService;

    /**
     * Create a ZoomAssistant Helper.
     */
    ZoomAssistantHelper()
    {
        getServices();
    }

    /**
     * Get all the services needed by the class.
     */
    void getServices()
    {
        mCommPortalService = ZoomActivator.getCommPortalService();
        mContactListService = ZoomActivator.getContactListService();
        mResources = ZoomActivator.getResources();
        mPhoneNumberUtils = ZoomActivator.getPhoneNumberUtilsService();
        mConfigurationService = ZoomActivator.getConfigService();
        mAnalyticsService = ZoomActivator.getAnalyticsService();
    }

    /**
     * Check if assistants are supported based on the configuration and the server version.
     *
     * @return {@code true} iff the current configuration and server allow for assistants.
     */
    boolean areAssistantsSupported()
    {
        // All three must hold. doesServerSupportAssistants is only asked for the latest version
        // when the business group check passes.
        return isInEASBusinessGroup() && doesServerSupportAssistants() && isCallingOrImEnabled();
    }

    /**
     * Check if the user is in an EAS business group when the relevant settings are configured.
     *
     * @return {@code true} iff the user is in the correct business group according to the settings.
     */
    private boolean isInEASBusinessGroup()
    {
        // Putting the constant first means a null subscriber type gives false rather than
        // throwing.
        return "BusinessGroupLine".equals(getSubscriberType()) && getEASBusinessGroup() != null;
    }

    /**
     * Check if calling or IM should be enabled according to the user's configuration.
     *
     * @return {@code true} iff calling or IM should be enabled.
     */
    boolean isCallingOrImEnabled()
    {
        return ConfigurationUtils.isCallingOrImEnabled();
    }

    /**
     * Get the EAS business group from the configuration service.
     *
     * @return the EAS business group.
     */
    String getEASBusinessGroup()
    {
        return ConfigurationUtils.getEASBusinessGroup();
    }

    /**
     * Get the subscriber type from the configuration service.
     *
     * @return the subscriber type.
     */
    String getSubscriberType()
    {
        return ConfigurationUtils.getSubscriberType();
    }

    /**
     * Check if the current server version supports Zoom assistants.
     *
     * @return {@code true} iff the server version is at least the version which started to support Zoom assistants.
     */
    private boolean doesServerSupportAssistants()
    {
        CommPortalVersion latestVersion = mCommPortalService.getLatestVersion();
        // With no known server version, assistants count as unsupported. Version 9.3.20 itself
        // qualifies, because of >= 0.
        return latestVersion != null && latestVersion.compareTo(LOWEST_COMMPORTAL_VERSION) >= 0;
    }

    /**
     * Add an assistant to the CommPortal.
     *
     * @param uiContact                 The contact to add as an assistant.
     * @param assistantsReceivedCallback A callback which will be called when the updated assistant list is received.
     * @param errorCallback             A callback which will be called if an error occurs.
     */
    void addAssistant(UIContact uiContact, Consumer<Map<String, String>> assistantsReceivedCallback, Consumer<AssistantError> errorCallback)
    {
        sLog.info("Adding contact: " + uiContact);
        mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_ADD_ASSISTANT);
        // Assumes the UI contact's descriptor is a SourceContact. Any other type throws a
        // ClassCastException here.
        SourceContact descriptor = (SourceContact) uiContact.getDescriptor();
        // A set, so the same number listed under several details is sent only once.
        Set<String> allNumbers = new HashSet<>();
        String preferredNumber = null;
        for (ContactDetail detail : descriptor.getContactDetails()) {
            if (ContactDetail.Category.Phone.equals(detail.getCategory())) {
                String phoneNumber = detail.getDetail();

                // If this is a work phone and it is a business group contact, only this phone will be sent to the
                // Comm Portal. Otherwise all phones will be sent to the Comm Portal.
                if (com.google.common.collect.Iterators.contains(detail.getSubCategories(), ContactDetail.SubCategory.Work)) {
                    List<MetaContact> matchedContacts = mContactListService.findMetaContactByNumber(phoneNumber);
                    // Only a work number that matches exactly one contact, and where that contact
                    // has a business group entry, is preferred. Zero or several matches fall
                    // through, and the number is added like any other.
                    if (matchedContacts.size() == 1 && matchedContacts.get(0).getBGContact() != null) {
                        preferredNumber = phoneNumber;
                        // Numbers collected before this point are left in allNumbers but are not
                        // sent.
                        break; // The preferred number has been found, one does not need to look at any other phones.
                    }
                }

                allNumbers.add(phoneNumber);
            }
        }

        if (preferredNumber != null) {
            // The number is hashed before it is logged, as it is for removals.
            sLog.info("Adding BG contact, number: " + Hasher.logHasher(preferredNumber));
            sendAssistantsUpdateToCommPortal(CommPortalAction.ADD,
                    Collections.singleton(preferredNumber), assistantsReceivedCallback,
                    errorCallback);
        }
        else {
            sLog.info("Attempting to add all numbers.");
            sendAssistantsUpdateToCommPortal(CommPortalAction.ADD,
                    allNumbers, assistantsReceivedCallback,
                    errorCallback);
        }
    }

    /**
     * Remove an assistant from the CommPortal.
     *
     * @param number                    The number of the assistant to be removed.
     * @param assistantsReceivedCallback A callback which will be called when the updated assistant list is received.
     * @param errorCallback             A callback which will be called if an error occurs.
     */
    void removeAssistant(String number, Consumer<Map<String, String>> assistantsReceivedCallback, Consumer<AssistantError> errorCallback)
    {
        sLog.info("Attempting to remove assistant " + Hasher.logHasher(number));
        mAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_REMOVE_ASSISTANT);
        sendAssistantsUpdateToCommPortal(CommPortalAction.REMOVE,
                Collections.singleton(number), assistantsReceivedCallback,
                errorCallback);
    }

    /**
     * Send an add/remove assistants message to the CommPortal.
     *
     * @param action                The kind of update to perform.
     * @param numbers               The numbers to add/remove as assistants.
     * @param assistantsReceivedCallback A callback which will be called when the updated assistant list is received.
     * @param errorCallback         A callback which will be called if an error occurs.
     */
    private void sendAssistantsUpdateToCommPortal(CommPortalAction action, Collection<String> numbers, Consumer<Map<String, String>> assistantsReceivedCallback, Consumer<AssistantError> errorCallback)
    {
        CPDataSenderCallback cpDataSenderCallback = new CPDataSenderCallback()
        {
            // The numbers are formatted once, when the callback is created. The same formatted
            // list goes into the request and into the check afterwards, so both compare in
            // CommPortal format.
            Collection<String> formattedNumbers = convertNumbersToCommPortalFormat(numbers);

            @Override
            public String getData(String siName)
            {
                JSONArray assistantsArray = new JSONArray();
                for (String formattedNumber : formattedNumbers) {
                    JSONObject assistantObject = new JSONObject();
                    assistantObject.put("Number", formattedNumber);
                    assistantsArray.add(assistantObject);
                }

                sLog.debug("Requesting add/remove assistants.");
                JSONObject mainObject = new JSONObject();
                mainObject.put("Assistant", assistantsArray);
                mainObject.put("_Action", action.toString());
                return mainObject.toJSONString();
            }

            @Override
            public boolean onDataSent(String result)
            {
                sLog.info("Received result: " + result);
                // After a successful send, the list is fetched again rather than trusting the
                // result string, so the outcome always comes from the actual server state.
                getAndCheckAssistants(action, formattedNumbers, assistantsReceivedCallback, errorCallback);
                return true;
            }

            public void onDataError(CPDataError error)
            {
                sLog.info("Received CP data error: " + error);
                // Even though the data send appears to have failed, it may have actually reached the server
                // before the error was returned. In that case, it is good to verify its status, by getting and
                // checking the assistant list again.
                getAndCheckAssistants(action, formattedNumbers, assistantsReceivedCallback, errorCallback);
            }

            public String getSIName()
            {
                return SI_NAME;
            }

            public String getCommPortalVersion()
            {
                // This must stay in step with LOWEST_COMMPORTAL_VERSION.
                return "9.3.20";
            }

            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        // A network failure reports NETWORK_ERROR directly, without the re-check that onDataError
        // performs.
        mCommPortalService.postServiceIndication(cpDataSenderCallback, error -> errorCallback.accept(AssistantError.NETWORK_ERROR), true);
    }

    /**
     * Get the updated assistant numbers and check whether they contain the added or removed numbers.
     *
     * @param action                The action to perform, either adding an assistant or removing one.
     * @param numbers               The numbers that should have been added or removed as assistants.
     * @param assistantsReceivedCallback A callback for a successful assistant update.
     * @param errorCallback         A callback for when an error has occurred.
     */
    private void getAndCheckAssistants(CommPortalAction action, Collection<String> numbers, Consumer<Map<String, String>> assistantsReceivedCallback, Consumer<AssistantError> errorCallback)
    {
        Consumer<Collection<String>> successCallback = assistants -> {
            if (CommPortalAction.ADD.equals(action)) {
                // Adding counts as successful if at least one requested number is in the returned
                // list, so a partial add raises no error. For example, sending two numbers where
                // the server returns only the second one gives no error.
                if (numbers.stream().noneMatch(assistants::contains)) {
                    errorCallback.accept(AssistantError.FAILED_TO_ADD_ANY);
                }
            }
            else if (CommPortalAction.REMOVE.equals(action)) {
                // Removing fails if any requested number is still listed. The comparison only
                // matches because the numbers were put into CommPortal format before being sent.
                if (numbers.stream().anyMatch(assistants::contains)) {
                    errorCallback.accept(AssistantError.FAILED_TO_REMOVE);
                }
            }
            // This runs even after an error has been reported, so the error callback fires first
            // and then the list callback with the server's current assistants.
            handleReceivedAssistants(assistants, assistantsReceivedCallback);
        };
        requestAssistantsListFromCommPortal(successCallback, errorCallback);
    }

    /**
     * Request the list of assistants from the CommPortal.
     * Also loads the previous list from the configuration, so that if the request fails, a best guess can still be
     * given to the user.
     *
     * @param assistantsReceivedCallback A callback for a successful assistant update.
     * @param errorCallback         A callback for when an error has occurred.
     */
    void getAssistants(Consumer<Map<String, String>> assistantsReceivedCallback,
                       Consumer<AssistantError> errorCallback)
    {
        String assistantsString = (String) mConfigurationService.user().getProperty(ASSISTANTS_PROPERTY_NAME);
        if (assistantsString != null) {
            sLog.debug("Found assistants in properties.");
            // This parses a list in the "[a, b]" form back into "a,b". Removing every space also
            // removes spaces inside a number. For example, "[111, 222]" becomes "111,222", which
            // gives two numbers.
            String commaSeparatedAssistants = assistantsString.replace("[", "").replace("]", "").replace(" ", "");
            Collection<String> assistantsFromProperties;
            // "[]" reduces to an empty string, and splitting that would give one empty number, so
            // an empty list is built instead.
            if (!commaSeparatedAssistants.isEmpty()) {
                assistantsFromProperties = Arrays.asList(commaSeparatedAssistants.split(","));
            }
            else {
                assistantsFromProperties = new ArrayList<>();
            }
            // When a cached list exists, the callback is called twice: first with the cached list
            // here, then again with the server list if that request succeeds.
            assistantsReceivedCallback.accept(getAssistantsMap(assistantsFromProperties));
        }

        // Without a cached list, the callback is only called once the server answers.
        requestAssistantsListFromCommPortal(assistants -> handleReceivedAssistants(assistants, assistantsReceivedCallback), errorCallback);
    }

    /**
     * Send a request to the CommPortal for the list of assistants, and update accordingly.
     *
     * @param successCallback The success callback, which will be called with the list of assistants.
     * @param errorCallback   An error callback, which will be called if the request failed.
     */
    private void requestAssistantsListFromCommPortal(Consumer<Collection<String>> successCallback, Consumer<AssistantError> errorCallback)
    {
        CPDataGetterCallback cpDataGetterCallback = new CPDataGetterCallback()
        {
            @Override
            public boolean onDataReceived(String data)
            {
                sLog.debug("Received data: " + data);
                try {
                    // A set, so a number that appears in several entries is reported once.
                    Set<String> assistantNumbers = new HashSet<>();
                    // The response must be an array of objects. Each holds a "data" object with an
                    // optional "Assistant" array of objects that carry a "Number". Only a
                    // ParseException is mapped to MALFORMED_DATA.
                    JSONArray returnedJSON = (JSONArray) new JSONParser().parse(data);
                    for (Object object : returnedJSON) {
                        JSONObject dataObject = (JSONObject) ((JSONObject) object).get("data");
                        JSONArray assistants = (JSONArray) dataObject.get("Assistant");
                        // An entry without an "Assistant" array adds nothing. If no entry has one,
                        // an empty set is passed on and then stored as the cached list.
                        if (assistants != null) {
                            for (Object assistant : assistants) {
                                Object assistantNumberObject = ((JSONObject) assistant).get("Number");
                                // toString turns a number that the JSON holds as a numeric value
                                // into its string form.
                                String assistantNumber = assistantNumberObject.toString();
                                assistantNumbers.add(assistantNumber);
                            }
                        }
                    }
                    successCallback.accept(assistantNumbers);
                }
                catch (ParseException e) {
                    errorCallback.accept(AssistantError.MALFORMED_DATA);
                }
                // Returns true even when the data could not be parsed, after reporting
                // MALFORMED_DATA.
                return true;
            }

            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Received CP data error: " + error);
                // A server-side failure on the fetch is reported as COMMPORTAL_ERROR, as distinct
                // from NETWORK_ERROR.
                errorCallback.accept(AssistantError.COMMPORTAL_ERROR);
            }

            @Override
            public String getSIName()
            {
                return SI_NAME;
            }

            public String getCommPortalVersion()
            {
                // This must stay in step with LOWEST_COMMPORTAL_VERSION.
                return "9.3.20";
            }

            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }
        };

        mCommPortalService.getServiceIndication(cpDataGetterCallback, error -> errorCallback.accept(AssistantError.NETWORK_ERROR), true);
    }

    /**
     * Handle the list of assistants received from the CommPortal. This updates the configuration service with the
     * numbers, and calls a callback with the new list of assistant numbers mapped to their display names.
     *
     * @param assistantNumbers The assistant's phone numbers, as received from the CommPortal.
     * @param assistantsReceivedCallback The callback that should receive the numbers and names.
     */
    private void handleReceivedAssistants(Collection<String> assistantNumbers, Consumer<Map<String, String>> assistantsReceivedCallback)
    {
        // The list is stored before the callback runs, so a later getAssistants call can show it
        // straight away if the server cannot be reached.
        mConfigurationService.user().setProperty(ASSISTANTS_PROPERTY_NAME, assistantNumbers);
        assistantsReceivedCallback.accept(getAssistantsMap(assistantNumbers));
    }

    /**
     * Returns a map from the assistants' numbers to their display names.
     * If no contact matches a number, the number itself is shown; if one contact matches, its name is shown;
     * if more contacts match, the first contact's name is shown together with the count of the others.
     * @param assistantNumbers The assistants' numbers.
     * @return A map from the assistant number to the display name.
     */
    private Map<String, String> getAssistantsMap(Collection<String> assistantNumbers)
    {
        // A TreeMap, so entries are ordered by the number string and keep a stable order between
        // updates.
        Map<String, String> displayNames = new TreeMap<>();

        for (String assistantNumber : assistantNumbers) {
            List<MetaContact> metaContacts = mContactListService.findMetaContactByNumber(assistantNumber);
            String displayName;
            // With no matching contact, the number itself is shown as the name.
            if (metaContacts.isEmpty()) {
                displayName = assistantNumber;
            }
            else {
                String firstDisplayName = metaContacts.get(0).getDisplayName();
                if (metaContacts.size() == 1) {
                    displayName = firstDisplayName;
                }
                else if (metaContacts.size() == 2) {
                    // Two matches show the first contact's name with the "one other" wording.
                    displayName = mResources.getI18NString("impl.protocol.sip.X_OR_1_OTHER", new String[]{firstDisplayName});
                }
                else {
                    // The count passed is the number of other matches, not the total.
                    // For example, three matching contacts pass "2".
                    displayName = mResources.getI18NString("impl.protocol.sip.X_OR_N_OTHERS", new String[]{firstDisplayName, Integer.toString(metaContacts.size() - 1)});
                }
            }
            displayNames.put(assistantNumber, displayName);
        }

        return displayNames;
    }

    /**
     * Convert the given numbers to the format used by the CommPortal.
     *
     * @param numbers The numbers to convert.
     * @return an {@link java.util.ArrayList<String>} where each element is the equivalent of the same index in the input array,
     * but converted to the CommPortal format.
     */
    private ArrayList<String> convertNumbersToCommPortalFormat(Collection<String> numbers)
    {
        // Keeps the input order and size, one formatted entry per input number.
        return numbers.stream().map(x -> mPhoneNumberUtils.formatNumberToSendToCommPortal(x)).collect(Collectors.toCollection(ArrayList::new));
    }
}
