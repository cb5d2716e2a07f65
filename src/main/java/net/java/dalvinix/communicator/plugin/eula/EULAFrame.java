/*
 * Builds and shows a Swing dialog with the EULA and a privacy statement in tabs. It is used either
 * to require acceptance before the client can be used, or only to let the user read the terms. The
 * constructor picks a title and builds two or three HTML tabs. It then adds either a warning, a
 * consent check box and Accept/Quit buttons, or a single OK button, and makes itself visible. When
 * acceptance is required the dialog is modal, so the constructor only returns once the dialog is
 * gone. Accepting records acceptance through EULAActivator and clears the flag that
 * shouldShutdownClient reports. Links in any tab open through the browser launcher service, and
 * showEULAViewWindow reuses one view-only window while it stays open.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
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
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Frame where we put the eula document.
 *
 */
public class EULAFrame
    extends SIPCommDialog
    implements ServiceListener,
               HyperlinkListener
{
    private static final long serialVersionUID = 0L;

    /**
     * The thick border width displayed around the EULA window.
     */
    private static final int THICK_BORDER = 10;

    /**
     * The width we will use for EULA window.
     */
    private static final int WINDOW_WIDTH = ScaleUtils.scaleInt(800);

    /**
     * The height we will use for the EULA window.
     */
    private static final int WINDOW_HEIGHT = ScaleUtils.scaleInt(600);

    /*
     * Constants for the EULA Window.
     */
    private static final String EULA_TITLE = "plugin.eula.EULA_TITLE";
    /**
     * Like the other keys in this block, this is a resource key passed to
     * mResources.getI18NString, not text shown directly. The constructor picks exactly one of the
     * three title keys from its two flags.
     */
    private static final String UPDATED_EULA_TITLE
        = "plugin.eula.UPDATED_EULA_TITLE";
    private static final String EULA_VIEW_TITLE
        = "plugin.eula.EULA_VIEW_TITLE";
    private static final String USE_APP_WARNING
        = "plugin.eula.EULA_USE_APP_WARNING";
    private static final String DEFAULT_EULA_TITLE
        = "plugin.eula.DEFAULT_EULA_TITLE";
    private static final String EXTRA_EULA_TITLE
        = "plugin.eula.EXTRA_EULA_TITLE";
    /**
     * The fallback prompt key. getScrollPaneForBaseEula reads it only when the branded key below
     * resolves to null or an empty string.
     */
    private static final String EULA_PROMPT_DEFAULT
        = "plugin.eula.EULA_PROMPT_DEFAULT";
    /**
     * The branded prompt key, tried first for the first tab. Any non-empty value wins over the
     * default prompt.
     */
    private static final String EULA_PROMPT_BRANDED
        = "plugin.eula.EULA_PROMPT";
    /**
     * The optional extra EULA section. It becomes its own tab only in a CDAP deployment, and only
     * when it resolves to non-empty text.
     */
    private static final String EXTRA_EULA_PROMPT
        = "plugin.eula.EXTRA_EULA_PROMPT";
    /**
     * These three keys serve as both button label and mnemonic source: each is passed to
     * getI18NString for the text and to getI18nMnemonic for the keyboard mnemonic.
     */
    private static final String ACCEPT = "service.gui.ACCEPT";
    private static final String QUIT = "service.gui.FORCE_QUIT";
    private static final String OK = "service.gui.OK";
    /**
     * The two consent keys and the two privacy tab title keys come in CDAP/tailored pairs. mIsCdap
     * selects one of each pair, while the privacy tab content stays the same fixed HTML either
     * way.
     */
    private static final String CONSENT_CDAP
        = "plugin.eula.cdap.CONSENT_TEXT";
    private static final String CONSENT_TAILORED
        = "plugin.eula.tailored.CONSENT_TEXT";
    private static final String PRIVACY_STATEMENT_TAB_TITLE_CDAP
        = "plugin.eula.cdap.privacy.TAB_TITLE";
    private static final String PRIVACY_STATEMENT_TAB_TITLE_TAILORED
        = "plugin.eula.tailored.privacy.TAB_TITLE";
    /**
     * Fixed HTML shown as the last tab. createScrollTextPane sets IgnoreCharsetDirective on the
     * document, so the meta charset tag below does not take part in reading this text. Its anchors
     * mix web, mailto and tel targets, and hyperlinkUpdate hands each one on as the raw href
     * string.
     */
    private static final String PRIVACY_STATEMENT_TAB_CONTENT
        = "<html><head><meta charset=\"UTF-8\"></head><body>"
            + "<h1>MAX UC PRIVACY STATEMENT</h1>"
            + "<P>Last updated: April 14 2022</p>"
            + "<P>Your privacy is important to us. Please read this MaX UC"
            + " Privacy Statement (<b>&#34;Privacy Statement&#34;</b>)"
            + " carefully as it contains important information on who we are,"
            + " how and why we collect, store, use, and share your personal"
            + " data. This Privacy Statement also explains your rights in"
            + " relation to your personal data and how to contact us or"
            + " supervisory authorities in the event you have a complaint."
            + " This Privacy Statement applies to version 3.x and above of"
            + " each of the MaX UC application (the <b>\"UC App\"</b>) and"
            + " the MaX Meeting application (the <b>\"Meeting App\"</b>)."
            + " The UC App and Meeting App together are the <b>\"Apps\"</b>,"
            + " offered by Exampleco Inc. (<b>\"Exampleco\"</b>,"
            + " <b>\"we\"</b>, <b>\"us\"</b>, or <b>\"our\"</b>).</p>"
            + "<ol>"
            + "<li><p><b>Exampleco's Role.</b> We collect, use and are"
            + " responsible for certain personal data about you when you"
            + " download and use the Apps. When we do so we are subject to"
            + " various laws in the United States, the EU General Data"
            + " Protection Regulation (<b>\"EU GDPR\"</b>), and the UK General"
            + " Data Protection Regulation (\"<b>UK GDPR\"</b>,"
            + " together with the EU GDPR, the <b>\"GDPR\"</b>), in relation"
            + " to goods and services we offer to individuals and our wider"
            + " operations in the EU and UK, respectively. We are responsible"
            + " as \"controller\" of that personal data for the purposes of"
            + " those laws.</p>"
            + "<p>Exampleco acts as a processor of any personal data"
            + " processed by the Apps on behalf of your telephone service"
            + " provider. Your telephone service provider acts as the"
            + " controller of all such personal data, and is required to"
            + " provide you with a separate privacy statement regarding its"
            + " processing and use of personal data via the Apps.</p></li>"
            + "<li><p><b>Personal Data We Collect About You.</b> We may"
            + " collect and use the following personal data that identifies,"
            + " relates to, describes, is reasonable capable of being"
            + " associated with, or could reasonably be linked, directly or"
            + " indirectly, with a particular consumer or household:</p>"
            + "<table style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<thead>"
            + "<th  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "Categories of Personal Data</th>"
            + "<th  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "Specific Types of Personal Data Collected</th>"
            + "</thead>"
            + "<tbody>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Identifiers (e.g., a real name, alias, postal"
            + " address, unique personal identifier, online identifier,"
            + " Internet Protocol address, email address, account name, social"
            + " security number, driver's license number, passport number, or"
            + " other similar identifiers)</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>IP address, email address, Microsoft Teams<sup"
            + ">TM</sup> information (such as display name, user IDs,"
            + " Team IDs, channel/conversation IDs, contacts, message"
            + " contents (where historically invoked)), unique identifiers"
            + " associated with the Apps.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Information that identifies, relates to,"
            + " describes, or is capable of being associated with, a particular"
            + " individual, including, but not limited to, his or her name,"
            + " signature, social security number, physical characteristics or"
            + " description, address, telephone number, passport number,"
            + " driver's license or state identification card number, insurance"
            + " policy number, education, employment, employment history,"
            + " bank account number, credit card number, debit card number,"
            + " or any other financial information, medical information, or"
            + " health insurance information.</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Telephone number, email address, Microsoft"
            + " Teams<sup>TM</sup> information (such as display name, user"
            + " IDs, Team IDs, channel/conversation IDs, contacts, message"
            + " contents (where historically invoked)), unique identifiers"
            + " associated with the Apps, unique device identifiers.</p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Characteristics of protected classifications"
            + " under California or federal law.</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Commercial information (e.g., records of"
            + " personal property, products or services purchased, obtained, or"
            + " considered, or other purchasing or consuming histories or"
            + " tendencies</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Biometric information.</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Characteristics of protected classifications"
            + " under California or federal law.</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Internet or other electronic network activity"
            + " information (e.g., browsing history, search history, and"
            + " information regarding a consumer's interaction with an Internet"
            + " Web site, application, or advertisement)</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Call records or logs, Microsoft Teams<sup>TM"
            + "</sup> information (such as display name, user IDs,"
            + " Team IDs, channel/conversation IDs, message contents (where"
            + " historically invoked)). </p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Geolocation data</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>IP address.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Audio, electronic, visual, thermal,"
            + " olfactory, or similar information</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Professional or employment-related"
            + " information</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Education information, defined as information"
            + " that is not publicly available personally identifiable"
            + " information as defined in the Family Educational Rights and"
            + " Privacy Act (FERPA)</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Inferences drawn from any of the information"
            + " identified above to create a profile about a consumer"
            + " reflecting the consumer's preferences, characteristics,"
            + " psychological trends, predispositions, behavior, attitudes,"
            + " intelligence, abilities, and aptitudes</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>None.</p></td>"
            + "</tr>"
            + "</tbody>"
            + "</table>"
            + "<p>This personal data is required to provide the Apps to"
            + " you. If you do not provide personal data we ask for, it"
            + " may delay or prevent us from providing the Apps to you. We do"
            + " not knowingly collect or process personal data from children"
            + " under sixteen (16) years of age. If we learn that we have"
            + " personal data, relating to a child under 16, we will take steps"
            + " to delete the information as soon as possible.</p></li>"
            + "<li><p><b>How Your Personal Data is Collected.</b> We collect"
            + " personal data directly from you via the download and use of"
            + " the Apps and may collect such information in person, by"
            + " telephone, text or email. However, we may also collect"
            + " information:</p>"
            + "<ul>"
            + "<li>Directly from your telephone service provider;</li>"
            + "<li>From a third party with your consent; and</li>"
            + "<li>From our analytics providers, such as Microsoft"
            + " Visual Studio App Center and Splunk Analytics. </li>"
            + "</ul>"
            + "<p>To find out more about adjusting how your data is"
            + " collected, visit the Apps' controls. </p></li>"
            + "<li><p><b>How and Why We Use Your Personal Data.</b>We may"
            + " aggregate your personal data, such that is no longer possible"
            + " to identify you using the data, to use in various manners."
            + " Under data protection law, we can use your personal data only"
            + " if we have a proper reason for doing so, e.g.:</p>"
            + "<ul>"
            + "<li>To comply with our legal and regulatory"
            + " obligations;</li>"
            + "<li>For the performance of our contract with you or to"
            + " take steps at your request before entering into a contract;</li>"
            + "<li>For our legitimate interests or those of a third"
            + " party; or</li>"
            + "<li>Where you have given consent.</li>"
            + "</ul>"
            + "<p>"
            + "A legitimate interest is when we have a business or"
            + " commercial reason to use your data, so long as this is not"
            + " overridden by your own rights and interests."
            + "</p>"
            + "<p>"
            + "The table below explains what we use (process) your"
            + " personal data for and our reasons for doing so:"
            + "</p>"
            + "<table style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<thead>"
            + "<th  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "What we use your personal data for</th>"
            + "<th  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "Our reasons</th>"
            + "</thead>"
            + "<tbody>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>To provide the Apps to you</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For the performance of our contract with you"
            + " or to take steps at your request before entering into a"
            + " contract</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>To synch the Apps to Microsoft Teams, when"
            + " requested</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For the performance of our contract with you"
            + " or to take steps at your request before entering into a"
            + " contract</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>To prevent and detect fraud against you,"
            + " Exampleco, or your telephone service provider</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For our legitimate interests or those of a"
            + " third party, i.e., to minimize fraud that could be damaging for"
            + " you, Exampleco, or your telephone service provider</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Gathering and providing information required"
            + " by or relating to audits, enquiries or investigations by"
            + " regulatory bodies</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Gathering and providing information required"
            + " by or relating to audits, enquiries or investigations by"
            + " regulatory bodiesTo comply with our legal and regulatory"
            + " obligations</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Statistical analysis to help us manage our"
            + " business, e.g., in relation to the Apps' performance</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For our legitimate interests or those of a"
            + " third party, i.e., to be as efficient as we can so we can"
            + " deliver the best service for you at the best price</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Preventing unauthorized access and"
            + " modifications to systems</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For our legitimate interests or those of a"
            + " third party, i.e., to prevent and detect criminal activity that"
            + " could be damaging for us and for you</p>"
            + "<p>To comply with our legal and regulatory"
            + " obligations</p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>External audits and quality checks</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>For our legitimate interests or a those of a"
            + " third party, i.e., to maintain our accreditations so we can"
            + " demonstrate we operate at the highest standards</p>"
            + "<p>To comply with our legal and regulatory"
            + " obligations</p></td>"
            + "</tr>"
            + "</tbody>"
            + "</table></li>"
            + "<li><p><b>Promotional Communications.</b> We do not use your"
            + " personal data to send promotional or other marketing"
            + " communications to you.</p></li>"
            + "<li><p><b>Who We Share Your Personal Data With.</b> We"
            + " routinely share personal data with:</p>"
            + "<ul>"
            + "<li><p>Our affiliates, including companies within the"
            + " Exampleco group;</p></li>"
            + "<li><p>Your telephone service provider to enable and"
            + " maintain use of the Apps; </p></li>"
            + "<li><p>Service providers we use to help deliver the Apps"
            + " to you, such as payment service providers, warehouses and"
            + " delivery companies; and</p></li>"
            + "<li><p>Third parties we use to help us run our business,"
            + " such as analytics providers or website hosts. For more"
            + " information on how our analytics providers use your personal"
            + " data, please see:</p>"
            + "<ul>"
            + "<li><p>Microsoft Visual Studio App Center -"
            + " <a href=\"https://aka.ms/privacy\">https://aka.ms/privacy</a>"
            + " and</p></li>"
            + "<li><p>Splunk Analytics -  <a href=\"https://www.splunk.com/en_us/legal/privacy/privacy-policy.html\">https://www.splunk.com/en_us/legal/privacy/privacy-policy.html</a></p></li>"
            + "</ul>"
            + "</li>"
            + "</ul>"
            + "<p>We only allow our service providers to handle your"
            + " personal data if we are satisfied they take appropriate"
            + " measures to protect your personal data. We also impose"
            + " contractual obligations on service providers relating to ensure"
            + " they can only use your personal data to provide services to us"
            + " and to you. We may also share personal data with external"
            + " auditors.</p>"
            + "<p>We may disclose and exchange information with law"
            + " enforcement agencies and regulatory bodies to comply with our"
            + " legal and regulatory obligations.</p>"
            + "<p>We may also need to share some personal data with other"
            + " parties, such as potential buyers of some or all of our business"
            + " or during a re-structuring. We will typically anonymize"
            + " information, but this may not always be possible. The"
            + " recipient of the information will be bound by confidentiality"
            + " obligations.</p>"
            + "<p>We will not share your personal data with any other third"
            + " party.</p></li>"
            + "<li><p><b>Personal Data We Sold or Disclosed for a"
            + " Business Purpose.</b></p>"
            + "<ol>"
            + "<li><p>We do not sell your personal data. We have not"
            + " sold to a third party any personal data that identifies,"
            + " relates to, describes, is capable of being associated with,"
            + " or could reasonably be linked, directly or indirectly, with"
            + " a particular consumer or household.</p></li>"
            + "<li><p>In the preceding 12 months, we have disclosed"
            + " for a business purpose to one or more third parties the"
            + " following categories of personal data that identifies,"
            + " relates to, describes, is capable of being associated with,"
            + " or could reasonably be linked, directly or indirectly, with"
            + " a particular consumer or household:</p>"
            + "<ul>"
            + "<li><p>Identifiers (e.g., a real name, alias,"
            + " postal address, unique personal identifier, online identifier,"
            + " Internet Protocol address, email address, account name, social"
            + " security number, driver's license number, passport number, or"
            + " other similar identifiers);</p></li>"
            + "<li><p>Information that identifies, relates"
            + " to, describes, or is capable of being associated with,"
            + " a particular individual, including, but not limited to,"
            + " his or her name, signature, social security number, physical"
            + " characteristics or description, address, telephone number,"
            + " passport number, driver's license or state identification"
            + " card number, insurance policy number, education, employment,"
            + " employment history, bank account number, credit card number,"
            + " debit card number, or any other financial information,"
            + " medical information, or health insurance information;</p>"
            + "</li>"
            + "<li><p>Internet or other electronic network"
            + " activity information (e.g., browsing history, search history,"
            + " and information regarding a consumer's interaction with an"
            + " Internet Web site, application, or advertisement); and</p>"
            + "</li>"
            + "<li><p>Geolocation data.</p></li>"
            + "</ul>"
            + "</li>"
            + "</ol>"
            + "</li>"
            + "<li><p><b>Where Your Personal Data is Held.</b>"
            + " Information may be held at our offices and those of our"
            + " affiliates, third party agencies, service providers,"
            + " representatives and agents as described above"
            + " (see above: \"Who We Share Your Personal Data With\").</p>"
            + "<p>Some of these third parties may be based outside"
            + " the European Economic Area and the UK. For more"
            + " information, including on how we safeguard your personal data"
            + " when this occurs, see below: \"Transferring Your Personal Data"
            + " Out of the EEA and the UK\".</p></li>"
            + "<li><p><b>How Long Your Personal Data Will Be Kept.</b> We"
            + " will keep your personal data while you have an account with us"
            + " or while we are providing the Apps to you. Thereafter, we will"
            + " keep your personal data for as long as is necessary:</p>"
            + "<ul>"
            + "<li>To respond to any questions, complaints or"
            + " claims made by you or on your behalf;</li>"
            + "<li>To show that we treated you fairly; or</li>"
            + "<li>To keep records required by law.</li>"
            + "<p>We will not retain your personal data for longer than"
            + " necessary for the purposes set out in this Privacy Statement."
            + " Different retention periods apply for different types of"
            + " personal data. </p>"
            + "</ul>"
            + "</li>"
            + "<li><p><b>Transferring Your Personal Data Out of the EEA"
            + " and the UK.</b>"
            + " To deliver services to you, it is sometimes necessary for us to"
            + " share your personal data outside the European Economic Area"
            + " (EEA) or the UK, e.g.:</p>"
            + "<ul>"
            + "<li>With our offices outside the EEA or UK;</li>"
            + "<li>With your and our service providers located outside"
            + " the EEA or the UK; </li>"
            + "<li>If you are based outside the EEA or the UK; or</li>"
            + "<li>Where there is an international dimension to the"
            + " services we are providing to you.</li>"
            + "</ul>"
            + "<p>These transfers are subject to special rules under"
            + " European and UK data protection law. Our standard practice is"
            + " to use standard data protection contract clauses that have"
            + " been approved by the European Commission. </p>"
            + "<p>If you would like further information, please contact"
            + " us (see \"How To Contact Us\" below).</p></li>"
            + "<li><p><b>Your Rights Under the GDPR.</b></p>"
            + "<table style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<tbody>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Access</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to be provided with a copy of your"
            + " personal data (the right of access)</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Rectification</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to require us to correct any"
            + " mistakes in your personal data</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to be Forgotten</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to require us to delete your"
            + " personal data - in certain situations</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Restriction of Processing</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to require us to restrict"
            + " processing of your personal data - in certain circumstances,"
            + " e.g., if you contest the accuracy of the data</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Data Portability</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to receive the personal data you"
            + " provided to us, in a structured, commonly used and"
            + " machine-readable format and/or transmit that data to a third"
            + " party - in certain situations</p></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Object</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right to object:</p>"
            + "<ul>"
            + "<li>at any time to your personal data"
            + " being processed for direct marketing (including profiling);"
            + "</li>"
            + "<li>in certain other situations to our"
            + " continued processing of your personal data, e.g., processing"
            + " carried out for the purpose of our legitimate interests</li>"
            + "</ul></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right Not to be Subject to Automated"
            + " Individual Decision-Making</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>The right not to be subject to a decision"
            + " based solely on automated processing (including profiling)"
            + " that produces legal effects concerning you or similarly"
            + " significantly affects you</p></td>"
            + "</tr>"
            + "</tbody>"
            + "</table>"
            + "<p>For further information on each of those rights,"
            + " including the circumstances in which they apply, see the"
            + " guidance from the UK Information Commissioner's Office (ICO)"
            + " on individual rights under the General Data Protection"
            + " Regulation.</p></li>"
            + "<li><p><b>Your Rights Under the CCPA.</b> You have the"
            + " right under the California Consumer Privacy Act of 2018 (CCPA)"
            + " and certain other privacy and data protection laws, as"
            + " applicable, to exercise free of charge:</p>"
            + "<table style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<tbody>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Disclosure of Personal Data We Collect About You</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>You have the right to know:</p>"
            + "<ul>"
            + "<li>The categories of personal data we"
            + " have collected about you;</li>"
            + "<li>The categories of sources from"
            + " which the personal data is collected;</li>"
            + "<li>Or business or commercial purpose"
            + " for collecting or selling personal data;</li>"
            + "<li>The categories of third parties"
            + " with whom we share personal data, if any; and</li>"
            + "<li>The specific pieces of personal"
            + " data we have collected about you.</li>"
            + "<li>Please note that we are not"
            + " required to:</li>"
            + "<li>Retain any personal data about you"
            + " that was collected for a single one-time transaction if, in the"
            + " ordinary course of business, that information about you is not"
            + " retained;</li>"
            + "<li>Reidentify or otherwise link any"
            + " data that, in the ordinary course of business, is not maintained"
            + " in a manner that would be considered personal data; or</li>"
            + "<li>Provide the personal data to you"
            + " more than twice in a 12-month period.</li>"
            + "</ul></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Personal Data Sold or Used for a Business Purpose</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>In connection with any personal data we"
            + " may sell or disclose to a third party for a business purpose,"
            + " you have the right to know:</p>"
            + "<p>The categories of personal data about"
            + " you that we sold and the categories of third parties to whom"
            + " the personal data was sold; and</p>"
            + "<p>The categories of personal data that we"
            + " disclosed about you for a business purpose.</p>"
            + "<p>You have the right under the California"
            + " Consumer Privacy Act of 2018 (CCPA) and certain other privacy"
            + " and data protection laws, as applicable, to opt-out of the sale"
            + " of your personal data. We do not sell your personal data. </p>"
            + "</td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Right to Deletion</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Subject to certain exceptions set out"
            + " below, on receipt of a verifiable request from you, we will:</p>"
            + "<ul>"
            + "<li>Delete your personal data from our"
            + " records; and</li>"
            + "<li>Direct any service providers to"
            + " delete your personal data from their records.</li>"
            + "<li>Please note that we may not delete"
            + " your personal data if it is necessary to:</li>"
            + "<li>Complete the transaction for which"
            + " the personal data was collected, fulfill the terms of a written"
            + " warranty or product recall conducted in accordance with federal"
            + " law, provide a good or service requested by you, or reasonably"
            + " anticipated within the context of our ongoing business"
            + " relationship with you, or otherwise perform a contract between"
            + " you and us;</li>"
            + "<li>Detect security incidents, protect"
            + " against malicious, deceptive, fraudulent, or illegal activity;"
            + " or prosecute those responsible for that activity;</li>"
            + "<li>Debug to identify and repair errors"
            + " that impair existing intended functionality;</li>"
            + "<li>Exercise free speech, ensure the"
            + " right of another consumer to exercise his or her right of free"
            + " speech, or exercise another right provided for by law;</li>"
            + "<li>Comply with the California"
            + " Electronic Communications Privacy Act;</li>"
            + "<li>Engage in public or peer-reviewed"
            + " scientific, historical, or statistical research in the public"
            + " interest that adheres to all other applicable ethics and privacy"
            + " laws, when our deletion of the information is likely to render"
            + " impossible or seriously impair the achievement of such"
            + " research, provided we have obtained your informed consent;</li>"
            + "<li>Enable solely internal uses that"
            + " are reasonably aligned with your expectations based on your"
            + " relationship with us;</li>"
            + "<li>Comply with an existing legal"
            + " obligation; or</li>"
            + "<li>Otherwise use your personal data,"
            + " internally, in a lawful manner that is compatible with the"
            + " context in which you provided the information.</li>"
            + "</ul></td>"
            + "</tr>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Protection Against Discrimination</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>You have the right to not be"
            + " discriminated against by us because you exercised any of your"
            + " rights under the CCPA. This means we cannot, among other"
            + " things:</p>"
            + "<ul>"
            + "<li>Deny goods or services to you;</li>"
            + "<li>Charge different prices or rates"
            + " for goods or services, including through the use of discounts"
            + " or other benefits or imposing penalties</li>"
            + "<li>Provide a different level or"
            + " quality of goods or services to you; or</li>"
            + "<li>Suggest that you will receive a"
            + " different price or rate for goods or services or a different"
            + " level or quality of goods or services.</li>"
            + "</ul>"
            + "<p>Please note that we may charge a"
            + " different price or rate or provide a different level or quality"
            + " of the Apps to you, if that difference is reasonably related to"
            + " the value provided to our business by your personal data.</p>"
            + "</td>"
            + "</tr>"
            + "</tbody>"
            + "</table></li>"
            + "<li><p><b>Keeping Your Personal Data Secure.</b> We have"
            + " appropriate security measures in place to prevent personal data"
            + " from being accidentally lost or used or accessed in an"
            + " unauthorized way. Where practicable, we pseudonymize or"
            + " otherwise obfuscate and aggregate personal data. We limit"
            + " access to your personal data to those who have a genuine"
            + " business need to access it. Those processing your information"
            + " will do so only in an authorized manner and are subject to a"
            + " duty of confidentiality. We also have procedures in place to"
            + " deal with any suspected data security breach. We will notify"
            + " you and any applicable regulator of a suspected data security"
            + " breach where we are legally required to do so.</p></li>"
            + "<li><p><b>How to Exercise Your Rights.</b> If you would"
            + " like to exercise any of your rights as described in this Privacy"
            + " Statement, please:</p>"
            + "<ul>"
            + "<li><p>Call us at in the UK at <a"
            + " href=\"tel:+44 20 7946 0000\">+44 20 7946 0000</a>;</p></li>"
            + "<li><p>Email us at"
            + " <a href=\"mailto:privacy@exampleco.example\">privacy@exampleco.example</a>;"
            + " or</p></li>"
            + "<li><p>Use our Privacy contact form"
            + " <a href=\"https://www.exampleco.example/legal/report-a-privacy-concern\">www.exampleco.example/legal/report-a-privacy-concern</a>.</p></li>"
            + "</ul>"
            + "<p>Please note that you may only make a CCPA-related"
            + " data access or data portability disclosure request twice"
            + " within a 12-month period.</p>"
            + "<p>If you choose to contact us directly, you will need to"
            + " provide us with:</p>"
            + "<ul>"
            + "<li><p>Enough information to identify you (e.g., your"
            + " full name, address and customer or matter reference number);"
            + "</p></li>"
            + "<li><p>Proof of your identity and address (e.g.,"
            + " a copy of your driving license or passport and a recent"
            + " utility or credit card bill); and</p></li>"
            + "<li><p>A description of what right you want to"
            + " exercise and the information to which your request relates."
            + "</p></li>"
            + "</ul>"
            + "<p>We are not obligated to make a data access or data"
            + " portability disclosure if we cannot verify that the person"
            + " making the request is the person about whom we collected"
            + " information, or is someone authorized to act on such person's"
            + " behalf.</p>"
            + "<p>Any personal data we collect from you to verify your"
            + " identity in connection with you request will be used solely"
            + " for the purposes of verification.</p>"
            + "</li>"
            + "<li><p><b>How to File a GDPR Complaint.</b> We hope that"
            + " we can resolve any query or concern you raise about our use"
            + " of your information.</p>"
            + "<p>The GDPR also gives you right to lodge a complaint"
            + " with the applicable supervisory authority, either:"
            + " a) in the European Union (or European Economic Area) state"
            + " where you work, normally live, or where any alleged"
            + " infringement of data protection laws occurred; or b) in the"
            + " UK, if you work, normally live, or the alleged infringement"
            + " of data protection laws occurred there. </p></li>"
            + "<li><p><b>Third-Party Websites.</b> The Apps may also"
            + " contain links or otherwise enable you to access third-party"
            + " websites and services, including your telephone service"
            + " provider. Linked websites and other third-party websites are"
            + " not under our control and will have a different privacy"
            + " statement or may have no privacy statement at all. We do not"
            + " accept any responsibility or liability for these privacy"
            + " policies or any third-party websites. Please check the"
            + " applicable privacy statement, if any, before you submit any"
            + " personal data.</p></li>"
            + "<li><p><b>Changes to This Privacy Statement.</b>"
            + " We may change this Privacy Statement from time to time\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u20ac\u0153when"
            + " we do, we will inform you of these changes by publishing the"
            + " revised Privacy Statement and prominently posting a"
            + " notice of the change at"
            + " <a href=\"https://docs.exampleco.example/maxuc/maxuc-privacy-policy.html\">https://docs.exampleco.example/maxuc/maxuc-privacy-policy.html</a>.</p>"
            + "</li>"
            + "<li><p><b>How to Contact Us</b> Please contact us by post,"
            + " email or telephone if you have any questions about this"
            + " Privacy Statement or the information we hold about you.</p>"
            + "<p>Our contact details are shown below:</p>"
            + "<table style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<tbody>"
            + "<tr><td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Mailing address</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>ATT: MaX UC Privacy Statement</p>"
            + "<p>Exampleco Inc.</p>"
            + "<p>1 Sample Street,"
            + " Sampletown, AB1 2CD, UK</p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Email address</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p><a"
            + " href=\"mailto:privacy@exampleco.example\">privacy@exampleco.example</a></p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>UK telephone number</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>"
            + "<a href=\"tel:+44 20 7946 0000\">+44 20 7946 0000</a></p></td>"
            + "</tr>"
            + "<tr>"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>Privacy contact form</p></td >"
            + "<td  style=\"border: 1px solid black;"
            + "  border-collapse: collapse;\">"
            + "<p>"
            + "<a href=\"https://www.exampleco.example/legal/report-a-privacy-concern\">www.exampleco.example/legal/report-a-privacy-concern</a></p></td>"
            + "</tr>"
            + "</tbody>"
            + "</table>"
            + "</li>"
            + "</ol></body></html>";

    /**
     * The Logger used by the <code>EULAFrame</code> class and its instances
     * for logging output.
     */
    private final Logger logger = Logger.getLogger(EULAFrame.class);

    /**
     * Whether we should shutdown the client after the window is closed.
     */
    private boolean mShutdownClient = true;

    /**
     * The content pane within the EULA window.
     */
    private final Container mContentPane = getContentPane();

    /**
     * The service that gives us access to resources.
     */
    private final ResourceManagementService mResources =
        UtilActivator.getResources();

    /**
     * The service that gives us access to configuration.
     */
    private final ConfigurationService mConfigService =
        UtilActivator.getConfigurationService();

    /**
     * The button that users press if they accept the EULA.
     */
    private JButton mAcceptButton = null;

    /**
     * The button that users press if they want to quit the client.
     */
    private JButton mQuitButton = null;

    /**
     * The button that users press if they want to close the viewer.
     */
    private JButton mOkButton = null;

    /**
     * The viewer window for the EULA.
     */
    private static EULAFrame mEulaWindow = null;

    /**
     * Whether we are a CDAP deployment.
     */
    private final boolean mIsCdap;

    /**
     * Whether the EULA acceptance is required.
     */
    private boolean mRequiresAcceptance;

    /**
     * One parser instance is shared by every HTML pane this frame creates. A parse error in any
     * tab is therefore logged through this frame's logger before being rethrown.
     */
    private final ParserLoggingWrapper mParserLoggingWrapper =
        new ParserLoggingWrapper();

    /**
     * Initializes an instance of <code>EULAFrame</code>.
     * @param update {@code true}, if the EULA has been updated and this
     * is an update notification, {@code false}, if it's the initial EULA
     * presentation. Ignored if acceptance is not required.
     * @param requiresAcceptance Whether the user must accept the EULA
     */
    public EULAFrame(final boolean update, final boolean requiresAcceptance)
    {
        // Must stay the first statement. The field initialisers, including mContentPane taken from
        // getContentPane and the two services, only run after the superclass constructor returns,
        // so they act on a constructed dialog.
        super(false);

        mRequiresAcceptance = requiresAcceptance;

        // When nothing has to be accepted there is nothing to refuse, so shutdown is ruled out at
        // once. In acceptance mode the flag stays true until AcceptButtonListener clears it.
        // Quitting, or closing the window from its title bar, leaves it true.
        if (!mRequiresAcceptance)
        {
            mShutdownClient = false;
        }

        // Logged for both modes, before any component is built.
        logger.info("Showing user the EULA window containing terms of use and " +
                    "privacy statement");

        // Closing from the title bar disposes the dialog just as close does. That fires
        // windowClosed, which the listener added in showEULAViewWindow relies on, and in
        // acceptance mode it leaves mShutdownClient at true, just like Quit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        String cdapUrl = mConfigService.global().getString(
                    "net.java.dalvinix.communicator.plugin.cdap.URL");
        // Any non-empty configured URL marks a CDAP deployment. For example, with the property
        // unset, mIsCdap is false: the tailored consent text and privacy title are used and the
        // extra EULA tab is never added, so only two tabs appear.
        mIsCdap = !StringUtils.isNullOrEmpty(cdapUrl);

        // Title
        String title = null;
        // Worked cases: requiresAcceptance false gives the view title whatever update is.
        // requiresAcceptance true with update true gives the updated title. requiresAcceptance
        // true with update false gives the plain EULA title.
        if (!mRequiresAcceptance)
        {
            title = mResources.getI18NString(EULA_VIEW_TITLE);
        }
        else if (update)
        {
            title = mResources.getI18NString(UPDATED_EULA_TITLE);
        }
        else
        {
            title = mResources.getI18NString(EULA_TITLE);
        }

        setTitle(title);
        // Any existing content is cleared first. The vertical BoxLayout then stacks the panels top
        // to bottom in the order they are added below.
        mContentPane.removeAll();
        mContentPane.setLayout(new BoxLayout(mContentPane, BoxLayout.Y_AXIS));

        // The tabs are built the same way in both modes; only the panels around them differ.
        JComponent tabbedComponent = createTabbedComponent();

        if (requiresAcceptance)
        {
            TransparentPanel warningPanel = createWarningPanel();
            // The acceptance button panel must be created before the check box panel.
            // createCheckBoxPanel disables mAcceptButton and wires it to the check box, so
            // reversing these two calls would hit a null mAcceptButton.
            TransparentPanel buttonPanel = createAcceptanceButtonPanel();
            TransparentPanel checkBoxPanel = createCheckBoxPanel();
            // The order of adding, not of creating, fixes the layout: warning on top, then the
            // tabs, then the consent check box, then the buttons at the bottom.
            mContentPane.add(warningPanel);
            mContentPane.add(tabbedComponent);
            mContentPane.add(checkBoxPanel);
            mContentPane.add(buttonPanel);
        }
        else
        {
            // View-only mode has no warning and no consent step: just the tabs above a single OK
            // button.
            TransparentPanel buttonPanel = createViewingButtonPanel();
            mContentPane.add(tabbedComponent);
            mContentPane.add(buttonPanel);
        }

        // Ensure the window is modal if actively requiring EULA acceptance when
        // opened.
        setModal(requiresAcceptance);
        // The preferred size is set before pack, so pack lays the window out at the scaled 800 by
        // 600 size rather than at the natural size of the long HTML content. Resizing is switched
        // off once that size is fixed.
        setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        pack();
        setResizable(false);
        // Ensure the window is always on top if actively requiring EULA
        // acceptance when opened.
        setAlwaysOnTop(requiresAcceptance);
        // For a modal dialog, setVisible(true) blocks until the dialog is hidden or disposed. In
        // acceptance mode the constructor therefore returns only after Accept, Quit or a window
        // close, when shouldShutdownClient already holds its final value. In view mode it returns
        // at once.
        setVisible(true);
    }

    /**
     * Show a window presenting the current EULA.
     */
    public static void showEULAViewWindow()
    {
        // Reuses the open viewer if there is one, so repeated calls do not stack several copies of
        // the view-only window.
        if (mEulaWindow == null)
        {
            // Both flags are false, so this builds a non-modal viewer with only an OK button. Its
            // constructor has already made it visible by the time it returns.
            mEulaWindow = new EULAFrame(false, false);

            // The static reference is dropped after disposal, so the next call builds a fresh
            // window. The identity check means only the window the field still holds can clear it.
            mEulaWindow.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    if (mEulaWindow == e.getWindow()) {
                        mEulaWindow = null;
                    }
                }
            });
        }

        // Runs for a newly built window as well as for one that was already open. For a reused
        // window this is the only step this method applies to it.
        WindowUtils.makeWindowVisible(mEulaWindow, false);
    }

    /*
     * Create the panel for the "I understand" check box and the label next to
     * it.
     *
     * @return a TransparentPanel
     */
    private TransparentPanel createCheckBoxPanel()
    {
        // Left-aligned so the check box sits at the left edge, under the tabs.
        TransparentPanel checkBoxPanel =
            new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        // Accept stays disabled until the consent box is ticked. For example, pressing Quit
        // without ticking anything is the only button route out of the dialog.
        mAcceptButton.setEnabled(false);
        String iUnderstandText;
        // The consent wording follows the deployment type, like the privacy tab title.
        if (mIsCdap)
        {
            iUnderstandText = mResources.getI18NString(CONSENT_CDAP);
        }
        else
        {
            iUnderstandText = mResources.getI18NString(CONSENT_TAILORED);
        }
        final SIPCommCheckBox iUnderstandCheckBox =
            new SIPCommCheckBox(iUnderstandText);
        iUnderstandCheckBox.setBorder(null);
        // A ChangeListener on a button fires for any model change, such as rollover or press, not
        // only for selection. The handler therefore recomputes the enabled state from isSelected
        // each time instead of toggling it, which is harmless on repeated calls.
        iUnderstandCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt)
            {
                logger.debug(
                    "Changing I understand to " + iUnderstandCheckBox.isSelected());
                mAcceptButton.setEnabled(iUnderstandCheckBox.isSelected());
                // Ticking the box moves focus to the newly enabled Accept button, so the next
                // keyboard action goes to it. Unticking leaves focus on the box.
                if (iUnderstandCheckBox.isSelected())
                {
                    mAcceptButton.requestFocusInWindow();
                }
            }
        });
        checkBoxPanel.add(iUnderstandCheckBox);
        // Asks for initial focus on the consent box, the first step the user has to take.
        iUnderstandCheckBox.requestFocusInWindow();

        return checkBoxPanel;
    }

    /*
     * Create a tabbed pane component and the tabs within it.
     *
     * @return a JComponent containing the component.
     */
    private JComponent createTabbedComponent()
    {
        // Put each of the panels into a tab of a tabbed pane.
        SIPCommTabbedPane tabPane = new SIPCommTabbedPane();
        // The base EULA is always the first tab, whatever the deployment.
        tabPane.addTab(mResources.getI18NString(DEFAULT_EULA_TITLE),
                       getScrollPaneForBaseEula());
        // The extra pane is built before the deployment check and is null when the extra prompt is
        // empty. The tab is added only when both conditions hold. For example, a CDAP deployment
        // whose extra prompt is empty still shows just two tabs.
        JScrollPane extraCdapEulaTab = getScrollPaneForCdapEula();
        if (mIsCdap && (extraCdapEulaTab != null))
        {
            tabPane.addTab(mResources.getI18NString(EXTRA_EULA_TITLE),
                       extraCdapEulaTab);
        }
        String privacyStatementTitle;
        // Only the tab title varies by deployment; the content below is the same constant in every
        // case.
        if (mIsCdap)
        {
            privacyStatementTitle =
                        mResources.getI18NString(PRIVACY_STATEMENT_TAB_TITLE_CDAP);
        }
        else
        {
            privacyStatementTitle =
                        mResources.getI18NString(PRIVACY_STATEMENT_TAB_TITLE_TAILORED);
        }
        // Always the last tab, giving two tabs or three with the extra CDAP section.
        tabPane.addTab(privacyStatementTitle, getScrollPaneForPrivacyStatement());

        return tabPane;
    }

    /*
     * If the branded EULA_PROMPT resource is not defined then use the default
     * EULA.
     *
     * @return a JScrollPane containing the component.
     */
    private JScrollPane getScrollPaneForBaseEula()
    {
        // Both null and the empty string count as no branded text, so a key defined with an empty
        // value also falls back to the default prompt.
        String eulaText = mResources.getI18NString(EULA_PROMPT_BRANDED);

        if (StringUtils.isNullOrEmpty(eulaText))
        {
            logger.info("No branded EULA, use default");
            eulaText = mResources.getI18NString(EULA_PROMPT_DEFAULT);
        }
        else
        {
            logger.info("Using branded EULA");
        }

        return createScrollTextPane(eulaText);
    }

    /*
     * Some deployments want to add an additional subsection to their EULA that
     * is presented after the main EULA.
     *
     * @return a JScrollPane containing the component, or null if there is no
     * extra EULA text.
     */
    private JScrollPane getScrollPaneForCdapEula()
    {
        JScrollPane returnedPane = null;
        // The resource value decides whether a tab exists at all. Empty or null text yields a null
        // pane, which createTabbedComponent treats as no tab.
        String brandedEulaText = mResources.getI18NString(EXTRA_EULA_PROMPT);

        if (!StringUtils.isNullOrEmpty(brandedEulaText))
        {
            // Goes through the same HTML pane setup as every other tab, so links and parser error
            // logging behave the same here.
            returnedPane = createScrollTextPane(brandedEulaText);
        }

        return returnedPane;
    }

    /*
     * Create the component showing the privacy statement.
     *
     * @return a JScrollPane containing the component.
     */
    private JScrollPane getScrollPaneForPrivacyStatement()
    {
        // The privacy statement comes from the fixed HTML constant rather than from resources, so
        // no deployment changes its text.
        return createScrollTextPane(PRIVACY_STATEMENT_TAB_CONTENT);
    }

    /*
     * Create a JScrollPane containing the text (which may be formatted as
     * HTML) given by the text parameter.
     *
     * @param text the text to be displayed in the component
     * @return a JScrollPane containing the component.
     */
    private JScrollPane createScrollTextPane(String text)
    {
        // Every tab gets its own text pane and document. They share only the parser wrapper and
        // this frame as hyperlink listener.
        JTextPane pane = new JTextPane();

        // Setting the content type installs the HTML editor kit and a new document. getDocument
        // has to come after it to get that HTML document rather than the pane's initial plain one.
        pane.setContentType("text/html");
        Document document = pane.getDocument();
        // The cast is guarded, so a non-HTML document skips the charset and parser setup.
        if (document instanceof HTMLDocument)
        {
            // The property and the parser are set on the document before any text is loaded, so
            // they apply when setText reads the HTML below.
            HTMLDocument htmlDoc = (HTMLDocument) document;

            // Ignore charset setting on the EULA document; we know what it is
            // (UTF-8) and just want all 8-bit characters to be decoded as UTF-8.
            htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

            // We use a special parser that logs any parse errors.
            htmlDoc.setParser(mParserLoggingWrapper);
        }

        // The pane font is scaled before it is read for the body rule further down, so the HTML
        // body uses the same scaled size and family as the rest of the UI.
        ScaleUtils.scaleFontAsDefault(pane);
        // Apply style sheet for basic layout. The rules go to this pane's own document, not to
        // the style sheet that all HTML editor kits share, and before the text is set.
        StyleSheet styleSheet = ((HTMLDocument) document).getStyleSheet();
        // Add some padding to the left of list entries
        int paddingLeft = ScaleUtils.scaleInt(7);
        // The padding is scaled like the window size. For example, if scaleInt returns 7, the rule
        // reads li {padding-left: 7px;}.
        styleSheet.addRule("li {padding-left: " + paddingLeft + "px;}");
        // Ensure bullet entries are aligned middle-left
        styleSheet.addRule("li {background-position: 0px 50%}");
        Font f = pane.getFont();
        // Copies the pane's own font into the HTML body so the rendered text does not use the HTML
        // kit's default font. For example, a 13-point font gives font-size: 13 with no unit
        // appended, followed by the font's name as the family.
        styleSheet.addRule("body { font-size: " + f.getSize() + "; " +
                           "font-family: " + f.getName() + "; }");
        // Parsing happens here through mParserLoggingWrapper, so any IOException while reading
        // this text is logged before it propagates.
        pane.setText(text);

        // This is to ensure that the vertical scroll bar starts
        // at its top position.
        pane.setCaretPosition(0);

        // An empty border keeps the text THICK_BORDER pixels away from every edge of the scroll
        // viewport.
        pane.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER, THICK_BORDER,
                                                       THICK_BORDER, THICK_BORDER));
        // A JEditorPane delivers hyperlink events only while it is not editable. Without this
        // line, clicks on links would never reach hyperlinkUpdate.
        pane.setEditable(false);
        pane.setOpaque(true);
        // This frame is the listener for every pane, so all tabs share the single link handling in
        // hyperlinkUpdate.
        pane.addHyperlinkListener(this);
        // Opaque with a white background so the text area stays white inside the transparent
        // panels around it.
        pane.setBackground(Color.WHITE);

        // Use scroll pane so that text that exceeds horizontal space is
        // wrapped.
        return new JScrollPane(pane,
                               ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /*
     * Create the panel for the accept and quit buttons.
     *
     * @return a TransparentPanel
     */
    private TransparentPanel createAcceptanceButtonPanel()
    {
        // Add button panel.
        TransparentPanel buttonPanel = new TransparentPanel(
            new FlowLayout(FlowLayout.RIGHT));
        // The same THICK_BORDER margin as the text panes, keeping the buttons in line with the
        // content above.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER));

        logger.info("Creating Accept and Quit buttons for the EULA window");
        // Each label is read once and used for both the visible text and the accessible name, so
        // screen readers announce the same words shown on the button.
        String acceptButtonText = mResources.getI18NString(ACCEPT);
        String quitButtonText = mResources.getI18NString(QUIT);
        mAcceptButton = new SIPCommBasicTextButton(acceptButtonText);
        mQuitButton = new SIPCommBasicTextButton(quitButtonText);
        AccessibilityUtils.setName(mAcceptButton, acceptButtonText);
        AccessibilityUtils.setName(mQuitButton, quitButtonText);
        // Mnemonics come from the same resource keys as the labels, so translated labels and their
        // shortcut letters stay paired.
        mAcceptButton.setMnemonic(mResources.getI18nMnemonic(ACCEPT));
        mQuitButton.setMnemonic(mResources.getI18nMnemonic(QUIT));

        // Add click listeners for the buttons.
        AcceptButtonListener actionListener = new AcceptButtonListener();
        // Accept is wired here but starts enabled. createCheckBoxPanel, which runs right after
        // this method in the constructor, disables it until consent is ticked.
        mAcceptButton.addActionListener(actionListener);

        ActionListener quitButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                // Quitting only closes the dialog. mShutdownClient is left at true, so
                // shouldShutdownClient reports that the client should shut down.
                logger.user("EULA rejected");
                close(false);
            }
        };
        // Both buttons end in close, and so in dispose; they differ only in whether acceptance is
        // recorded and the flag cleared.
        mQuitButton.addActionListener(quitButtonListener);

        buttonPanel.add(mAcceptButton);
        buttonPanel.add(mQuitButton);

        // On Mac OS we want the buttons inverted
        if (OSUtils.IS_MAC)
        {
            // Right-to-left orientation reverses the flow order. Elsewhere the row reads Accept
            // then Quit with Quit at the right edge; on Mac it reads Quit then Accept with Accept
            // at the right edge.
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }

        return buttonPanel;
    }

    /*
     * Create the panel for the confirm button.
     *
     * @return a TransparentPanel
     *
     */
    private TransparentPanel createViewingButtonPanel()
    {
        // Add button panel.
        TransparentPanel buttonPanel = new TransparentPanel(
            new FlowLayout(FlowLayout.RIGHT));
        // Same margins as the acceptance button panel, so both modes line up the same way under
        // the tabs.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER,
                                                              THICK_BORDER));

        logger.info("Creating Ok button for the EULA window");
        String okButtonText = mResources.getI18NString(OK);
        // The OK button is created only in view mode. In acceptance mode mOkButton stays null,
        // just as the Accept and Quit buttons stay null in view mode.
        mOkButton = new SIPCommBasicTextButton(okButtonText);
        AccessibilityUtils.setName(mOkButton, okButtonText);
        mOkButton.setMnemonic(mResources.getI18nMnemonic(OK));

        // Add click listener for the button.
        ActionListener okButtonListener = (evt) ->
        {
            // In view mode the shutdown flag was already cleared in the constructor, so closing
            // here never asks for a shutdown.
            logger.user("EULA Window closed");
            close(false);
        };
        mOkButton.addActionListener(okButtonListener);

        buttonPanel.add(mOkButton);

        // On Mac OS we want the buttons inverted
        if (OSUtils.IS_MAC)
        {
            // With a single button, the orientation change does not alter what the user sees in
            // this row.
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }

        return buttonPanel;
    }

    /*
     * Create the panel for the warning that the app cannot be used until the
     * EULA has been accepted.
     *
     * @return a TransparentPanel
     */
    private TransparentPanel createWarningPanel()
    {
        // Add the text area.
        TransparentPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER,
                                                        THICK_BORDER,
                                                        THICK_BORDER,
                                                        THICK_BORDER));

        // Line and word wrapping inside the BorderLayout centre let the warning wrap to the window
        // width instead of widening the dialog.
        JTextArea updateWarning = new JTextArea();
        updateWarning.setLineWrap(true);
        updateWarning.setWrapStyleWord(true);
        ScaleUtils.scaleFontAsDefault(updateWarning);
        // Non-opaque and non-editable, so the warning reads as a label over the panel background
        // while keeping text-area wrapping.
        updateWarning.setOpaque(false);
        updateWarning.setEditable(false);
        // The text comes from USE_APP_WARNING; this panel is only built in acceptance mode.
        updateWarning.setText(mResources.getI18NString(USE_APP_WARNING));

        panel.add(updateWarning);

        return panel;
    }

    /*
     * The listener for when the "Accept" button is clicked.
     */
    private class AcceptButtonListener
        implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // The order matters: the flag is cleared and acceptance recorded before close. By the
            // time the modal constructor returns, shouldShutdownClient already reports false.
            logger.user("EULA accepted");
            mShutdownClient = false;
            // Recording the acceptance is left to EULAActivator; this listener only triggers it
            // once per press.
            EULAActivator.acceptEULA();

            // Now close this window.
            close(false);
        }
    }

    /**
     * Disposes of the window.
     *
     * @param isEscaped indicates if the window is being closed with the escape
     * key or not.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // Disposes whatever isEscaped says. Disposal ends a blocking modal setVisible in the
        // constructor and fires windowClosed, which lets showEULAViewWindow forget its viewer.
        dispose();
    }

    /**
     * Whether we should shut down the client when the window is closed.  A value
     * of false indicates that they've accepted the EULA or acceptance was not
     * required.
     *
     * @return <code>true</code> indicating that the client should be shutdown;
     * <code>false</code> otherwise
     */
    public boolean shouldShutdownClient()
    {
        // True only in acceptance mode when Accept was never pressed. Quitting, or closing the
        // dialog any other way, leaves it true.
        return mShutdownClient;
    }

    /**
     * Does nothing.
     *
     * @param arg the event we're handling.
     */
    public void serviceChanged(ServiceEvent arg)
    {
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only clicks are acted on. ENTERED and EXITED hover events pass through with no effect.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            // The description is the href exactly as written in the HTML, whereas getURL can be
            // null for schemes that Java has no URL handler for. This lets tel and mailto links
            // reach the browser launcher unchanged.
            String href = e.getDescription();
            // The service is looked up on every click, not cached. If no browser launcher is
            // registered at that moment, the click does nothing.
            ServiceReference<?> serviceReference =
                EULAActivator.getBundleContext().getServiceReference(
                    BrowserLauncherService.class.getName());
            if (serviceReference != null)
            {
                BrowserLauncherService browserLauncherService =
                    (BrowserLauncherService) EULAActivator.getService(serviceReference);
                // Opening the link does not close the dialog or change the acceptance flag.
                browserLauncherService.openURL(href);
            }
        }
    }

    /**
     * An HTML parser that logs any parse errors before rethrowing them.
     */
    private class ParserLoggingWrapper
        extends ParserDelegator
    {
        private static final long serialVersionUID = 5518928887224599402L;

        @Override
        public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet)
            throws IOException
        {
            // Wraps the standard HTML parser so that the text of every pane goes through this one
            // error path.
            try {
                super.parse(r, cb, ignoreCharSet);
            } catch (IOException e) {
                // Logs the message and the stack trace through the enclosing frame's logger.
                logger.error("Parse error: " + e.getMessage(), e);
                // Rethrows the same exception, so the caller of parse sees exactly what the
                // unwrapped parser would have thrown; logging is the only extra effect.
                throw e;
            }
        }
    }
}
