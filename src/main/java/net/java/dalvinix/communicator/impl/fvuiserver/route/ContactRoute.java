/*
 * Serves the "/contact" HTTP routes by reading and changing the client's contact list. GET
 * sub-routes read meta contacts from the contact list service and turn each one into a JSON object
 * through createJSONDetails. This happens for the whole list, for SIP or IM providers, for
 * CommPortal contacts, for a substring filter, or for a single contact's presence. POST "/edit"
 * does not change contacts directly. It opens the Swing contact details window on the event
 * thread, polls until that window is visible, then writes request values into its text fields by
 * field name and clicks its first button. POST "/delete" removes the single contact whose address
 * equals the given UID. Every handler appends to the inherited message text and returns a status
 * that createResponse turns into the reply.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.contacts.CPContact;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.displayer.AbstractContactDisplayer;
import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.plugin.contactdetails.displayer.UserEditableContactDisplayer;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredUpdatableContactInfo;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ContactRoute extends AbstractRoute {

    private static final Logger logger = Logger.getLogger(ContactRoute.class);

    /**
     * Path fragments that are compared with group 2 of the route matcher, so each one must include
     * its leading slash exactly as it appears in the request URI.
     */
    public static final String ROOT = "/contact",
            SIP = "/sip",
            JABBER = "/jabber",
            COMMPORTAL = "/commportal",
            ALL = "/all",
            FETCH = "/fetch",
            FILTER = "/filter",
            EDIT = "/edit",
            DELETE = "/delete";

    private MetaContactListService contactService;

    /**
     * Written on the Swing event thread inside createOrEditContact and polled from the request
     * thread, which is why it is volatile.
     */
    volatile ContactDetailsWindow updateContactWindow = null;
    /**
     * Set on the request thread before invokeLater is called, so the Runnable sees the value. It
     * is only assigned when a UID is sent, and otherwise keeps its previous value, which is null
     * on a new instance.
     */
    MetaContact metaContactToUpdate = null;

    public ContactRoute(NanoHTTPD.IHTTPSession session, Matcher routeMatcher){
        super(session, routeMatcher);
    }

    @Override
    public NanoHTTPD.Response processGet(){

        // Stays NOT_FOUND when the sub-route matches none of the cases, so an unknown path such as
        // "/contact/xyz" replies with NOT_FOUND and the "Invalid URI" text.
        NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.NOT_FOUND;

        String subRoute = routeMatcher.group(2);
        // For example, a request to "/contact/all" builds message "/contact/all\nGet Full Contact
        // List:", and the chosen handler appends to it later.
        message = ROOT + subRoute;

        switch (subRoute){
            case FETCH:
                message += "\nGet Contact Presence Status:";
                status = getPresenceFromContact();
                break;
            case ALL:
                message += "\nGet Full Contact List:";
                // A null provider asks the contact list service for meta contacts across
                // providers, which is how the full list is produced.
                status = getContactList(null);
                break;
            case SIP:
                message += "\nGet SIP Contact List:";
                status = getSipContactList();
                break;
            case JABBER:
                message += "\nGet JABBER Contact List:";
                // Only the IM provider returned by AccountUtils is searched, so the result is
                // empty of other providers' contacts.
                status = getContactList(AccountUtils.getImProvider());
                break;
            case COMMPORTAL:
                message += "\nGet Commportal Contact List:";
                status = getCommPortalList();
                break;
            case FILTER:
                message += "\nGet a Contact list that matches a filter:";
                status = getFilteredList();
                break;
            default:
                message += "\nInvalid URI";
                break;
        }

        return createResponse(status);
    }

    @Override
    public NanoHTTPD.Response processPost(){
        // Only "/edit" and "/delete" are handled for POST, and any other sub-route keeps
        // NOT_FOUND.
        NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.NOT_FOUND;

        String subRoute = routeMatcher.group(2);
        message = ROOT + subRoute;

        switch (subRoute){
            case EDIT:
                message += "\nUpdate or create contact:";
                status = createOrEditContact();
                break;
            case DELETE:
                message += "\nDelete contact:";
                status = deleteContact();
                break;
            default:
                message += "\nInvalid URI";
                break;
        }

        return createResponse(status);
    }

    /**
     * Finds the meta contact whose meta UID, personal contact address or IM
     * contact address equals the given UID.
     *
     * @param contactUID the meta UID or address of a contact
     * @return {@link MetaContact}, or null if none matches
     */
    private MetaContact getMetaContactByContactUID(String contactUID){

        if (contactUID != null) {
            Iterator<MetaContact> iterator =
                    FVUIServerActivator.getContactListService()
                            .findAllMetaContactsForProvider(null);
            while (iterator.hasNext()) {
                MetaContact metaContact = iterator.next();

                // The checks run in this order: meta UID, then personal contact address, then IM
                // contact address. The first meta contact in iteration order that matches any of
                // them is returned, even if a later one would match more exactly.
                if (metaContact.getMetaUID().equals(contactUID))
                    return metaContact;

                Contact personalContact = metaContact.getPersonalContact();
                if (personalContact != null
                        && personalContact.getAddress().equals(contactUID))
                    return metaContact;

                Contact imContact = metaContact.getIMContact();
                if (imContact != null
                        && imContact.getAddress().equals(contactUID))
                    return metaContact;
            }
        }

        return null;
    }

    private NanoHTTPD.Response.IStatus deleteContact(){

        try {

            // Reads the UID from the JSON request body. A non-String value would fail this cast
            // and be reported through the unexpected-error branch.
            String contactUID = (String) payload.get("UID");
            if (contactUID == null)
                throw new ForbiddenStateException("Missing contact in request body");

            // The lookup also matches on meta UID. A UID that equals only a meta UID therefore
            // passes this check but reaches the final else below and is rejected as "Invalid UID".
            MetaContact metaContactToDelete = getMetaContactByContactUID(contactUID);
            if (metaContactToDelete == null)
                throw new ForbiddenStateException("Invalid UID");

            Contact personalContact = metaContactToDelete.getPersonalContact();
            Contact imContact = metaContactToDelete.getIMContact();

            /**
             * On a deletion, we delete the contact whose address matches the
             * UID we were given, not the MC
             */
            if (personalContact != null && personalContact.getAddress().equals(contactUID))
                FVUIServerActivator.getContactListService().removeContact(personalContact);
            else if (imContact !=null && imContact.getAddress().equals(contactUID))
                FVUIServerActivator.getContactListService().removeContact(imContact);
            else
                throw new ForbiddenStateException("Invalid UID");

        }catch(ForbiddenStateException fse){
            return handleForbiddenState(fse, logger);
        }catch (Exception e){
            return handleUnexpectedErrorState(e, logger);
        }

        return handleSuccess("ok", logger);
    }

    private NanoHTTPD.Response.IStatus createOrEditContact(){

        // Starts as success. Only a caught exception replaces it, so reaching the end of the try
        // block returns "ok" without any result from the window's button click.
        NanoHTTPD.Response.IStatus status = handleSuccess("ok", logger);

        try{

            JSONObject contactData = (JSONObject) payload.get("contact");

            if (contactData == null)
                throw new ForbiddenStateException("Missing contact in request body");

            String contactUID = (String) payload.get("UID");
            // If the UID matches nothing, metaContactToUpdate becomes null and the window is
            // opened with a null meta contact.
            if (contactUID != null)
                metaContactToUpdate = getMetaContactByContactUID(contactUID);

            StandardUIServiceImpl uiService = FVUIServerActivator.getUIService();
            AbstractMainFrame mainFrame = uiService != null ? uiService.getMainFrame() : null;

            // The details window is created with the main window as its parent, so the request is
            // refused up front if the main frame is missing or hidden.
            if(!isComponentVisible(mainFrame))
                throw new MainFrameNotVisibleException();

            // Swing components must be created on the event dispatch thread, so the window is
            // built there and this thread only waits for its result.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    //Creates the Contact Details Window
                    updateContactWindow =
                            ContactDetailsWindow.createContactDetailsWindow(
                                    ((Frame) uiService
                                            .getExportedWindow(ExportedWindow.MAIN_WINDOW)
                                            .getSource()),
                                    metaContactToUpdate,
                                    ContactDisplayerType.EDIT);

                    updateContactWindow.setVisible(true);
                    updateContactWindow.pack();

                }
            });

            /**
             * The window is shown asynchronously on the event thread,
             * so wait (up to 3 seconds) for it to become visible.
             */
            int timeout = 3000;
            // Polls every 250 ms for at most 3000 ms, which is 12 checks. An interrupt is
            // swallowed and still counts a step, so the wait cannot run longer than the timeout.
            while(timeout > 0 && !isComponentVisible(updateContactWindow)){
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    //ignored
                }
                timeout -= 250;
            }

            // Runs on the request thread even if the window never appeared. In that case
            // updateContactFields throws NewContactFrameNotVisibleException, which the
            // forbidden-state branch reports.
            updateContactFields(updateContactWindow, contactData);

        }catch(ForbiddenStateException fse){
            status = handleForbiddenState(fse, logger);
        }catch (Exception e){
            status = handleUnexpectedErrorState(e, logger);
        }

        return status;
    }

    /**
     * Fills the contact window's text fields from the given data and clicks
     * its first button.
     * @param contactWindow
     */
    private void updateContactFields(ContactDetailsWindow contactWindow, JSONObject contactData)
            throws NoSuchFieldException, NewContactFrameNotVisibleException {

        // The window can still be invisible here when the 3-second wait ran out, and then no field
        // is touched.
        if(isComponentVisible(contactWindow)) {

            // Reads the private displayer held by the window by its field name. A missing field
            // raises NoSuchFieldException, which the caller reports as an unexpected error.
            UserEditableContactDisplayer displayer = (UserEditableContactDisplayer) getField(contactWindow,"mContactDisplayer");

            for(Object keyObj : contactData.keySet()){
                String key = (String) keyObj;
                // Only String values are copied. Numbers, booleans, nested objects and nulls in
                // the contact data are skipped silently.
                if(contactData.get(key) instanceof String) {
                    String value = (String) contactData.get(key);
                    try {
                        //Each key maps to a JTextComponent field "m" + key
                        //in UserEditableContactDisplayer
                        JTextComponent component = (JTextComponent) getField(UserEditableContactDisplayer.class, displayer, "m" + key);
                        component.setText(value);
                    } catch(NoSuchFieldException nsf){
                        // An unknown key such as "Foo" looks for field "mFoo", and when that field
                        // is absent it is only logged, so the remaining keys are still applied.
                        logger.info("UserEditableContactDisplayer does not have field m"+key);
                    }
                }
            }

            //AbstractContactDisplayer holds the buttons in mButtons
            JButton[] buttons = (JButton[]) getField(AbstractContactDisplayer.class, displayer, "mButtons");
            //Click mButtons[0]
            performClickAction(buttons[0]);
        } else {
            throw new NewContactFrameNotVisibleException();
        }
    }

    private NanoHTTPD.Response.IStatus getFilteredList(){

        NanoHTTPD.Response.IStatus status;
        List<String> filters = params.get("filter");

        // Registers "filter" as a required parameter on the inherited list, presumably so the
        // shared response helpers can mention it.
        requiredParams.add("filter");

        try{

            // When the filter parameter is missing or not valid, the predicate is null, and every
            // meta contact is returned unfiltered rather than an error.
            Predicate<Object> filter = isParameterValid(filters) ? new SubStringFilter(filters.get(0)) : null;

            JSONArray contacts = retrieveContactList(null, filter);

            status = handleSuccess("Contact list retrieved Successfully", logger, contacts);

            message += "\nFiltered Contact List Size: " + contacts.size();

        }catch (Exception e){
            status = handleUnexpectedErrorState(e, logger);
        }

        return status;
    }

    private NanoHTTPD.Response.IStatus getCommPortalList(){

        NanoHTTPD.Response.IStatus status;
        try{

            // The CPContactsFilter is applied across all providers, so a contact is kept only if
            // its default contact is a CommPortal contact, whatever its provider.
            JSONArray cpContacts = retrieveContactList(null, new CPContactsFilter());

            status = handleSuccess("Contact list retrieved Successfully", logger, cpContacts);

            message += "\nCPContact List Size: " + cpContacts.size();

        }catch (Exception e){
            status = handleUnexpectedErrorState(e, logger);
        }

        return status;

    }

    private NanoHTTPD.Response.IStatus getSipContactList(){

        // Each SIP provider instance is queried in turn, and their lists are concatenated. A meta
        // contact reachable through two SIP providers may therefore appear twice.
        Iterator<ProtocolProviderServiceSipImpl> sipProviderIterator = ProtocolProviderServiceSipImpl
                .getAllInstances().iterator();

        NanoHTTPD.Response.IStatus status;

        try {

            JSONArray fullArray = new JSONArray();

            while(sipProviderIterator.hasNext()) {

                JSONArray partialArray = retrieveContactList(sipProviderIterator.next());
                fullArray.addAll(partialArray);

            }

            status=handleSuccess("Contact list retrieved Successfully", logger, fullArray);

            message+="\nSIPContact List Size: "+fullArray.size();

        }catch (Exception e){
            status=handleUnexpectedErrorState(e, logger);
        }

        return status;
    }

    private NanoHTTPD.Response.IStatus getContactList(ProtocolProviderService providerService){

        NanoHTTPD.Response.IStatus status;

        try {

            JSONArray jsonArray = retrieveContactList(providerService);

            status=handleSuccess("Contact list retrieved Successfully", logger, jsonArray);

            message+="\nContact List Size: "+jsonArray.size();

        }catch (Exception e){
            status=handleUnexpectedErrorState(e, logger);
        }


        return status;
    }

    private NanoHTTPD.Response.IStatus getPresenceFromContact(){

        // Stays BAD_REQUEST when the "contact" parameter is missing or not valid, because no
        // exception is thrown in that case.
        NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.BAD_REQUEST;

        List<String> contact = params.get("contact");
        requiredParams.add("contact");

        try {

            if(isParameterValid(contact)) {

                // Only the first value of the "contact" parameter is used, and any extra values
                // are ignored.
                JSONObject jsonObject = retrievePresence(contact.get(0));
                status = handleSuccess("Presence Status retrieved Successfully", logger, jsonObject);

            }
        }catch(ForbiddenStateException fse){
            status = handleForbiddenState(fse, logger);
        }catch(Exception e){
            status = handleUnexpectedErrorState(e, logger);
        }
        return status;
    }

    private JSONObject retrievePresence(String address) throws ContactNotFoundException {

        // Candidate matching is delegated to MessageRoute.findPossibleContacts. The first
        // candidate that has an IM contact wins, and candidates without one are skipped.
        List<MetaContact> contactList = MessageRoute.findPossibleContacts(address, null);
        JSONObject jsonObject = null;

        for (MetaContact metaContact : contactList) {

            if (metaContact.getIMContact() != null) {
                jsonObject = createJSONDetails(metaContact);
                break;
            }
        }

        if (jsonObject == null)
            throw new ContactNotFoundException(address);

        return jsonObject;
    }

    private JSONArray retrieveContactList(ProtocolProviderService providerService){

        return retrieveContactList(providerService, null);

    }

    /**
     * The raw Predicate is tested against each MetaContact, and a null predicate keeps every
     * contact. Results follow the service's iteration order.
     */
    private JSONArray retrieveContactList(ProtocolProviderService providerService, Predicate predicate){

        JSONArray jsonArray = new JSONArray();

            Iterator<MetaContact> iterator =
                    FVUIServerActivator.getContactListService()
                    .findAllMetaContactsForProvider(providerService);

            while (iterator.hasNext()){

                MetaContact metaContact = iterator.next();

                if(predicate != null && !predicate.test(metaContact))
                    continue;

                jsonArray.add(createJSONDetails(metaContact));

            }


        return jsonArray;
    }

    private JSONObject createJSONDetails(MetaContact metaContact){

        JSONObject jsonObject = new JSONObject();

        Contact imContact = metaContact.getIMContact();
        Contact personalContact = metaContact.getPersonalContact();

        // "address" is only present when a default contact exists, while "displayName" and "phone"
        // are always put, possibly as null values.
        if(metaContact.getDefaultContact() != null){
             String address = metaContact.getDefaultContact().getAddress();
             jsonObject.put("address", address);
        }

        String displayName = metaContact.getDisplayName();
        String phone = metaContact.getPreferredPhoneNumber();

        jsonObject.put("displayName", displayName);
        jsonObject.put("phone", phone);


        //xmpp_available is always returned and indicates if we have an IMContact
        if (imContact != null) {

            //Actual XMPP stuff
            PresenceStatus presenceStatus = imContact.getPresenceStatus();
            // Falls back to the presence status name when there is no status message. For example,
            // with no message and a status named "Online", both "state" and "statusMessage" are
            // "Online".
            String statusMessage =
                    imContact.getStatusMessage() != null ? imContact.getStatusMessage()
                            :presenceStatus.getStatusName();

            jsonObject.put("xmpp_available", true);
            jsonObject.put("state", presenceStatus.getStatusName());
            jsonObject.put("statusMessage", statusMessage);
            jsonObject.put("im_address", imContact.getAddress());
            jsonObject.put("im_resolved", imContact.isResolved());

        }else{
            // Without an IM contact, only xmpp_available=false is emitted, and the keys "state",
            // "statusMessage", "im_address" and "im_resolved" are absent.
            jsonObject.put("xmpp_available", false);
        }

        if (personalContact != null) {

            jsonObject.put("ps_address", personalContact.getAddress());
            jsonObject.put("ps_resolved", personalContact.isResolved());

            //if it is a CPContact, we can grab additional info
            if(CPContact.class.isInstance(personalContact)){

                CPContact cpPersonal = (CPContact)personalContact;

                ArrayList<ServerStoredDetails.GenericDetail> nicknameDetail = cpPersonal.getDetails(ServerStoredDetails.NicknameDetail.class);
                if (nicknameDetail.size() > 0)
                    jsonObject.put("ps_nickname", nicknameDetail.get(0).toString());

                ArrayList<ServerStoredDetails.GenericDetail> emailDetail = cpPersonal.getDetails(ServerStoredDetails.EmailAddressDetail.class);
                if (emailDetail.size() > 0)
                    jsonObject.put("ps_email", emailDetail.get(0).toString());

            }

        }


        return jsonObject;
    }

    /**
     * Accepts only meta contacts whose default contact is a CommPortal contact
     */
    final class CPContactsFilter implements Predicate<Object>{
        @Override
        public boolean test(Object metaContact) {
            // instanceof is false for a null default contact, so meta contacts without a default
            // contact are excluded rather than failing.
            Contact contact=((MetaContact)metaContact).getDefaultContact();
            return contact instanceof AbstractCPContact;
        }
    }

    /**
     * Filters based on substring match of display name, or phone (`String.contains()`)
     * - NOTE: Not including personal contact
     */
    final class SubStringFilter implements Predicate<Object>{

        private String subString;

        SubStringFilter(String subString){
            // The filter text is lower-cased once here, and matches lower-cases each candidate, so
            // matching ignores case. For example, "ANN" matches the display name "Joanne Smith".
            this.subString = subString.toLowerCase();
        }

        private boolean matches(String string){
            // A null candidate never matches, so a contact without a preferred phone number can
            // still match on its display name.
            return string != null
                    && string.toLowerCase().contains(subString);
        }

        @Override
        public boolean test(Object contact) {

            MetaContact metaContact = ((MetaContact)contact);

            String displayName = metaContact.getDisplayName().toLowerCase();
            // The phone number is compared as plain text. For example, "0123" matches "+44 0123
            // 456" but not "01-23".
            String phone = metaContact.getPreferredPhoneNumber();

            return matches(displayName) || matches(phone);
        }
    }

    private class ContactNotFoundException extends ForbiddenStateException{
        /**
         * Builds the message from the address that was searched for, for example "Contact for
         * phone 5551234 wasn't found".
         */
        ContactNotFoundException(String phoneNumber){
            super("Contact for phone "+phoneNumber+" wasn't found");
        }
    }

    /**
     * Implements every result callback of the contact update listener with an empty body, so
     * update results passed to it are discarded.
     */
    private class DummyDetailsListener implements OperationSetServerStoredUpdatableContactInfo.ContactUpdateResultListener {
        public void updateFailed(boolean badNetwork) {
            //nothing
        }
        public void updateFailed(boolean badNetwork, String errorMsg) {
            //nothing
        }
        public void updateSucceeded() {
            //nothing
        }
    }

    private class NewContactFrameNotVisibleException extends ForbiddenStateException {
        /**
         * Thrown by updateContactFields when the details window is not visible after the wait, and
         * reported as a forbidden state.
         */
        NewContactFrameNotVisibleException(){
            super("Create Contact frame isn't visible.");
        }
    }

    private class MainFrameNotVisibleException extends ForbiddenStateException {
        /**
         * Thrown before anything is scheduled on the event thread when the main frame is null or
         * not visible.
         */
        MainFrameNotVisibleException(){
            super("Main frame isn't visible.");
        }
    }
}
