package net.java.dalvinix.communicator.impl.browserpanel;

import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.service.addcontact.AddContactService;
import net.java.dalvinix.communicator.service.addcontact.AddContactWindow;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService.UrlCreator;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail.Category;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail.SubCategory;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.HomePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkTitleDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.EmailAddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FaxDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FirstNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.LastNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.NicknameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PhoneNumberDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkOrganizationNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPhoneDetail;
import net.java.dalvinix.communicator.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A browser panel that contains an embedded {@link JWebBrowser}.
 */
public class EmbeddedBrowserPanel
    extends BrowserPanel
{
    /**
     * Logger
     */
    private static final Logger sLog = Logger.getLogger(EmbeddedBrowserPanel.class);

    /**
     * The web browser this panel contains.
     */
    private final JWebBrowser mWebView;

    /**
     * The name of the URL creator this panel relates to.
     */
    private final String mUrlCreatorName;

    /**
     * @param urlCreator The object that will return the Url to navigate to.
     * @param title The title for this panel
     * @param configLocation The config location for this panel
     * @param isCommPortalUrl {@code true} if they Url this panel is navigating
     *   to is the CommPortal Url.
     */
    public EmbeddedBrowserPanel(UrlCreator urlCreator, String title,
                                String configLocation, boolean isCommPortalUrl)
    {
        super(urlCreator, title, configLocation, isCommPortalUrl);

        mUrlCreatorName = urlCreator.toString();

        mWebView = new JWebBrowser(title, configLocation);

        // addMethods uses syncExec, so the constructor waits until the functions are registered.
        // mUrlCreatorName must already be set because the registration logs it.
        addMethods(mWebView);

        // Listen for refresh key presses and page changes on the SWT browser.
        BrowserPanelActivator.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run()
            {
                // SWT widgets may only be touched on the display thread, so the listeners are
                // attached from a queued runnable.
                Browser browser = mWebView.getBrowser();

                //Attach a key listener to handle the nativebrowser "refresh"
                browser.addKeyListener(new KeyListener() {
                    @Override
                    public void keyReleased(KeyEvent event)
                    {
                    }

                    @Override
                    public void keyPressed(KeyEvent event)
                    {
                        if (event.keyCode == SWT.F5)
                        {
                            //Log out CommPortal to ensure as fresh a run as
                            //possible
                            clearSessionId();

                            navigateToUrl();

                            // This stops the native browser from running its own refresh, so F5
                            // reloads only through the panel's navigation.
                            event.doit = false;
                        }
                    }
                });

                browser.addLocationListener(new LocationListener() {
                    @Override
                    public void changing(LocationEvent event)
                    {
                    }

                    /**
                     * Handle the web browser navigating to a new page.
                     */
                    @Override
                    public void changed(LocationEvent event)
                    {
                        // Re-add the Java functions for the newly loaded page.
                        addMethods(mWebView);

                        // The pattern flags the older interface versions that need manual zooming.
                        // For example, "8.5", "9.1.2", "9.3" and "9.3.1" match, and "9.4" does
                        // not. The Java "\\." reaches the script as "\." so that it matches a
                        // literal dot.
                        String clientRegex =
                              "var clientRegex = new RegExp("
                            + "/[6-8]{1}\\..*|"
                            + "9\\.[0-2]{1}\\..*|"
                            + "9\\.3|"
                            + "9\\.3\\.[0-1]{1}.*/g);\n";
                        String version =
                              "var version = cpGlobalConfig['InterfaceVersion'];"
                            + "\n";

                        /*
                         * If the CommPortal interface version is unknown or
                         * matches the older versions above, manually set the
                         * body style's zoom attribute to the scaling factor.
                         */
                        Browser newBrowser = (Browser)event.getSource();
                        // This script runs after every page load. If the page defines no
                        // InterfaceVersion, or the version matches the pattern, the body is zoomed
                        // by the display scale. A scale of 1.5, for example, produces
                        // "document.body.style.zoom=1.5;".
                        newBrowser.execute(clientRegex + version +
                                        "if ((typeof version === 'undefined') ||\n" +
                                        "    (clientRegex.test(version))) {\n" +
                                        "   document.body.style.zoom=" + ScaleUtils.getScale2D() + ";\n" +
                                        "}\n");

                        String newLocation = newBrowser.getUrl();
                        sLog.debug("Location changing on web browser " +
                                          CommPortalService.getLoggableURL(newLocation));

                        // This is a substring test, so extra query parameters after the error
                        // marker still match.
                        if (newLocation.contains("login.html?error=sessionExpired"))
                        {
                            sLog.info("Detected that the session has expired");

                            // Log out CommPortal
                            clearSessionId();
                            BrowserPanelActivator.getCommPortalService().getSessionId(EmbeddedBrowserPanel.this);
                        }
                    }
                });
            }
        });

        navigateToUrl();
    }

    /**
     * Respond to native browser being disposed
     *
     * @return whether this JWebBrowser is disposed of
     */
    @Override
    boolean isDisposed()
    {
        // getBrowser is checked for null first, so a browser that was never created counts as
        // disposed.
        return mWebView.getBrowser() == null || mWebView.getBrowser().isDisposed();
    }

    /**
     * Checks whether the browser's current URL can be reached.
     *
     * @return whether the URL specified by this panel can be accessed from the
     * local machine
     */
    @Override
    boolean urlIsReachable()
    {
        // This reads the SWT browser's current URL, not the configured one. It must therefore run
        // on the display thread.
        return HttpUtils.urlIsReachable(mWebView.getBrowser().getUrl());
    }

    /**
     * Refreshes this panel's embedded web browser, clearing the session first
     * if the current URL isn't reachable.
     */
    @Override
    public void refresh()
    {
        // The current URL is read on the display thread, and the reachability check then runs on
        // its own thread so the display is not held up.
        BrowserPanelActivator.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                final String currentUrl = mWebView.getBrowser().getUrl();

                new Thread("BrowserPanelRefreshThread")
                {
                    @Override
                    public void run()
                    {
                        final boolean reachable = HttpUtils.urlIsReachable(currentUrl);

                        BrowserPanelActivator.getDisplay().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                // Clear the session if the current URL can't be reached
                                if (!reachable)
                                {
                                    // The session is cleared only when the current page can't be
                                    // reached. A reachable page is reloaded with its session kept.
                                    clearSessionId();
                                }

                                navigateToUrl();
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Method called by framework to set focus
     */
    @Override
    public void setFocus()
    {
        sLog.debug("Set focus in embedded browser");

        mWebView.setFocus();
    }

    /**
     * Override {@link BrowserPanel#navigateToUrl(String)} so that the thread
     * that reloads the Url panel isn't the UI thread so that it can then perform
     * a reachability test and not freeze the UI in the case of a lack of
     * connectivity.
     * @param url String to be reloaded on the Url panel
     */
    @Override
    void navigateToUrl(final String url)
    {
        sLog.debug("Navigating to " + CommPortalService.getLoggableURL(url) +
                          " in embedded browser");

        // Each call starts its own thread, so a slow reachability check never holds up the caller.
        // Overlapping calls are not ordered, so whichever thread finishes last decides what the
        // browser shows.
        new Thread("BrowserPanelNavigateThread")
        {
            @Override
            public void run()
            {
                // This checks only once, when the thread starts.
                if (isDisposed())
                {
                    //No point trying to do anything
                    return;
                }

                if (HttpUtils.urlIsReachable(url))
                {
                    sLog.info("URL checked and is reachable");
                    mWebView.navigate(url);
                }
                else
                {
                    sLog.info("URL checked and is not reachable");
                    ResourceManagementService res = BrowserPanelActivator.getResources();
                    String htmlTemplate = res.getI18NString("plugin.nativebrowser.UNAVAILABLE");
                    String title = res.getI18NString("plugin.nativebrowser.unavailable.TITLE");
                    String refresh = res.getI18NString("plugin.nativebrowser.unavailable.REFRESH");
                    String text = res.getI18NString("plugin.nativebrowser.unavailable.TEXT");
                    String subtitle = res.getI18NString("plugin.nativebrowser.unavailable.SUBTITLE");

                    // String.replace substitutes every occurrence of each placeholder.
                    // Replacements happen in the order shown, so a placeholder that appears inside
                    // an earlier replacement value is also substituted.
                    String html = htmlTemplate
                                            .replace("%%TITLE%%", title)
                                            .replace("%%REFRESH%%", refresh)
                                            .replace("%%SUBTITLE%%", subtitle)
                                            .replace("%%TEXT%%", text);

                    mWebView.setHTMLContent(html);

                    //Create Refresh button on panel to allow for refreshes in future
                    //User may get connection so may also need to be able to leave
                    //this state
                    BrowserPanelActivator.getDisplay()
                                             .asyncExec(new Runnable() {
                        @Override
                        public void run()
                        {
                            // This registers a JavaScript "refresh" function so the unavailable
                            // page can retry. It is queued on the display thread because SWT
                            // browser objects may only be created there. Calling it starts another
                            // check thread with the same URL, so the JavaScript call returns at
                            // once.
                            new BrowserFunction(mWebView.getBrowser(), "refresh")
                            {
                                @Override
                                public Object function(Object[] arguments)
                                {
                                    // Try to navigate to the URL again
                                    navigateToUrl(url);
                                    return null;
                                }
                            };
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Adds functions to the browser so that the page's JavaScript can call
     * into Java. Only done for CommPortal URLs.
     */
    private void addMethods(JWebBrowser webView)
    {
        // Only CommPortal pages get the Java bridge. Other pages keep the native window.open.
        if (!isCommPortalUrl())
        {
            return;
        }

        // Because this is an SWT library, we must run these functions on the Display Thread.
        BrowserPanelActivator.getDisplay()
                                 .syncExec(new Runnable()
        {
            // When addMethods is called from the location listener, it is already on the display
            // thread, and syncExec then runs the runnable directly.
            @Override
            public void run()
            {
                sLog.info("Adding methods to panel for " + mUrlCreatorName);
                sLog.debug("Adding isAccessionDesktop");
                new BrowserFunction(webView.getBrowser(), "isAccessionDesktop")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        sLog.info("Browser calling into Java - isAccessionDesktop");

                        return true; // Should always be true
                    }
                };

                sLog.debug("Adding isAccessionDesktopIE");
                new BrowserFunction(webView.getBrowser(), "isAccessionDesktopIE")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        // Reported as IE only on Windows.
                        boolean isWindows = OSUtils.IS_WINDOWS;

                        sLog.info("Browser calling into Java - isAccessionDesktopIE. Return " +
                                  isWindows);

                        return isWindows;
                    }
                };

                sLog.debug("Adding dial");
                // The page passes the number at index 1 and the name at index 2. The call is
                // handed to the Swing thread, and the JavaScript caller gets null at once without
                // waiting.
                new BrowserFunction(webView.getBrowser(), "dialAccessionNumber")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        sLog.info("Browser calling into Java - dial number called");
                        // The first argument isn't used here.
                        String number = (String)arguments[1];
                        sLog.debug("number is " + number);
                        String name = (String)arguments[2];                        
                        sLog.debug("name is " + name);

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialNumber(number, name);
                            }
                        });

                        return null;
                    }
                };

                sLog.debug("Adding add contact");
                new BrowserFunction(webView.getBrowser(), "addAccessionContact")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        sLog.info("Browser calling into Java - add contact");
                        String number = (String)arguments[0];
                        sLog.debug("number is " + number);
                        // A name of the literal text "null" becomes null, so the add-contact
                        // window's name is left unset.
                        String name = sanitiseJSString((String)arguments[1]);
                        sLog.debug("name is " + name);
                        boolean isFax = (Boolean)arguments[2];
                        sLog.debug("isFax is " + isFax);

                        // Contact windows are Swing, so they are created on the Swing thread,
                        // never on the SWT display thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addContact(number, name, isFax);
                            }
                        });

                        return null;
                    }
                };

                sLog.debug("Adding view contact");
                new BrowserFunction(webView.getBrowser(), "viewAccessionContact")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        sLog.info("Browser calling into Java - view contact");
                        final String uid = (String)arguments[0];
                        sLog.debug("uid is " + uid);

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                viewContact(uid);
                            }
                        });

                        return null;
                    }
                };

                sLog.debug("Adding get contacts");
                new BrowserFunction(webView.getBrowser(), "getAccessionContacts")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        sLog.info("Browser calling into Java - get contacts");
                        // This runs on the display thread and returns the whole contact list as
                        // one JSON string. It returns null if the wrapper could not be built.
                        return getContacts();
                    }
                };

                // Override the window open function on the JS side with a call to our Java accessionDesktopOpen.
                webView.getBrowser().execute("window.open = function(uri){accessionDesktopOpen(uri);};");

                new BrowserFunction(webView.getBrowser(), "accessionDesktopOpen")
                {
                    @Override
                    public Object function(Object[] arguments)
                    {
                        String url = arguments[0].toString();
                        sLog.info("Browser calling into Java - open url " + CommPortalService.getLoggableURL(url));

                        // Only http and https links go to the external browser. Other schemes are
                        // logged and dropped.
                        if (!isWebUrl(url))
                        {
                            sLog.warn("Not opening url with unsupported scheme " +
                                      CommPortalService.getLoggableURL(url));
                            return null;
                        }

                        BrowserPanelActivator.getBrowserLauncher().openURL(url);

                        return null;
                    }
                };

                sLog.debug("Adding complete");
            }
        });
    }

    /**
     * Call the passed in <tt>number</tt> with the passed in <tt>name</tt>.
     * @param number The number to call with no formatting
     * @param name The name of the contact
     */
    private void dialNumber(String number,
                            String name)
    {
        // Remove non digit or + parts of the number.
        number = number.replaceAll("[^\\d\\+]", "");
        // Everything except digits and '+' is removed. For example, "+1 (555) 010-9999" becomes
        // "+15550109999".
        sLog.debug("Dial number without formatting is " + number);

        // Call it. The contact may already exist - there isn't a way to tell.
        UIService uiService = BrowserPanelActivator.getUIService();
        uiService.createCall(UIService.Reformatting.NEEDED, new String[] {number});
    }

    /**
     * Add the passed in <tt>number</tt> as a contact with the passed in
     * <tt>name</tt>.
     * @param number The number to call with no formatting
     * @param name The name of the contact
     * @param isFax whether the number is that of a fax
     */
    private void addContact(String number,
                            String name,
                            boolean isFax)
    {
        // Firstly, a name is optional so can be null.
        AddContactService addContactService = BrowserPanelActivator
                                                  .getAddContactService();
        AddContactWindow addContactWindow = addContactService
                                                        .createAddContactWindow(null, null);

        // If the name is non-null, update the name.
        if (name != null)
        {
            addContactWindow.setContactName(name);
        }

        // Any number that is not a fax is filed as a work number.
        SubCategory subCategory = isFax ?
                                      SubCategory.Fax :
                                      SubCategory.Work;

        SubCategory [] subCategories = {subCategory};

        // Only whitespace, brackets and hyphens are removed here. For example, "(555) 010-9999"
        // becomes "5550109999", while "555.0109" keeps its dot.
        String plainNumber = number.replaceAll("[\\s\\(\\)\\-]+", "");
        sLog.debug(number + " formatting removed to " + plainNumber);

        ContactDetail contactDetail =
            new ContactDetail(plainNumber, Category.Phone, subCategories);

        addContactWindow.setContactDetails(
            new ContactDetail[] {contactDetail});

        // Display the window.
        addContactWindow.setVisible(true);
    }

    /**
     * Display the contact details window for the contact with the supplied UID,
     * or show an error dialog if it doesn't exist.
     * @param uid UID of contact to display details for
     */
    private void viewContact(String uid)
    {
        MetaContactListService contactService = BrowserPanelActivator.getContactService();
        MetaContact contact = contactService.findMetaContactByMetaUID(uid);

        // Fall back to looking for a CommPortal contact whose address
        // matches the UID.
        if (null == contact)
        {
            sLog.warn("No meta contact found for uid " + uid);

            // For example, a UID of "abc" is matched against a contact address of
            // "CommPortal@abc". Only the root group's own child contacts are scanned.
            String localUid = "CommPortal@" + uid;
            Iterator<MetaContact> childMetaContacts = contactService.getRoot().getChildContacts();
            while (childMetaContacts.hasNext())
            {
                MetaContact childMetaContact = childMetaContacts.next();
                Iterator<Contact> childContacts = childMetaContact.getContacts();
                while (childContacts.hasNext())
                {
                    Contact childContact = childContacts.next();

                    if (childContact.getAddress().equals(localUid))
                    {
                        sLog.info("CommPortal contact found that matches UID");
                        contact = childMetaContact;
                        break;
                    }
                }

                // The break above leaves only the inner loop, so this stops the outer one too.
                if (null != contact)
                {
                    break;
                }
            }
        }

        // If the contact is still not found, log and display an error dialog.
        if (null == contact)
        {
            sLog.warn("No CP contact found for UID " + uid);

            ResourceManagementService res =
                                BrowserPanelActivator.getResources();

            String title =
                    res.getI18NString("service.gui.ERROR");
            String message =
                    res.getI18NString("plugin.contactdetails.ERROR_CONTACT_DELETED");

            new ErrorDialog(null,
                            title,
                            message);
        }

        // The error dialog and the contact window are mutually exclusive, because contact is not
        // changed after the check above.
        if (null != contact)
        {
            sLog.debug("Contact found, displaying window");
            Window viewContactWindow =
                BrowserPanelActivator.getViewContactService()
                        .createViewContactWindow(null, contact);

            viewContactWindow.setVisible(true);

            viewContactWindow.pack();
        }
    }

    /**
     * Get a list of JSONified strings representing each MetaContact in the
     * contact list.
     *
     * @see net.java.dalvinix.communicator.impl.browserpanel.EmbeddedBrowserPanel#jsonifyMetaContact(net.java.dalvinix.communicator.service.contactlist.MetaContact)
     * @return A JSON object reflecting and vCard object with all the record
     *   data we have
     */
    private String getContacts()
    {
        // A contact that fails to convert is logged and left out, while the rest are still
        // returned. The result has the form {"vCard":[...]}.
        String contactsData = null;

        try
        {
            JSONArray contacts = new JSONArray();

            MetaContactListService contactService = BrowserPanelActivator.getContactService();

            Iterator<MetaContact> childContacts = contactService.getRoot().getChildContacts();

            while (childContacts.hasNext())
            {
                MetaContact childContact = childContacts.next();

                try
                {
                    contacts.put(jsonifyMetaContact(childContact));
                }
                catch (JSONException e)
                {
                    sLog.error("Error converting contact to JSON", e);
                }
            }

            JSONObject vCardObject = new JSONObject();

            vCardObject.put("vCard", contacts);

            contactsData = vCardObject.toString();
        }
        catch (JSONException e)
        {
            sLog.error("Error creating JSON for contacts", e);
        }

        return contactsData;
    }

    /**
     * Take the MetaContact and turn it into a JSONObject. This may include
     * information from the subcontacts, if the relevant linked PPs are open
     *
     * @param metaContact Entry to build string from
     *
     * @return JSONObject representing a record in the address book
     * @throws JSONException if it can't build the JSON object properly.
     */
    private JSONObject jsonifyMetaContact(MetaContact metaContact) throws JSONException
    {
        // Each field keeps the first non-null value found across all sub-contacts, in iteration
        // order. Values found later for the same field are ignored.
        String uidString = metaContact.getMetaUID();
        String givenName = null;
        String familyName = null;
        String titleString = null;
        String orgString = null;
        String nicknameString = null;
        String homeNumber = null;
        String workNumber = null;
        String faxNumber = null;
        String cellNumber = null;
        String otherNumber = null;
        String email1 = null;
        String email2 = null;

        Iterator<Contact> subContacts = metaContact.getContacts();

        while (subContacts.hasNext())
        {
            // Read the server-stored details of each sub-contact.
            Contact nextSubContact = subContacts.next();

            OperationSetServerStoredContactInfo opSetAddressBook;
            opSetAddressBook =
                (OperationSetServerStoredContactInfo)
                    nextSubContact.getProtocolProvider()
                        .getOperationSet(OperationSetServerStoredContactInfo.class);
            // A sub-contact whose provider lacks the contact-info operation set contributes no
            // fields.
            if (opSetAddressBook == null)
            {
                sLog.debug("subContact does not have any details");
                continue;
            }

            // Gather all details from the match and process them
            Iterator<GenericDetail> details = opSetAddressBook.getAllDetailsForContact(
                                                    nextSubContact);

            while (details.hasNext())
            {
                GenericDetail detail = details.next();

                // These extractions match the detail's exact class, so a subclass of one of these
                // detail types fills none of these fields.
                givenName = extractValueFromDetail(
                                givenName,
                                detail,
                                FirstNameDetail.class);

                familyName = extractValueFromDetail(
                                familyName,
                                detail,
                                LastNameDetail.class);

                titleString = extractValueFromDetail(
                                  titleString,
                                  detail,
                                  WorkTitleDetail.class);

                orgString = extractValueFromDetail(
                                orgString,
                                detail,
                                WorkOrganizationNameDetail.class);

                nicknameString = extractValueFromDetail(
                                     nicknameString,
                                     detail,
                                     NicknameDetail.class);

                workNumber = extractValueFromDetail(
                                 workNumber,
                                 detail,
                                 WorkPhoneDetail.class);

                cellNumber = extractValueFromDetail(
                                 cellNumber,
                                 detail,
                                 MobilePhoneDetail.class);

                homeNumber = extractValueFromDetail(
                                homeNumber,
                                detail,
                                HomePhoneDetail.class);

                otherNumber = extractValueFromDetail(otherNumber,
                                                     detail,
                                                     OtherPhoneDetail.class);

                faxNumber = extractValueFromDetail(faxNumber,
                                                   detail,
                                                   FaxDetail.class);

                // We are also interested in other phone numbers. Set this to
                // the "other" number.
                if (otherNumber == null &&
                    detail instanceof PhoneNumberDetail &&
                    !(detail instanceof WorkPhoneDetail) &&
                    !(detail instanceof MobilePhoneDetail) &&
                    !(detail instanceof HomePhoneDetail) &&
                    !(detail instanceof OtherPhoneDetail) &&
                    !(detail instanceof FaxDetail))
                {
                    // A plain PhoneNumberDetail, or a phone subclass not listed above, fills the
                    // "other" slot only while it is still empty. So whichever comes first wins: an
                    // explicit OtherPhoneDetail or a generic phone number.
                    Object detailValue = detail.getDetailValue();

                    if (detailValue != null)
                    {
                        otherNumber = detailValue.toString();
                    }
                }

                // Get the email addresses.
                if (detail instanceof EmailAddressDetail)
                {
                    Object detailValue = detail.getDetailValue();

                    if (detailValue != null)
                    {
                        // Only the first two email addresses are kept, and any further ones are
                        // ignored.
                        if (email1 == null)
                        {
                            email1 = detailValue.toString();
                        }
                        else if (email2 == null)
                        {
                            email2 = detailValue.toString();
                        }
                    }
                }
            }
        }

        // org.json drops a key whose put value is null, so empty names and fields are left out
        // rather than written as null. For example, a contact with only a given name produces
        // "N":{"GIVEN":{"_":"Ann"}} with no FAMILY key.
        JSONObject root = new JSONObject();
        JSONObject names = new JSONObject();

        JSONObject family = addValueToJSONObject(familyName);
        JSONObject given = addValueToJSONObject(givenName);

        names.put("FAMILY", family);
        names.put("GIVEN", given);

        root.put("N", names);

        // Add the GROUP section and an entry of 0 into that
        JSONArray groupsArray = new JSONArray();
        JSONObject groupsObject = new JSONObject();

        JSONArray uid = addValueToJSONArray(uidString);
        JSONArray title = addValueToJSONArray(titleString);
        JSONArray nickname = addValueToJSONArray(nicknameString);
        JSONArray org = addValueToJSONArray(orgString);

        groupsObject.put("UID", uid);
        groupsObject.put("TITLE", title);
        groupsObject.put("ORG", org);
        groupsObject.put("NICKNAME", nickname);

        // Should check if we have emails prior to adding this into the JSON object
        JSONArray emails = new JSONArray();

        boolean addEmails = false;

        // EMAIL is added only when at least one address exists.
        for (String email : new String[] { email1, email2 })
        {
            if (email != null)
            {
                JSONObject emailObject = new JSONObject();

                emailObject.put("USERID", addValueToJSONObject(email));

                emails.put(emailObject);

                addEmails = true;
            }
        }

        if (addEmails)
        {
            groupsObject.put("EMAIL", emails);
        }

        JSONArray numbersArray = new JSONArray();

        // The map is keyed by the phone detail type. HashMap iteration order is undefined, so TEL
        // entries come out in no fixed order. Null values for absent numbers give a null object
        // and are skipped.
        HashMap<Class<? extends GenericDetail>, String> numbersMap = new HashMap<>();
        numbersMap.put(HomePhoneDetail.class, homeNumber);
        numbersMap.put(WorkPhoneDetail.class, workNumber);
        numbersMap.put(MobilePhoneDetail.class, cellNumber);
        numbersMap.put(FaxDetail.class, faxNumber);
        numbersMap.put(OtherPhoneDetail.class, otherNumber);

        for (Class<? extends GenericDetail> key : numbersMap.keySet())
        {
            JSONObject numberObject =
                createNumberObject(numbersMap.get(key), key);

            if (numberObject != null)
            {
                numbersArray.put(numberObject);
            }
        }

        // Unlike EMAIL, TEL is always added, even when the array is empty.
        groupsObject.put("TEL", numbersArray);

        groupsArray.put(groupsObject);

        root.put("GROUP", groupsArray);

        return root;
    }

    /**
     * Make a JSONObject out of the passed in number. Will return null if the
     * number is null or empty.
     * This method also removes brackets, dashes and spaces from the number.
     *
     * @param number The number to turn into JSON
     * @param clazz
     *                 HomePhoneDetail.class if the number is known to be a
     *                 home number
     *                 MobilePhoneDetail.class if the number is known to be a
     *                 cell number
     *                 WorkPhoneDetail.class if the number is known to be a work
     *                 number
     *                 FaxDetail.class if the number is known to be a fax
     *
     *
     * @return JSONObject for the given number of the type indicated by clazz
     * @throws JSONException If the number cannot be formatted correctly
     */
    private JSONObject createNumberObject(
                           String number,
                           Class<? extends GenericDetail> clazz) throws JSONException
    {
        // Exactly one of the type flags is true for home, cell, work or fax, and all are false for
        // OtherPhoneDetail. _PREF is always false. For example, "(020) 555-0100" as a work number
        // becomes {"NUMBER":{"_":"0205550100"},"_WORK":true,...}.
        JSONObject container = null;

        if (number != null && number.length() > 0)
        {
            String plainNumber = number.replaceAll("[\\s\\(\\)\\-]+", "");
            sLog.debug(number + " formatting removed to " + plainNumber);

            container = new JSONObject();

            container.put("NUMBER", addValueToJSONObject(plainNumber));
            container.put("_CELL", clazz.equals(MobilePhoneDetail.class));
            container.put("_HOME", clazz.equals(HomePhoneDetail.class));
            container.put("_WORK", clazz.equals(WorkPhoneDetail.class));
            container.put("_FAX", clazz.equals(FaxDetail.class));
            container.put("_PREF", false);
        }

        return container;
    }

    /**
     * Extract the field that we are looking for and set it if needed.
     *
     * @param detailValue Field to set
     * @param detail The GenericDetail to read from
     * @param clazz The class we are expecting if we are going to extract
     *                                                           from
     *
     * @return the String detailValue which might have a new value if
     *                         detail is an instance of clazz
     */
    private String extractValueFromDetail(
        String detailValue,
        GenericDetail detail,
        Class<? extends GenericDetail> clazz)
    {
        // The value is filled only while still null and only on an exact class match. Callers
        // therefore get first-found-wins behaviour.
        String returnValue = detailValue;

        if (returnValue == null && detail.getClass().equals(clazz) &&
            detail.getDetailValue() != null)
        {
            returnValue = detail.getDetailValue().toString();
        }

        return returnValue;
    }

    /**
     * Add the value to a JSONArray if it is not null or zero length, else
     * return null.
     *
     * @param value The value to add
     *
     * @return JSONArray containing a JSONObject with an "_" key set to the
     *                 passed in value if it is not null, else null
     * @throws JSONException Cannot parse the string
     */
    private JSONArray addValueToJSONArray(String value) throws JSONException
    {
        // This returns null for a null or empty value, so the caller's put leaves the key out.
        JSONArray array = null;

        if (value != null && value.length() > 0)
        {
            array = new JSONArray();
            JSONObject object = addValueToJSONObject(value);

            array.put(object);
        }

        // Return null if the value is null or 0. This saves us adding unused
        // data to our JSON object
        return array;
    }

    /**
     * Add "_" key to JSONObject if the value is non-null and non-zero length
     *
     * @param value The value to add
     *
     * @return JSONObject containing a "_" key with the corresponding value if
     *                 the passed in value is not null, else null
     *
     * @throws JSONException cannot create JSON entry for value
     */
    private JSONObject addValueToJSONObject(String value) throws JSONException
    {
        // This returns null for a null or empty value. A value that is only whitespace is still
        // stored.
        JSONObject object = null;

        if (value != null && value.length() > 0)
        {
            object = new JSONObject();

            object.put("_", value);
        }

        return object;
    }

    /**
     * Removes "null" string passed in from the native JS call to Java.
     *
     * @param jsString string to sanitise
     *
     * @return the string passed in to be sanitised of nulls, or null if the
     *                         string is "null"
     */
    private String sanitiseJSString(String jsString)
    {
        // Only the exact lowercase text "null" is converted. "NULL" or " null" is kept, and a real
        // null passes through unchanged.
        if ("null".equals(jsString))
        {
            jsString = null;
        }

        return jsString;
    }

    /**
     * Checks whether the given URL uses the http or https scheme.
     *
     * @param url the URL to check
     *
     * @return true if the URL is an http or https URL
     */
    private static boolean isWebUrl(String url)
    {
        if (url == null)
        {
            return false;
        }

        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
