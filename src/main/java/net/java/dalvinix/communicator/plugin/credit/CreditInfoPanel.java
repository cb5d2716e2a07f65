/*
 * Shows one row per credit provider, with the account address on the left and a button holding
 * that account's credit on the right. It starts hidden and is shown or hidden by the toolbar
 * credit button when there is more than one provider. CreditInfoActivator adds and removes rows as
 * providers come and go, and the panel listens to each provider's credit changes to refresh that
 * row's button. The creditButtons map links each provider to its button, and the button's parent
 * is its row, so removal and updates both go through this map.
 */
package net.java.dalvinix.communicator.plugin.credit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.plugin.desktoputil.AntialiasingManager;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeListener;

public class CreditInfoPanel
    extends TransparentPanel
    implements  PluginComponent,
                CreditChangeListener
{
    /**
     * Semi-transparent white, painted behind the rows as a rounded rectangle.
     */
    private final Color panelBackground = new Color(255, 255, 255, 100);

    private final Color buttonBackground = new Color(100, 100, 100, 100);
    
    /**
     * Filled by createCreditButton; creditChanged and removeCreditProviderPanel look buttons up
     * here by provider.
     */
    private final Hashtable<ProtocolProviderService, SIPCommTextButton>
        creditButtons =  new Hashtable<ProtocolProviderService, SIPCommTextButton>();
    
    public CreditInfoPanel()
    {
        super();

        // One column with any number of rows and 5-pixel gaps, so each added provider becomes a
        // new row at the bottom.
        setLayout(new GridLayout(0, 1, 5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        for(ProtocolProviderService creditProvider
                : CreditInfoActivator.getCreditProviders())
        {
            addCreditProviderPanel(creditProvider);
        }
        
        setVisible(false);
    }
    
    // Override for background
    @Override
    public void paintComponent(Graphics g)
    {
        // Drawn after the superclass paint; width and height minus one keep the outline inside the
        // component bounds, with 20-pixel corner arcs.
        super.paintComponent(g);
        AntialiasingManager.activateAntialiasing(g);

        g.setColor(panelBackground);
        g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);

        g.setColor(Color.LIGHT_GRAY);
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
    }
    
    /**
     * Creates the row for one provider; createCreditButton also puts the button into the map and
     * subscribes this panel to the provider's credit changes.
     */
    public void addCreditProviderPanel(
            ProtocolProviderService creditProvider)
    {
        TransparentPanel providerPanel = new TransparentPanel(new BorderLayout());
        
        JLabel accountLabel =
            new JLabel(creditProvider.getAccountID().getAccountAddress());
       
        providerPanel.add(accountLabel, BorderLayout.CENTER);
        providerPanel.add(createCreditButton(creditProvider), BorderLayout.EAST);
        
        this.add(providerPanel);
    }
    
    public void removeCreditProviderPanel(
            ProtocolProviderService creditProvider)
    {
        // The button's parent is the row built in addCreditProviderPanel, so removing the parent
        // removes the whole row.
        JButton creditButton = creditButtons.get(creditProvider);
        
        Component parent = creditButton.getParent();
        
        if (parent != null)
        {
            this.remove(parent);
            
            this.creditButtons.remove(creditProvider);

            creditProvider
                .getOperationSet(OperationSetCreditInfo.class)
                    .removeCreditChangeListener(this);
        }
        
        // Hides the panel once fewer than two providers remain, in line with the toolbar button,
        // which only toggles the panel when there are more than one; with three providers, one
        // removal keeps it, a second hides it.
        if (this.creditButtons.size() < 2)
            this.setVisible(false);
    }
    
    private SIPCommTextButton createCreditButton(
            ProtocolProviderService creditProvider)
    {
        OperationSetCreditInfo creditOpSet
            = creditProvider
                .getOperationSet(OperationSetCreditInfo.class);

        SIPCommTextButton creditButton = new SIPCommTextButton();
        creditButton.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

        Double creditInfo = creditOpSet.getCreditInfo();
        // A provider with no credit value yet gets a hidden button, which creditChanged shows on
        // the first update.
        if (creditInfo != null)
        {
            String creditInfoText = null;

            String creditInfoString = creditOpSet.getCreditInfoString();
            // The provider's own info string takes precedence over the formatted amount.
            if (creditInfoString != null && creditInfoString.length() > 0)
                creditInfoText = creditInfoString;
            else
                creditInfoText = CreditInfoActivator.getCreditString(
                        creditInfo, creditOpSet.getCurrency());
            
            creditButton.setText(creditInfoText);

            updateCreditButtonLook(creditButton,
                    creditInfo, creditOpSet.getCreditAlertValue());
        }
        else
        {
            creditButton.setVisible(false);
        }
        
        creditButtons.put(creditProvider, creditButton);
        // Listens only once the button is in the map, where creditChanged looks it up.
        creditOpSet.addCreditChangeListener(this);

        // Changes only the size to 10 points and keeps the current style.
        creditButton.setFont(creditButton.getFont().deriveFont(10f));
        creditButton.setToolTipText("<html><b>"
                + CreditInfoActivator.getResources().getI18NString(
                        "service.gui.CREDIT_TOOL_TIP")
                + "</b></html>");

        creditButton.setBackground(buttonBackground);

        creditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the recharge link from the application settings, not the provider's own
                // recharge link that the toolbar button uses.
                CreditInfoActivator.getBrowserLauncher().openURL(
                        CreditInfoActivator.getResources().getSettingsString(
                                "rechargeLink"));
            }
        });

        return creditButton;
    }
    
    public Object getComponent()
    {
        return this;
    }

    public String getConstraints() 
    {        
        return null;
    }

    public Container getContainer() 
    {
        return Container.CONTAINER_ACCOUNT_SOUTH;
    }

    public int getPositionIndex() 
    {
        return 0;
    }

    public boolean isNativeComponent() 
    {        
        return false;
    }

    /**
     * Only unnecessary function of Contact-Stuff
     */
    public void setCurrentContact(Contact contact) {}

    /**
     * Only unnecessary function of Contact-Stuff
     */
    public void setCurrentContact(MetaContact metaContact) {}

    /**
     * Only unnecessary function of Contact-Stuff
     */
    public void setCurrentContactGroup(MetaContactGroup metaGroup) {}
    
    /**
     * The text is always rebuilt from the event's credit and currency, so after a change the
     * provider's own info string is no longer shown.
     */
    public void creditChanged(CreditChangeEvent evt)
    {
        double credit = evt.getCredit();
        OperationSetCreditInfo creditOpSet
            = evt.getSourceOpSet();
        SIPCommTextButton creditButton = creditButtons.get(
                creditOpSet.getProtocolProvider());
        
        creditButton.setText(CreditInfoActivator
                .getCreditString(evt.getCredit(), evt.getCurrency()));
        
        if (!creditButton.isVisible())
            creditButton.setVisible(true);
        
        updateCreditButtonLook(creditButton, credit, creditOpSet.getCreditAlertValue());
    }
    
    /**
     * Red when the credit is at or below the alert value, black otherwise or when there is no
     * credit: with an alert value of 1.0, a credit of 1.0 shows red and 1.01 shows black.
     */
    private void updateCreditButtonLook(SIPCommTextButton creditButton,
            Double credit, double alertValue)
    {
        if (credit != null && credit <= alertValue)
        {
            creditButton.setForeground(Color.RED);
        }
        else
        {
            // Credit is above the alert value, so use the normal color.
            creditButton.setForeground(Color.BLACK);
        }
    }
}
