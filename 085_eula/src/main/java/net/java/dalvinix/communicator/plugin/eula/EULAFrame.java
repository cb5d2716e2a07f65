/*
 * Shows a modal, always-on-top terms dialog and records whether the user accepted it. The
 * constructor builds a warning text at the top, a tabbed set of read-only HTML panes in the
 * middle, a consent checkbox, and Accept and Quit buttons. It then blocks in setVisible until the
 * dialog is disposed. Each HTML pane comes from createScrollTextPane, which also installs the
 * logging parser and routes clicked links to the browser launcher service found through
 * EULAActivator. Only the Accept listener clears mShutdownClient, so a caller that reads
 * isShutdownClient after construction sees true for Quit, the window close box, or any other way
 * of disposing the dialog.
 */
package net.java.dalvinix.communicator.plugin.eula;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTabbedPane;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This class constructs the EULA Frame. It is used to prompt a user to accept
 * the EULA: if they accept the EULA, they use the application, otherwise if
 * they choose to quit then the application exits.
 *
 */
public class EULAFrame
        extends SIPCommDialog
        implements ServiceListener, HyperlinkListener
{
    /**
     * Fixed serial version identifier, needed because the dialog is Serializable through its Swing
     * window superclasses.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The thickness of the border around the components.
     */
    private static final int THICK_BORDER = 10;

    /**
     * The size of the window.
     */
    private static final int WINDOW_WIDTH = ScaleUtils.scaleInt(800);
    /**
     * Both dimensions pass through ScaleUtils.scaleInt, so the 800 by 600 base size follows
     * display scaling. They are used only as the preferred size that pack() honours in the
     * constructor. Because the dialog is made non-resizable straight after packing, they also end
     * up as the final window size.
     */
    private static final int WINDOW_HEIGHT = ScaleUtils.scaleInt(600);

    /**
     * The name of the EULA frame title.
     */
    private static final String EULA_TITLE =
        "plugin.eula.EULA_TITLE";
    /**
     * Resource key for the title used in place of EULA_TITLE when the constructor's update flag is
     * true. The same dialog then gets a different heading for a user who has already seen the
     * terms.
     */
    private static final String UPDATED_EULA_TITLE =
        "plugin.eula.UPDATED_EULA_TITLE";

    /**
     * Warning text reminding the user in the app they have agreed or not
     * agreed to the terms of use.
     */
    private static final String USE_APP_WARNING =
        "plugin.eula.EULA_USE_APP_WARNING";

    /**
     * The name of the title for the default EULA tab.
     */
    private static final String DEFAULT_EULA_TITLE =
        "plugin.eula.DEFAULT_EULA_TITLE";

    /**
     * The name of the title for the optional CDAP EULA tab.
     */
    private static final String EXTRA_EULA_TITLE =
        "plugin.eula.EXTRA_EULA_TITLE";

    /**
     * The name of the property to get the base (default) EULA prompt text
     * from our resources.
     */
    private static final String EULA_PROMPT_DEFAULT =
        "plugin.eula.EULA_PROMPT_DEFAULT";

    /**
     * The name of the property to get the (potential branded) EULA prompt text
     * from our resources.
     */
    private static final String EULA_PROMPT_BRANDED =
        "plugin.eula.EULA_PROMPT";

    /**
     * The name of the property to get the CDAP specific EULA prompt text
     * from our resources.
     */
    private static final String EXTRA_EULA_PROMPT =
        "plugin.eula.EXTRA_EULA_PROMPT";

    /**
     * The name of the property to get the Accept button text from our
     * resources.
     */
    private static final String ACCEPT = "service.gui.ACCEPT";

    /**
     * The name of the property to get the Quit button text from our resources.
     */
    private static final String QUIT = "service.gui.FORCE_QUIT";

    /**
     * The text shown in the checkbox to accept EULA (CDAP).
     */
    private static final String CONSENT_CDAP =
        "plugin.eula.cdap.CONSENT_TEXT";

    /**
     * The text shown in the checkbox to accept EULA (tailored).
     */
    private static final String CONSENT_TAILORED =
        "plugin.eula.tailored.CONSENT_TEXT";

    /**
     * The title of the privacy statement tab (CDAP).
     */
    private static final String PRIVACY_STATEMENT_TAB_TITLE_CDAP =
        "plugin.eula.cdap.privacy.TAB_TITLE";

    /**
     * The title of the privacy statement tab (tailored).
     */
    private static final String PRIVACY_STATEMENT_TAB_TITLE_TAILORED =
        "plugin.eula.tailored.privacy.TAB_TITLE";

    /**
     * The HTML text shown in the privacy statement tab.
     */
    private static final String PRIVACY_STATEMENT_TAB_CONTENT =
            "<html>" +
                    "<head>" +
                    "<meta charset=\"UTF-8\">" +
                    "</head>" +
                    "<body>" +
                    "<h1>MAX UC PRIVACY STATEMENT</h1>" +
                    "<P>Last updated: April 14 2022</p>" +

                    "<P>Your privacy is important to us. " +
                    "Please read this MaX UC Privacy Statement (<b>&#34;Privacy Statement&#34;</b>) " +
                    "carefully as it contains important information on who we are, " +
                    "how and why we collect, store, use, and share your personal data. " +
                    "This Privacy Statement also explains your rights in relation to your personal data " +
                    "and how to contact us or supervisory authorities in the event you have a complaint. " +
                    "This Privacy Statement applies to version 3.x and above of each of the MaX UC application (the <b>\"UC App\"</b>) " +
                    "and the MaX Meeting application (the <b>\"Meeting App\"</b>). " +
                    "The UC App and Meeting App together are the <b>\"Apps\"</b>, " +
                    "offered by Acme Telecom Corp. (<b>\"Acme\"</b>, <b>\"we\"</b>, <b>\"us\"</b>, or <b>\"our\"</b>).</p>" +

                    "<ol>" +
                    "<li>" +
                    "<p><b>Acme's Role.</b> " +
                    "We collect, use and are responsible for certain personal data about you when you download and use the Apps. " +
                    "When we do so we are subject to various laws in the United States, the EU General Data Protection Regulation (<b>\"EU GDPR\"</b>), and the UK General Data Protection Regulation (\"<b>UK GDPR\"</b>, together with the EU GDPR, the <b>\"GDPR\"</b>), " +
                    "in relation to goods and services we offer to individuals and our wider operations in the EU and UK, " +
                    "respectively. We are responsible as \"controller\" of that personal data for the purposes of those laws.</p>" +
                    "<p>Acme acts as a processor of any personal data processed by the Apps on behalf of your " +
                    "telephone service provider. Your telephone service provider acts as the controller of all such personal data, " +
                    "and is required to provide you with a separate privacy statement regarding its processing and use of personal " +
                    "data via the Apps.</p></li>" +
                    "<li>" +
                    "<p><b>Personal Data We Collect About You.</b> " +
                    "We may collect and use the following personal data that identifies, relates to, describes, is reasonable capable of being associated with, " +
                    "or could reasonably be linked, directly or indirectly, with a particular consumer or household:</p>" +

                    "<table style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<thead>" +
                    "<th " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "Categories of Personal Data" +
                    "</th>" +
                    "<th " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "Specific Types of Personal Data Collected" +
                    "</th>" +
                    "</thead>" +
                    "<tbody>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Identifiers (e.g., a real name, alias, postal address, unique personal identifier, online identifier, Internet Protocol address, email address, account name, social security number, driver's license number, passport number, or other similar identifiers)</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>IP address, email address, Microsoft Teams<sup>TM</sup> information (such as display name, user IDs, Team IDs, channel/conversation IDs, contacts, message contents (where historically invoked)), unique identifiers associated with the Apps.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Information that identifies, relates to, describes, or is capable of being associated with, " +
                    "a particular individual, including, but not limited to, his or her " +
                    "name, signature, social security number, physical characteristics or description, address, " +
                    "telephone number, passport number, driver's license or state identification card number, " +
                    "insurance policy number, education, employment, employment history, bank account number, " +
                    "credit card number, debit card number, or any other financial information, medical information, " +
                    "or health insurance information.</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Telephone number, email address, Microsoft Teams<sup>TM</sup> information (such as display name, user IDs, Team IDs, channel/conversation IDs, contacts, message contents (where historically invoked)), unique identifiers associated with the Apps, unique device identifiers.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Characteristics of protected classifications under California or federal law.</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Commercial information (e.g., records of personal property, products or services purchased, obtained, or considered, or other purchasing or consuming histories or tendencies</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Biometric information.</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Characteristics of protected classifications under California or federal law.</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Internet or other electronic network activity information (e.g., browsing history, search history, and information regarding a consumer's interaction with an Internet Web site, application, or advertisement)</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Call records or logs, Microsoft Teams<sup>TM</sup> information " +
                    "(such as display name, user IDs, Team IDs, channel/conversation IDs, " +
                    "message contents (where historically invoked)). " +
                    "</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Geolocation data</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>IP address.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Audio, electronic, visual, thermal, olfactory, or similar information</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Professional or employment-related information</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Education information, defined as information that is not publicly available personally identifiable information as defined in the Family Educational Rights and Privacy Act (FERPA)</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Inferences drawn from any of the information identified above to create a profile about a consumer reflecting the consumer's preferences, characteristics, psychological trends, predispositions, behavior, attitudes, intelligence, abilities, and aptitudes</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>None.</p>" +
                    "</td>" +
                    "</tr>" +

                    "</tbody>" +
                    "</table>" +

                    "<p>This personal data is required to provide the Apps to you. " +
                    "If you do not provide personal data we ask for, " +
                    "it may delay or prevent us from providing the Apps to you. " +
                    "We do not knowingly collect or process personal data from children under sixteen (16) years of age. " +
                    "If we learn that we have personal data, relating to a child under 16, we will take steps to delete the information as soon as possible.</p>" +
                    "</li>" +

                    "<li>" +
                    "<p><b>How Your Personal Data is Collected.</b> " +
                    "We collect personal data directly from you via the download and use of the Apps " +
                    "and may collect such information in person, by telephone, text or email. " +
                    "However, we may also collect information:</p>" +
                    "<ul>" +
                    "<li>Directly from your telephone service provider;</li>" +
                    "<li>From a third party with your consent; and</li>" +
                    "<li>From our analytics providers, such as Microsoft Visual Studio App Center and Splunk Analytics. " +
                    "</li>" +
                    "</ul>" +
                    "<p>To find out more about adjusting how your data is collected, visit the Apps' controls. " +
                    "</p>" +
                    "</li>" +

                    "<li>" +
                    "<p><b>How and Why We Use Your Personal Data.</b>" +
                    "We may aggregate your personal data, such that is no longer possible to identify you using the data, " +
                    "to use in various manners. Under data protection law, we can use your personal data only if we have a proper reason for doing so, e.g.:</p>" +
                    "<ul>" +
                    "<li>To comply with our legal and regulatory obligations;</li>" +
                    "<li>For the performance of our contract with you or to take steps at your request before entering into a contract;</li>" +
                    "<li>For our legitimate interests or those of a third party; or</li>" +
                    "<li>Where you have given consent.</li>" +
                    "</ul>" +
                    "<p>A legitimate interest is when we have a business or " +
                    "commercial reason to use your data, so long as this is not overridden by your own rights and interests.</p>" +
                    "<p>The table below explains what we use (process) your personal data for and our reasons for doing so:</p>" +
                    "<table style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<thead>" +
                    "<th " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "What we use your personal data for" +
                    "</th>" +
                    "<th " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "Our reasons" +
                    "</th>" +
                    "</thead>" +
                    "<tbody>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>To provide the Apps to you</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For the performance of our contract with you or to take steps at your request before entering into a contract</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>To synch the Apps to Microsoft Teams, when requested</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For the performance of our contract with you or to take steps at your request before entering into a contract</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>To prevent and detect fraud " +
                    "against you, Acme, or your telephone service provider</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For our legitimate interests or those of a third party, " +
                    "i.e., to minimize fraud that could be damaging for you, Acme, or your telephone service provider</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Gathering and providing information required by or relating to " +
                    "audits, enquiries or investigations by regulatory bodies</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Gathering and providing information required by or relating to " +
                    "audits, enquiries or investigations by regulatory bodies" +
                    "To comply with our legal and regulatory obligations" +
                    "</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Statistical analysis to help us manage our business, e.g., in relation to the Apps' performance</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For our legitimate interests or those of a third party, " +
                    "i.e., to be as efficient as we can so we can deliver the best service for you at the best price</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Preventing unauthorized access and modifications to systems</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For our legitimate interests or those of a third party, " +
                    "i.e., to prevent and detect criminal activity that could be damaging for us and for you</p>" +
                    "<p>To comply with our legal and regulatory obligations</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>External audits and quality checks</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>For our legitimate interests or a those of a third party, " +
                    "i.e., to maintain our accreditations so we can demonstrate we operate at the highest standards</p>" +
                    "<p>To comply with our legal and regulatory obligations</p>" +
                    "</td>" +
                    "</tr>" +
                    "</tbody>" +
                    "</table>" +
                    "</li>" +

                    "<li>" +
                    "<p><b>Promotional Communications.</b>" +
                    " We do not use your personal data to send promotional or other marketing communications to you.</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Who We Share Your Personal Data With.</b> " +
                    "We routinely share personal data with:</p>" +
                    "<ul>" +
                    "<li><p>Our affiliates, including companies within the Acme group;</p></li>" +
                    "<li><p>Your telephone service provider to enable and maintain use of the Apps; </p></li>" +
                    "<li><p>Service providers we use to help deliver the Apps to you, such as payment service providers, warehouses and delivery companies; and</p></li>" +
                    "<li><p>Third parties we use to help us run our business, such as analytics providers or website hosts. " +
                    "For more information on how our analytics providers use your personal data, please see:</p>" +
                    "<ul>" +
                    "<li><p>Microsoft Visual Studio App Center - <a href=\"https://aka.ms/privacy\">https://aka.ms/privacy</a> and</p></li>" +
                    "<li><p>Splunk Analytics -  <a href=\"https://www.splunk.com/en_us/legal/privacy/privacy-policy.html\">https://www.splunk.com/en_us/legal/privacy/privacy-policy.html</a></p></li>" +
                    "</ul></li>" +
                    "</ul>" +
                    "<p>We only allow our service providers to handle your personal data if we are satisfied they take appropriate measures to protect your personal data. " +
                    "We also impose contractual obligations on service providers relating to ensure they can only use your personal data to provide services to us and to you. " +
                    "We may also share personal data with external auditors.</p>" +
                    "<p>We may disclose and exchange information with law enforcement agencies and regulatory bodies to comply with our legal and regulatory obligations.</p>" +
                    "<p>We may also need to share some personal data with other parties, such as potential buyers of some or all of our business or during a re-structuring. " +
                    "We will typically anonymize information, but this may not always be possible. " +
                    "The recipient of the information will be bound by confidentiality obligations.</p>" +
                    "<p>We will not share your personal data with any other third party.</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Personal Data We Sold or Disclosed for a Business Purpose.</b></p>" +
                    "<ol>" +
                    "<li><p>We do not sell your personal data. We have not sold to a third party any personal data that identifies, " +
                    "relates to, describes, is capable of being associated with, or could reasonably be linked, " +
                    "directly or indirectly, with a particular consumer or household.</p></li>" +
                    "<li>" +
                    "<p>In the preceding 12 months, we have disclosed for a business purpose to one or more third parties the following categories of personal data that identifies, relates to, describes, " +
                    "is capable of being associated with, or could reasonably be linked, " +
                    "directly or indirectly, with a particular consumer or household:</p>" +
                    "<ul>" +
                    "<li><p>Identifiers (e.g., a real name, alias, postal address, unique personal identifier, online identifier, Internet Protocol address, email address, account name, social security number, driver's license number, passport number, or other similar identifiers);</p></li>" +
                    "<li><p>Information that identifies, relates to, describes, or is capable of being associated with, " +
                    "a particular individual, including, but not limited to, his or her " +
                    "name, signature, social security number, physical characteristics or description, address, " +
                    "telephone number, passport number, driver's license or state identification card number, " +
                    "insurance policy number, education, employment, employment history, bank account number, " +
                    "credit card number, debit card number, or any other financial information, medical information, " +
                    "or health insurance information;</p></li>" +
                    "<li><p>Internet or other electronic network activity information (e.g., browsing history, search history, and information regarding a consumer's interaction with an Internet Web site, application, or advertisement); and</p></li>" +
                    "<li><p>Geolocation data.</p></li>" +
                    "</ul>" +
                    "</li>" +
                    "</ol>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Where Your Personal Data is Held.</b> " +
                    "Information may be held at our offices and those of our affiliates, third party agencies, " +
                    "service providers, representatives and agents as described above (see above: \"Who We Share Your Personal Data With\").</p>" +
                    "<p>Some of these third parties may be based outside the European Economic Area and the UK. " +
                    "For more information, including on how we safeguard your personal data when this occurs, " +
                    "see below: \"Transferring Your Personal Data Out of the EEA and the UK\".</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>How Long Your Personal Data Will Be Kept.</b> " +
                    "We will keep your personal data while you have an account with us or while we are providing " +
                    "the Apps to you. Thereafter, we will keep your personal data for as long as is necessary:</p>" +
                    "<ul>" +
                    "<li>To respond to any questions, complaints or claims made by you or on your behalf;</li>" +
                    "<li>To show that we treated you fairly; or</li>" +
                    "<li>To keep records required by law.</li>" +
                    "<p>We will not retain your personal data for longer than necessary for the purposes set out in this Privacy Statement. " +
                    "Different retention periods apply for different types of personal data. " +
                    "</p>" +
                    "</ul>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Transferring Your Personal Data Out of the EEA and the UK.</b> " +
                    "To deliver services to you, it is sometimes necessary for us to share your personal data outside the " +
                    "European Economic Area (EEA) or the UK, e.g.:</p>" +
                    "<ul>" +
                    "<li>With our offices outside the EEA or UK;</li>" +
                    "<li>With your and our service providers located outside the EEA or the UK; </li>" +
                    "<li>If you are based outside the EEA or the UK; or</li>" +
                    "<li>Where there is an international dimension to the services we are providing to you.</li>" +
                    "</ul>" +
                    "<p>These transfers are subject to special rules under European and UK data protection law. " +
                    "Our standard practice is to use standard " +
                    "data protection contract clauses that have been approved by the European Commission. </p>" +
                    "<p>If you would like further information, " +
                    "please contact us (see \"How To Contact Us\" below).</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Your Rights Under the GDPR.</b></p>" +
                    "<table style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<tbody>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Access</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to be provided with a copy of your personal data (the right of access)</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Rectification</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to require us to correct any mistakes in your personal data</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to be Forgotten</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to require us to delete your personal data - in certain situations</p>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Restriction of Processing</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to require us to restrict processing of your personal data - in certain circumstances, e.g., if you contest the accuracy of the data</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Data Portability</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to receive the personal data you provided to us, in a structured, commonly used and machine-readable format and/or transmit that data to a third party - in certain situations</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Object</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right to object:</p>" +
                    "<ul>" +
                    "<li>at any time to your personal data being processed for direct marketing (including profiling);</li>" +
                    "<li>in certain other situations to our continued processing of your personal data, e.g., processing carried out for the purpose of our legitimate interests</li>" +
                    "</ul>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right Not to be Subject to Automated Individual Decision-Making</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>The right not to be subject to a decision based solely on automated processing (including profiling) that produces legal effects concerning you or similarly significantly affects you</p>" +
                    "</td>" +
                    "</tr>" +
                    "</tbody>" +
                    "</table>" +
                    "<p>For further information on each of those rights, including the circumstances in which they apply, " +
                    "see the guidance from the UK Information Commissioner's Office (ICO) on individual rights under the General Data" +
                    " Protection Regulation." +
                    "</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Your Rights Under the CCPA.</b> You have the right under the California Consumer Privacy Act of 2018 (CCPA) and certain other privacy and data protection laws, as applicable, to exercise free of charge:</p>" +
                    "<table style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<tbody>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Disclosure of Personal Data We Collect About You</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>You have the right to know:</p>" +
                    "<ul>" +
                    "<li>The categories of personal data we have collected about you;</li>" +
                    "<li>The categories of sources from which the personal data is collected;</li>" +
                    "<li>Or business or commercial purpose for collecting or selling personal data;</li>" +
                    "<li>The categories of third parties with whom we share personal data, if any; and</li>" +
                    "<li>The specific pieces of personal data we have collected about you.</li>" +

                    "<li>Please note that we are not required to:</li>" +
                    "<li>Retain any personal data about you that was collected for a single one-time transaction if, in the ordinary course of business, that information about you is not retained;</li>" +
                    "<li>Reidentify or otherwise link any data that, in the ordinary course of business, is not maintained in a manner that would be considered personal data; or</li>" +
                    "<li>Provide the personal data to you more than twice in a 12-month period.</li>" +
                    "</ul>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Personal Data Sold or Used for a Business Purpose</p>" +
                    "</td >" +

                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>In connection with any personal data we may sell or disclose to a third party for a business purpose, " +
                    "you have the right to know:</p>" +
                    "<p>The categories of personal data about you that we sold and the categories of third parties to whom the personal data was sold; and</p>" +

                    "<p>The categories of personal data that we disclosed about you for a business purpose.</p>" +

                    "<p>You have the right under the California Consumer Privacy Act of 2018 (CCPA) and certain other privacy and data protection laws, as applicable, to opt-out of the sale of your personal data. We do not sell your personal data. </p>" +

                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Right to Deletion</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Subject to certain exceptions set out below, on receipt of a verifiable request from you, we will:</p>" +
                    "<ul>" +
                    "<li>Delete your personal data from our records; and</li>" +
                    "<li>Direct any service providers to delete your personal data from their records.</li>" +
                    "<li>Please note that we may not delete your personal data if it is necessary to:</li>" +
                    "<li>Complete the transaction for which the personal data was collected, fulfill the terms of a written warranty or product recall conducted in accordance with federal law, provide a good or service requested by you, or reasonably anticipated within the context of our ongoing business relationship with you, or otherwise perform a contract between you and us;</li>" +
                    "<li>Detect security incidents, protect against malicious, deceptive, fraudulent, or illegal activity; or prosecute those responsible for that activity;</li>" +
                    "<li>Debug to identify and repair errors that impair existing intended functionality;</li>" +
                    "<li>Exercise free speech, ensure the right of another consumer to exercise his or her right of free speech, or exercise another right provided for by law;</li>" +
                    "<li>Comply with the California Electronic Communications Privacy Act;</li>" +
                    "<li>Engage in public or peer-reviewed scientific, historical, or statistical research in the public interest that adheres to all other applicable ethics and privacy laws, when our deletion of the information is likely to render impossible or seriously impair the achievement of such research, provided we have obtained your informed consent;</li>" +
                    "<li>Enable solely internal uses that are reasonably aligned with your expectations based on your relationship with us;</li>" +
                    "<li>Comply with an existing legal obligation; or</li>" +
                    "<li>Otherwise use your personal data, internally, in a lawful manner that is compatible with the context in which you provided the information.</li>" +
                    "</ul>" +
                    "</td>" +
                    "</tr>" +

                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Protection Against Discrimination</p>" +
                    "</td >" +

                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>You have the right to not be discriminated against by us because you exercised any of your rights under the CCPA. This means we cannot, among other things:</p>" +
                    "<ul>" +
                    "<li>Deny goods or services to you;</li>" +
                    "<li>Charge different prices or rates for goods or services, including through the use of discounts or other benefits or imposing penalties</li>" +
                    "<li>Provide a different level or quality of goods or services to you; or</li>" +
                    "<li>Suggest that you will receive a different price or rate for goods or services or a different level or quality of goods or services.</li>" +
                    "</ul>" +

                    "<p>Please note that we may charge a different price or rate or provide a different level or quality of the Apps to you, if that difference is reasonably related to the value provided to our business by your personal data.</p>" +

                    "</td>" +
                    "</tr>" +
                    "</tbody>" +
                    "</table>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Keeping Your Personal Data Secure.</b> " +
                    "We have appropriate security measures in place to prevent personal " +
                    "data from being accidentally lost or used or accessed in an unauthorized way. " +
                    "Where practicable, we pseudonymize or otherwise obfuscate and aggregate personal data. " +
                    "We limit access to your personal data to those who have a genuine business " +
                    "need to access it. Those processing your information will do so only in an " +
                    "authorized manner and are subject to a duty of confidentiality. We also have " +
                    "procedures in place to deal with any suspected data security breach. " +
                    "We will notify you and any applicable regulator of a suspected data " +
                    "security breach where we are legally required to do so.</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>How to Exercise Your Rights.</b> " +
                    "If you would like to exercise any of your rights as described in this Privacy Statement, please:</p>" +
                    "<ul>" +
                    "<li><p>Call us at in the UK at <a href=\"tel:+44 20 7946 0000\">+44 20 7946 0000</a>;</p></li>" +
                    "<li><p>Email us at <a href=\"mailto:privacy@acme.example\">privacy@acme.example</a>; or</p></li>" +
                    "<li><p>Use our Privacy contact form <a href=\"https://www.acme.example/legal/report-a-privacy-concern\">www.acme.example/legal/report-a-privacy-concern</a>.</p></li>" +
                    "</ul>" +
                    "<p>Please note that you may only make a CCPA-related data " +
                    "access or data portability disclosure request twice within a 12-month period.</p>" +
                    "<p>If you choose to contact us directly, you will need to provide us with:</p>" +
                    "<ul>" +
                    "<li><p>Enough information to identify you (e.g., your full name, address and customer or matter reference number);</p></li>" +
                    "<li><p>Proof of your identity and address (e.g., a copy of your driving license" +
                    " or passport and a recent utility or credit card bill); and</p></li>" +
                    "<li><p>A description of what right you want to exercise and the information to which your request relates.</p></li>" +
                    "</ul>" +
                    "<p>We are not obligated to make a data access or data portability" +
                    " disclosure if we cannot verify that the person making the request is" +
                    " the person about whom we collected information, or is someone authorized" +
                    " to act on such person's behalf.</p>" +

                    "<p>Any personal data we collect from you to verify your identity in connection" +
                    " with you request will be used solely for the purposes of verification.</p>" +

                    "</li>" +
                    "<li>" +
                    "<p><b>How to File a GDPR Complaint.</b> " +
                    "We hope that we can resolve any query or concern you raise about our use of your information.</p>" +
                    "<p>The GDPR also gives you right to lodge a complaint with " +
                    "the applicable supervisory authority, either: a) in the European Union (or European Economic Area) state where you work, " +
                    "normally live, or where any alleged infringement of data protection laws occurred; or b) in the UK, if you work, " +
                    "normally live, or the alleged infringement of data protection laws occurred there. " +
                    "</p>" +
                    "</li>" +

                    "<li>" +
                    "<p><b>Third-Party Websites.</b> " +
                    "The Apps may also contain links or otherwise enable you to access third-party websites and services, including your telephone service provider. " +
                    "Linked websites and other third-party websites are not under our control " +
                    "and will have a different privacy statement or may have no privacy statement at all. " +
                    "We do not accept any responsibility or liability for these privacy policies " +
                    "or any third-party websites. Please check the applicable privacy statement, if any, " +
                    "before you submit any personal data.</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>Changes to This Privacy Statement.</b> " +
                    "We may change this Privacy Statement from time to time\u00e2\u20ac\u201cwhen we do, we will inform you of these changes " +
                    "by publishing the revised Privacy Statement and prominently posting a notice of the change at " +
                    "<a href=\"https://docs.acme.example/maxuc/maxuc-privacy-policy.html\">https://docs.acme.example/maxuc/maxuc-privacy-policy.html</a>.</p>" +
                    "</li>" +
                    "<li>" +
                    "<p><b>How to Contact Us</b> " +
                    "Please contact us by post, email or telephone if you have any questions about this Privacy Statement or the information we hold about you.</p>" +
                    "<p>Our contact details are shown below:</p>" +
                    "<table style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<tbody>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Mailing address</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>ATT: MaX UC Privacy Statement</p>" +
                    "<p>Acme Telecom Corp.</p>" +
                    "<p>1 Example Street, Exampletown, AB1 2CD, UK</p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Email address</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p><a href=\"mailto:privacy@acme.example\">privacy@acme.example</a></p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>UK telephone number</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p><a href=\"tel:+44 20 7946 0000\">+44 20 7946 0000</a></p>" +
                    "</td>" +
                    "</tr>" +
                    "<tr>" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p>Privacy contact form</p>" +
                    "</td >" +
                    "<td " +
                    " style=\"border: 1px solid black; " +
                    " border-collapse: collapse;\">" +
                    "<p><a href=\"https://www.acme.example/legal/report-a-privacy-concern\">www.acme.example/legal/report-a-privacy-concern</a></p>" +
                    "</td>" +
                    "</tr>" +
                    "</tbody>" +
                    "</table>" +
                    "</li>" +
                    "</ol>" +
                    "</body>" +
                    "</html>";

    /**
     * Logger.
     */
    private final Logger logger = Logger.getLogger(EULAFrame.class);

    /**
     * Whether the client should be shut down. Set to false once the EULA is
     * accepted.
     */
    private boolean mShutdownClient = true;

    /**
     * The content pane of the EULA frame.
     */
    private final Container mContentPane = getContentPane();

    /**
     * The application resources.
     */
    private final ResourceManagementService mResources =
        UtilActivator.getResources();

    /**
     * The button used to accept the EULA.
     */
    private JButton mAcceptButton = null;

    /**
     * The button used to reject the EULA and quit.
     */
    private JButton mQuitButton   = null;

    /**
     * True if this is a CDAP client, otherwise false.
     */
    private final boolean mIsCdap;

    /**
     * Implementation of the ParserDelegator class that is wrapped so we can
     * log any parser errors.
     */
    private final ParserLoggingWrapper mParserLoggingWrapper =
        new ParserLoggingWrapper();

    /**
     * Creates an instance of <tt>EULAFrame</tt>.
     *
     * @param update True if this is an update of the EULA (i.e., the user has
     * already seen the EULA), otherwise false
     * @param isCdap True if this is a CDAP client, otherwise false
     */
    public EULAFrame(final boolean update, final boolean isCdap)
    {
        // The instance field initializers, including mContentPane, mResources and
        // mParserLoggingWrapper, run right after this superclass call and before the rest of the
        // body. That is why every helper method called below can already use the resources and the
        // content pane.
        super(false);
        // Logged once per dialog construction, before any component is built, so the log shows the
        // prompt even if building the panels fails.
        logger.info("Showing user the EULA window containing terms of use and privacy statement");

        // Closing the window has the same effect as pressing "Quit", since
        // the client stays marked for shutdown.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // This assignment must stay ahead of the createTabbedComponent call and the consent-text
        // choice. Both read mIsCdap, and a blank final boolean field read through a method before
        // it is assigned would still hold its default of false.
        mIsCdap = isCdap;

        // The title key depends only on the update flag. For example, update == true picks
        // UPDATED_EULA_TITLE and update == false picks EULA_TITLE, and either string is looked up
        // through the i18n resources.
        String title;
        if (update)
        {
            title = mResources.getI18NString(UPDATED_EULA_TITLE);
        }
        else
        {
            title = mResources.getI18NString(EULA_TITLE);
        }

        // Set before pack() so the title is in place when the window is first sized and shown.
        setTitle(title);

        // Define the top panel.
        TransparentPanel eulaAppWarningPanel = createWarningPanel();

        // Define the central panel.
        JComponent tabbedComponent = createTabbedComponent();

        // Define the bottom panel.
        final TransparentPanel buttonPanel = createButtonPanel();

        // The three panels are built before the content pane is cleared. createButtonPanel is what
        // assigns mAcceptButton, so it has to run before the setEnabled(false) call below, or that
        // call would hit a null field. removeAll then ensures only the components added in this
        // constructor appear.
        mContentPane.removeAll();
        // A vertical BoxLayout stacks children top to bottom in the order they are added: warning
        // text, tabs, consent checkbox, then buttons. Reordering the add calls reorders the
        // dialog.
        mContentPane.setLayout(new BoxLayout(mContentPane, BoxLayout.Y_AXIS));

        // The warning panel is added first so it sits above the tabs.
        mContentPane.add(eulaAppWarningPanel);
        // The tab pane sits between the warning text and the consent checkbox.
        mContentPane.add(tabbedComponent);

        // Accept stays disabled until the consent box is ticked.
        mAcceptButton.setEnabled(false);

        // The consent wording follows the same client-type switch as the privacy tab title.
        // mIsCdap true uses CONSENT_CDAP, and false uses CONSENT_TAILORED.
        String iUnderstandText;
        if (mIsCdap)
        {
            iUnderstandText = mResources.getI18NString(CONSENT_CDAP);
        }
        else
        {
            iUnderstandText = mResources.getI18NString(CONSENT_TAILORED);
        }
        // Declared final so the anonymous ChangeListener below can read its selection state.
        final SIPCommCheckBox iUnderstandCheckBox =
                new SIPCommCheckBox(iUnderstandText);
        // Removing the checkbox border keeps it flush with the left edge of its flow panel.
        iUnderstandCheckBox.setBorder(null);
        // A button ChangeListener is notified on any change to the checkbox model, not only on
        // selection, for example on press or rollover. Each notification copies isSelected into
        // the Accept button's enabled state, so repeated events leave it unchanged. Unticking the
        // box disables Accept again.
        iUnderstandCheckBox.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent evt)
            {
                // Debug trace of every model change, logging the current selection state rather
                // than the kind of change.
                logger.debug("Changing I understand to " +
                    iUnderstandCheckBox.isSelected());
                // Accept is enabled exactly when the box is ticked. This is the only place that
                // enables it after the constructor disabled it.
                mAcceptButton.setEnabled(iUnderstandCheckBox.isSelected());
                // Focus moves to Accept only when the box is ticked, so a keyboard user can tick
                // the box and then press Accept without tabbing.
                if (iUnderstandCheckBox.isSelected())
                {
                    mAcceptButton.requestFocusInWindow();
                }
            }
        });
        // A left-aligned flow panel keeps the checkbox at the left edge instead of letting the
        // vertical box layout stretch or centre it.
        JPanel checkBoxPanel =
                new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        checkBoxPanel.add(iUnderstandCheckBox);
        mContentPane.add(checkBoxPanel);

        // The button panel is added last so Accept and Quit sit at the bottom, below the consent
        // checkbox.
        mContentPane.add(buttonPanel);

        // Initial keyboard focus is requested for the consent box, since Accept is disabled and
        // cannot take focus until the box is ticked.
        iUnderstandCheckBox.requestFocusInWindow();

        // Modality must be set before setVisible(true). A modal dialog's setVisible blocks the
        // calling thread until the dialog is hidden or disposed, and the caller relies on that to
        // read isShutdownClient afterwards.
        this.setModal(true);

        // With an explicit preferred size, pack() sizes the window to WINDOW_WIDTH by
        // WINDOW_HEIGHT rather than to the natural size of the long HTML content, which would
        // otherwise be very tall.
        this.setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));

        // pack() is called after all components are added and the preferred size is set, so the
        // layout is computed once with the final content.
        this.pack();
        // The window is made non-resizable after packing, so the scaled size chosen above stays
        // fixed.
        this.setResizable(false);
        // Keeps the prompt above other application windows while it waits for a decision.
        this.setAlwaysOnTop(true);
        // Because the dialog is modal, this call does not return until Accept, Quit or the close
        // box disposes the window. The constructor therefore finishes only after mShutdownClient
        // holds the user's answer.
        this.setVisible(true);
    }

    /**
     * Creates a JComponent to display EULA tailored to the type of the client.
     * Consists of:
     * - Main EULA tab (text holds the branded EULA if present, otherwise the
     * default EULA)
     * - Extra tab holding tailored branded EULA text, on top of main EULA.
     * - Extra tab holding privacy statement
     *
     * @return JComponent to display main tailored EULA, tailored to client type
     * and privacy statement.
     */
    private JComponent createTabbedComponent() {
        // Tabs appear in the order they are added: the base terms always first, the extra CDAP
        // terms only in some cases, and the privacy statement always last. The index of the
        // privacy tab is therefore 1 or 2.
        SIPCommTabbedPane tabPane = new SIPCommTabbedPane();
        // Add tab for default EULA terms.
        String defaultEulaTitle = mResources.getI18NString(DEFAULT_EULA_TITLE);
        // The base terms tab is always present. Its text comes from getScrollPaneForBaseEula,
        // which falls back to the default text when no branded text exists.
        tabPane.addTab(defaultEulaTitle, getScrollPaneForBaseEula());

        // Add tab for extra CDAP specific tailored branded EULA terms.
        // Tab will only be shown for CDAP clients, and only if the resources
        // include extra EULA text.
        JScrollPane extraCdapEulaTab = getScrollPaneForCdapEula();
        // Both conditions must hold. For a non-CDAP client the extra pane is built but not added.
        // For a CDAP client whose resources give null or empty extra text,
        // getScrollPaneForCdapEula returns null and the tab is skipped.
        if (mIsCdap && extraCdapEulaTab != null)
        {
            // The extra tab's title is looked up only when the tab is actually added.
            String extraEulaTitle = mResources.getI18NString(EXTRA_EULA_TITLE);
            tabPane.addTab(extraEulaTitle, extraCdapEulaTab);
        }

        // Add tab for privacy statement.
        String privacyStatementTitle;
        // The privacy tab title follows the client type, while its content is the same constant
        // HTML for both types.
        if (mIsCdap) {
            privacyStatementTitle = mResources.getI18NString(PRIVACY_STATEMENT_TAB_TITLE_CDAP);
        } else {
            privacyStatementTitle = mResources.getI18NString(PRIVACY_STATEMENT_TAB_TITLE_TAILORED);
        }
        // Added last, so it is always the rightmost tab regardless of whether the extra tab
        // exists.
        tabPane.addTab(privacyStatementTitle, getScrollPaneForPrivacyStatement());

        // Returned as a plain JComponent; the constructor only adds it to the content pane.
        return tabPane;
    }

    /**
     * Returns a JScrollPane to display most relevant (for the current client)
     * EULA terms document. If resources contain a EULA_PROMPT, this will be
     * displayed. Otherwise, the default EULA will be shown.
     *
     * @return JScrollpane holding most relevant Eula terms document.
     */
    private JScrollPane getScrollPaneForBaseEula()
    {
        // Create the text containing the EULA.
        String eulaText = mResources.getI18NString(EULA_PROMPT_BRANDED);

        // The branded key wins whenever it yields any non-empty string. A null or empty lookup
        // falls back to EULA_PROMPT_DEFAULT, whose value is used as is, even if it is also empty.
        if (StringUtils.isNullOrEmpty(eulaText))
        {
            // Records which source was chosen, so the log shows whether the branded or the default
            // terms were displayed.
            logger.info("No branded EULA, use default");

            // We don't have any tailored EULA text, so just get the default
            // EULA text.
            eulaText = mResources.getI18NString(EULA_PROMPT_DEFAULT);
        }
        else
        {
            // Logged only when the branded text is non-empty and is the text being displayed.
            logger.info("Using branded EULA");
        }

        // The chosen text is rendered as HTML by the shared pane builder, so resource strings may
        // contain markup and links.
        return createScrollTextPane(eulaText);
    }

    /**
     * Returns a JScrollPane to display extra (only available for CDAP clients)
     * tailored EULA terms text.
     *
     * @return JScrollpane holding the extra EULA text, or null if the
     * resources contain no extra EULA text.
     */
    private JScrollPane getScrollPaneForCdapEula()
    {
        // Create the text containing the EULA.
        String brandedEulaText = mResources.getI18NString(EXTRA_EULA_PROMPT);

        // Only non-empty extra text produces a pane. createTabbedComponent relies on the null
        // result to leave the extra tab out.
        if (!StringUtils.isNullOrEmpty(brandedEulaText))
        {
            return createScrollTextPane(brandedEulaText);
        }

        // A null return means "no extra tab", not an error.
        return null;
    }

    /**
     * Returns a JScrollPane to display privacy statement terms document.
     *
     * @return JScrollpane holding the privacy statement.
     */
    private JScrollPane getScrollPaneForPrivacyStatement()
    {
        // The privacy statement comes from the compile-time constant rather than the resources.
        // Its meta charset tag is the reason createScrollTextPane sets IgnoreCharsetDirective.
        return createScrollTextPane(PRIVACY_STATEMENT_TAB_CONTENT);
    }

    /**
     * Builds a new read-only HTML pane inside a vertical scroll pane for each call. It is used for
     * every tab. All panes share the single ParserLoggingWrapper and report link clicks to this
     * dialog's hyperlinkUpdate. The steps are ordered: the content type first, then the document
     * properties and style rules, then the text, so the rules apply when the text is parsed.
     */
    private JScrollPane createScrollTextPane(String text)
    {
        // A fresh pane per tab means each tab gets its own document and style sheet, so the rules
        // added below do not pile up on a shared sheet.
        JTextPane pane = new JTextPane();
        // Setting the HTML content type installs an HTML editor kit and a new document. It must
        // come before getDocument below, or the document would not be an HTMLDocument.
        pane.setContentType("text/html");

        // Ignore the charset directive in the HTML and log any parse errors.
        Document document = pane.getDocument();
        // The check guards the charset and parser setup. After setContentType("text/html") the
        // document is expected to be an HTMLDocument.
        if (document instanceof HTMLDocument)
        {
            HTMLDocument htmlDoc = (HTMLDocument)document;
            // Without this property, an HTML reader that meets a meta charset tag, such as the one
            // in PRIVACY_STATEMENT_TAB_CONTENT, can abandon the load with a
            // ChangedCharSetException. The text here is already a Java String, so the declared
            // charset has no bearing on decoding.
            htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            // Installs the wrapper so parse failures are written to this class's log before they
            // propagate.
            htmlDoc.setParser(mParserLoggingWrapper);
        }

        // The font is scaled before getFont is read further down, so the body style rule uses the
        // scaled size rather than the unscaled default.
        ScaleUtils.scaleFontAsDefault(pane);
        // This style sheet belongs to this pane's document, not to the editor kit, whose default
        // style sheet all HTMLEditorKit instances share; the rules are added before the text is
        // set, so they reach this pane alone.
        StyleSheet styleSheet = ((HTMLDocument) document).getStyleSheet();

        // Used to space out the list items, which makes the list easier to
        // read. Also means we are scaling with screen resolution.
        int paddingLeft = ScaleUtils.scaleInt(7);

        // The padding is computed in pixels through ScaleUtils. For example, if scaleInt returns
        // 7, the rule text is "li {padding-left: 7px;}".
        styleSheet.addRule("li {padding-left: " + paddingLeft + "px;}");

        // Ensures that the list items are spread evenly.
        styleSheet.addRule("li {background-position: 0px 50%}");

        // This font is the one scaled above and is read only to build the body rule.
        Font f = pane.getFont();

        // Match the HTML body font to the pane's scaled font.
        styleSheet.addRule("body { font-size: " + f.getSize() +
            "; font-family: " + f.getName() + "; }");

        // The text is set only after all style rules exist, so the parsed HTML is rendered with
        // them. Rules added after setText would require the view to restyle content that is
        // already laid out.
        pane.setText(text);
        // Moving the caret to the start after setText makes the scroll pane open at the top of the
        // document instead of wherever the caret ended up.
        pane.setCaretPosition(0);

        // An empty THICK_BORDER margin on all four sides keeps the text away from the scroll pane
        // edges.
        pane.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER,
                                                       THICK_BORDER,
                                                       THICK_BORDER,
                                                       THICK_BORDER));
        // A JEditorPane fires hyperlink events only while it is not editable. Making the pane
        // read-only is what lets clicks reach hyperlinkUpdate, and it also stops the user from
        // changing the terms text.
        pane.setEditable(false);
        // The pane is opaque with a white background, so the document area is painted white
        // regardless of the surrounding transparent panels.
        pane.setOpaque(true);
        // Every pane reports to the same listener, this dialog, which handles links from all tabs
        // alike.
        pane.addHyperlinkListener(this);
        pane.setBackground(Color.WHITE);
        // With the horizontal scrollbar disabled, the HTML wraps to the viewport width. Only long
        // content scrolls, and only vertically.
        return new JScrollPane(pane,
                               ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Creates the button panel that contains the Accept and Quit buttons at
     * the bottom of the frame.
     */
    private TransparentPanel createButtonPanel()
    {
        // Both labels come from the shared service.gui keys, so the buttons use the application's
        // common Accept and force-quit wording.
        String acceptButtonText = mResources.getI18NString(ACCEPT);
        String quitButtonText = mResources.getI18NString(QUIT);

        // These assignments fill the fields the constructor uses right after this method returns.
        // The Accept button is created enabled and disabled afterwards by the constructor.
        mAcceptButton = new SIPCommBasicTextButton(acceptButtonText);
        mQuitButton = new SIPCommBasicTextButton(quitButtonText);

        // The accessible names match the visible labels, so screen readers announce the same text
        // the user sees.
        AccessibilityUtils.setName(mAcceptButton, acceptButtonText);
        AccessibilityUtils.setName(mQuitButton, quitButtonText);

        // The mnemonic keys come from the same resource keys as the labels, keeping the keyboard
        // shortcuts consistent with the translated text.
        mAcceptButton.setMnemonic(mResources.getI18nMnemonic(ACCEPT));
        mQuitButton.setMnemonic(mResources.getI18nMnemonic(QUIT));

        // Acceptance logic lives in the named inner class, because it must update mShutdownClient
        // and notify the activator before closing.
        ActionListener actionListener = new AcceptButtonListener();
        mAcceptButton.addActionListener(actionListener);

        // Quit only closes the dialog. mShutdownClient keeps its initial true value, so the caller
        // treats this exactly like closing the window.
        ActionListener quitButtonListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // Logged as a user action before the window is disposed, so the rejection is
                // recorded even though nothing else changes state.
                logger.user("EULA rejected");
                // Disposing ends the modal wait in the constructor, with the client still marked
                // for shutdown.
                close(false);
            }
        };
        mQuitButton.addActionListener(quitButtonListener);

        // Right alignment keeps the buttons at the right edge of the dialog, and the empty border
        // matches the padding used around the other sections.
        TransparentPanel buttonPanel =
                new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER));
        // Accept is added before Quit. With the default orientation, the row therefore reads
        // Accept then Quit, from left to right.
        buttonPanel.add(mAcceptButton);

        buttonPanel.add(mQuitButton);

        // On macOS the right-to-left orientation lays the two buttons out in reverse, so Quit
        // appears on the left and Accept on the far right. The panel stays right-aligned because
        // FlowLayout.RIGHT is an absolute alignment.
        if(OSUtils.IS_MAC)
        {
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        return buttonPanel;
    }

    /**
     * Creates the panel that holds the top warning text box.
     */
    private TransparentPanel createWarningPanel()
    {
        // A BorderLayout lets the single text area fill the panel width, which the word wrapping
        // below needs.
        TransparentPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER, THICK_BORDER,
                                                  THICK_BORDER, THICK_BORDER));

        // A read-only, transparent text area is used instead of a label so the warning wraps at
        // word boundaries across the dialog width, with the panel background showing through.
        JTextArea updateWarning = new JTextArea();
        updateWarning.setLineWrap(true);
        updateWarning.setWrapStyleWord(true);
        ScaleUtils.scaleFontAsDefault(updateWarning);
        updateWarning.setOpaque(false);
        updateWarning.setEditable(false);
        // The text is looked up once at construction and never updated, even though the dialog
        // stays open until the user decides.
        updateWarning.setText(mResources.getI18NString(USE_APP_WARNING));

        // With no constraint given, BorderLayout places the text area in the centre region, so it
        // takes all of the panel's space inside the border.
        panel.add(updateWarning);
        return panel;
    }

    /**
     * An action listener that accepts the EULA and closes the window.
     *
     */
    private class AcceptButtonListener implements ActionListener
    {
        /**
         * The order matters. The flag is cleared first, so by the time dispose releases the modal
         * wait in the constructor, isShutdownClient already returns false. The acceptance is
         * reported to EULAActivator before the window goes away.
         */
        @Override
        public void actionPerformed(final ActionEvent evt)
        {
            // Logged as a user action, mirroring the rejection log in the Quit listener.
            logger.user("EULA accepted");
            // We don't want to shutdown after accepting the EULA
            mShutdownClient = false;
            // Acceptance is recorded through the activator's static method. Quit and closing the
            // window never reach this call.
            EULAActivator.acceptEULA();
            // The same close path as Quit. Only the flag set above distinguishes the two outcomes.
            close(false);
        }
    }

    /**
     * Close the window.
     * @param isEscaped <tt>true</tt> if the window is to be closed as a result
     * of pressing the ESCAPE key
     */
    protected void close(final boolean isEscaped)
    {
        // dispose hides and releases the dialog, which ends the blocking setVisible call in the
        // constructor. The outcome is carried only by mShutdownClient, so each close route ends up
        // here with whatever value that field holds.
        this.dispose();
    }

    /**
     * Returns <tt>true</tt> if the client must be shutdown,
     * <tt>false</tt> - otherwise.
     */
    public boolean isShutdownClient()
    {
        // The value is meaningful once the constructor has returned. It is true unless the Accept
        // button was pressed, including when the dialog was dismissed with the window close box.
        return this.mShutdownClient;
    }

    public void serviceChanged(ServiceEvent evt)
    {
    }

    /**
     * Links from every HTML tab end up here because createScrollTextPane registers this dialog on
     * each pane.
     */
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only clicks (ACTIVATED) open a link. Hover events (ENTERED and EXITED) arrive here too
        // and are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            // getDescription gives the raw href attribute text from the HTML, for example a
            // mailto: or https: link exactly as written. That string is what is passed to the
            // browser launcher.
            String href = e.getDescription();
            // The browser launcher is looked up through the OSGi bundle context on every click
            // rather than cached, so a service registered after the dialog opened is still found.
            ServiceReference<?> serviceReference = EULAActivator
                .getBundleContext().getServiceReference(
                    BrowserLauncherService.class.getName());
            // When no BrowserLauncherService is registered, the click does nothing and nothing is
            // logged.
            if (serviceReference != null)
            {
                BrowserLauncherService browserLauncherService
                    = (BrowserLauncherService) EULAActivator.getService(
                        serviceReference);
                // Opening the link is delegated entirely to the launcher service; the dialog stays
                // open and its state is unchanged.
                browserLauncherService.openURL(href);
            }
        }
    }

    /**
     * Implementation of the ParserDelegator class that is wrapped so we can log
     * any parser errors before rethrowing them.
     */
    private class ParserLoggingWrapper extends ParserDelegator
    {
        /**
         * Fixed serial version identifier for the nested parser class, which is Serializable
         * through ParserDelegator.
         */
        private static final long serialVersionUID = 5518928887224599402L;

        /**
         * Overrides the single parse entry point, so every parse through this delegator passes
         * through the try block below.
         */
        @Override
        public void parse(Reader r, HTMLEditorKit.ParserCallback cb,
            boolean ignoreCharSet) throws IOException
        {
            try
            {
                // All real parsing is done by the standard ParserDelegator with the same reader,
                // callback and charset flag, so output is identical to the unwrapped parser.
                super.parse(r, cb, ignoreCharSet);
            }
            catch (IOException e)
            {
                // The message and stack trace are logged before rethrowing, so a failed parse is
                // recorded even if the caller handles or discards the exception.
                logger.error("Parse error: " + e.getMessage(), e);
                // The original exception is rethrown unchanged, so callers see the same failure
                // they would without the wrapper. Only IOException is intercepted; runtime
                // exceptions pass through unlogged.
                throw e;
            }
        }
    }
}
