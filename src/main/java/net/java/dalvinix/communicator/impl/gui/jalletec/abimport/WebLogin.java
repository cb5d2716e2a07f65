package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.DefaultEdit;
import net.java.dalvinix.communicator.impl.gui.jalletec.DefaultPasswordEdit;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;
import net.java.dalvinix.communicator.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WebLogin of the Address Book Import wizard.
 * 
 */
public class WebLogin
    implements WizardPage
{
	
    /**
     * The identifier of the contact list import wizard page.
     */
    public static final String IDENTIFIER = "WEB_LOGIN";


    /**
     * The GUI Metacontact list import wizard container.
     */
    private AddressBookImportWizard wizard;

    /**
     * The panel containing this wizard page.
     */
    private TransparentPanel panel = new TransparentPanel(new BorderLayout(10, 10));

    /**
     * The button group of this page.
     */
    private ButtonGroup bgroup = new ButtonGroup();

    /**
     * The resource service.
     */
    private ResourceManagementService res_
            = GuiActivator.getResources();
    
    TransparentPanel editPanel = new TransparentPanel(new GridLayout(2, 2, 10, 0));
    DefaultEdit email = new DefaultEdit();
    DefaultPasswordEdit password = new DefaultPasswordEdit();
    
    Document xmlWeb;
    
    public Document getWebXML()
    {
    	return xmlWeb;
    }
    /**
     * Creates an instance of <tt>WebLogin</tt>.
     * 
     * @param w the Metacontact list import wizard container
     */
    public WebLogin(AddressBookImportWizard w)
    {
        wizard = w;
       
        JLabel title = new JLabel();
        title.setFont(Constants.FONT.deriveFont(12f));
        title.setText("<html>" + res_.getI18NString("jalletec.wizard.weblogin"));
        
        TransparentPanel tp = new TransparentPanel(new BorderLayout());
        
        editPanel.add(new JLabel("email"));
        editPanel.add(new JLabel("password"));
        
        editPanel.add(email);
        editPanel.add(password);
        

        tp.add(editPanel, BorderLayout.SOUTH);
        
        JLabel emailIcons = new JLabel(res_.getImage("jalletec.rubrica.webmails"));
        tp.add(emailIcons, BorderLayout.CENTER);
        panel.add(tp,BorderLayout.CENTER);
        panel.add(title,BorderLayout.NORTH);
    }

    /**
     * Returns the id of this wizard panel.
     * 
     * @return the id of this wizard panel.
     */
    public Object getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Returns the id of the next wizard panel.
     * 
     * @return the id of the next wizard panel.
     */
    public Object getNextPageIdentifier()
    {
        return ImportTask.IDENTIFIER;
    }

    /**
     * Returns the id of the previous wizard panel. In this way we clear the
     * backstory of the wizard and cannot return to this page.
     * 
     * @return the id of the previous wizard panel.
     */
    public Object getBackPageIdentifier()
    {
        return null;
    }

    /**
     * Returns the wizard fomr that is described by this page descriptor.
     * 
     * @return the wizard form that is described by this page descriptor
     */
    public Object getWizardForm()
    {
        return panel;
    }

    /**
     * Notifies the wizard that we're hiding the current panel.
     */
    public void pageHiding()
    {
    }

    /**
     * Notifies the wizard that we're showing the current panel.
     */
    public void pageShown()
    {
    }

    /**
     * Notifies the wizard that we're showing the current page, which is the
     * list panel.
     */
    public void pageShowing()
    {
    }

    /**
     * Implements WizardPage.commitPage(). Logs in with the entered credentials
     * and loads the web address book; throws an
     * <tt>IllegalStateException</tt> with the error message on failure.
     */
    public void commitPage()
    {
    	String e = email.getText().trim();
    	String p = new String(password.getPassword());
    	String errorMsg = null;
    	if(e.length() == 0 || p.length() == 0)
    		errorMsg = res_.getI18NString("jalletec.wizard.emailvoid");    	
    	else
    	{
    		try {
    			String webApiUrl = "https://abook.example/contactsapi/" + URLEncoder.encode(e, "UTF-8") + "?password=" + URLEncoder.encode(p, "UTF-8") + "&format=card";

	    		HttpUtils.HTTPResponseResult resp = HttpUtils.openURLConnection(webApiUrl);
	    		if(resp == null )
	    		{
	    			errorMsg = res_.getI18NString("plugin.reconnectplugin.CONNECTION_FAILED_MSG");
	    		}
	    		else
	    		{
	    			String response = resp.getContentString();
	    	    	xmlWeb = XMLUtils.createDocument(response);
	    		
		    		if(xmlWeb == null)
		    		{
		    			errorMsg = res_.getI18NString("service.gui.MSG_DELIVERY_UNKNOWN_ERROR");
		    		}
		    		else
		    		{
			    		Element root = (Element) xmlWeb.getFirstChild();
			    		Element error;
			    		if((error = XMLUtils.findChild(root, "error")) != null)
			    		{
			    			String msg = XMLUtils.getText(error);
			    			if(msg.equals("invalid_user_credentials"))
			    				errorMsg = res_.getI18NString("jalletec.wizard.invalid_user_credentials");    	
				    		else if(msg.equals("domain invalid") || msg.equals("invalid_email"))
				    			errorMsg = res_.getI18NString("jalletec.wizard.domain_invalid");    	
				    		else
				    			errorMsg = res_.getI18NString("jalletec.wizard.weberror") + " (" + msg + ")";
			    		}
		    		}
	    		}
    		} catch (Exception ex) {
    			errorMsg = res_.getI18NString("jalletec.wizard.generic_error") + ": " + ex.toString();
    		}
    	}
    	

		if(errorMsg != null)
			throw new IllegalStateException(errorMsg);

    	wizard.serviceName = e;

    }

    /**
     * Nothing to be done when going "Back".
     */
    public void pageBack()
    {
    }
}
