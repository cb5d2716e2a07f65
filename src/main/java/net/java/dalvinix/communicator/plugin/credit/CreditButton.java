package net.java.dalvinix.communicator.plugin.credit;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Currency;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTextButton;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeListener;

/**
 * Toolbar button that shows the summed credit of all listed credit providers and registers itself
 * as a credit listener on each of them.
 */
public class CreditButton
    extends SIPCommTextButton
    implements  PluginComponent, 
                CreditChangeListener
{
    public CreditButton() 
    {
        // Runs with init true, so the button listens to every provider listed at this point. It is
        // hidden when none of them reports a positive credit.
        updateSumCredit(true);
        setFont(getFont().deriveFont(Font.BOLD, 10));
        setToolTipText("<html><b>" 
                + CreditInfoActivator.getResources().getI18NString(
                        "service.gui.CREDIT_TOOL_TIP") 
                + "</b></html>");

        setBackground(new Color(255, 255, 255, 160));
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));

        /*
         * If there are many credit providers we show the panel with all credit
         * buttons. Otherwise we show the corresponding provider site.
         */
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Vector<ProtocolProviderService> creditProviders
                    = CreditInfoActivator.getCreditProviders();

                // With several providers the click shows or hides the per-account panel; with one
                // it opens that provider's recharge link; with none it does nothing.
                if(creditProviders.size() > 1)
                {
                    CreditInfoPanel creditPanel = CreditInfoActivator
                            .getCreditInfoPanel();
                    creditPanel.setVisible(!creditPanel.isVisible());
                    // The panel is translucent, so the parent is repainted to redraw the area it
                    // covers or uncovers.
                    creditPanel.getParent().repaint();
                }
                else if(creditProviders.size() == 1)
                {
                    OperationSetCreditInfo creditOpSet 
                        = creditProviders.get(0)
                            .getOperationSet(OperationSetCreditInfo.class);
                    String rechargeLink = creditOpSet.getRechargeLink();
                    if (rechargeLink != null && rechargeLink.length() > 0)
                    {
                        CreditInfoActivator.getBrowserLauncher()
                            .openURL(rechargeLink);
                    }
                }
            }
        });
    }

    /**
     * Updates the credit info. Sums all the {@link Double} values of the
     * registered {@link ProtocolProviderService}s and creates the
     * corresponding text string.
     * 
     * @param init If <code>true</code> the credit listener will be registered.
     */
    public void updateSumCredit(boolean init) 
    {
        setText(getSumCreditString(init));
    }

    /**
     * Sums the {@link Double} values of the registered
     * {@link ProtocolProviderService}s and creates the corresponding text
     * string.
     * 
     * @param init If <code>true</code> the credit listener will be registered.
     * @return Returns the summarized credit info string containing 
     * the accumulated credit value.
     */
    private String getSumCreditString(boolean init) 
    {
        double sumCredit = 0.0;
        // Holds the largest alert value among providers. Starting at -1, an empty list still gives
        // credit 0 > -1, so the text stays black.
        double creditAlertValue = -1;

        Currency currency = null;
        boolean hasCreditInfo = false;

        String creditInfoString = null;
        
        // If we have only one credit provider, ask it to give us the credit
        // info string.
        int creditProvidersCount = CreditInfoActivator.getCreditProviders()
                .size();
        // A single provider's own text takes precedence over the formatted sum.
        if (creditProvidersCount == 1)
        {
            OperationSetCreditInfo creditOpSet
                = CreditInfoActivator
                    .getCreditProviders().get(0).getOperationSet(
                            OperationSetCreditInfo.class);
            creditInfoString = creditOpSet.getCreditInfoString();
        }

        for(ProtocolProviderService creditProvider 
                : CreditInfoActivator.getCreditProviders())
        {
            OperationSetCreditInfo creditOpSet 
                = creditProvider
                    .getOperationSet(OperationSetCreditInfo.class);

            // Listeners are added only on init; credit change events pass false, so updates never
            // add more listeners.
            if (init)
                creditOpSet.addCreditChangeListener(this);

            Double creditInfo = creditOpSet.getCreditInfo();
            // Only positive credit counts toward the sum and toward visibility. For example, 3.5,
            // null and 0 give a sum of 3.5.
            if(creditInfo != null && creditInfo > 0)
            {
                hasCreditInfo = true;
                sumCredit += creditInfo;
            }

            if(creditAlertValue < creditOpSet.getCreditAlertValue())
                creditAlertValue = creditOpSet.getCreditAlertValue();
            
            // The first provider in list order that reports a currency decides the currency used
            // to format the whole sum.
            if(currency == null)
                currency = creditOpSet.getCurrency();
        }

        // An update after init never hides the button, even when no credit is left.
        if(hasCreditInfo)
        {
            setVisible(true);
        }
        else if(init)
        {
            setVisible(false);
        }
        
        // Example: sum 4 with alert values 2 and 5 compares against 5, so the text turns red.
        updateCreditButtonLook(sumCredit, creditAlertValue);

        if (creditInfoString != null && creditInfoString.length() > 0)
            return creditInfoString;
        else
            return CreditInfoActivator.getCreditString(sumCredit, currency);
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
        return Container.CONTAINER_MAIN_TOOL_BAR;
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
     * Recomputes the sum from all providers instead of using the event's value.
     */
    public void creditChanged(CreditChangeEvent evt) {
        updateSumCredit(false);
    }
    
    /**
     * Updates text color according to the credit info.
     * 
     * @param credit the credit of the account
     * @param creditAlertValue the minimum credit value to alert on low credit
     */
    private void updateCreditButtonLook(double credit, double creditAlertValue)
    {
        // Equality counts as low credit: a credit of 5 with an alert value of 5 shows red.
        if (credit <= creditAlertValue)
        {
            setForeground(Color.RED);
        }
        else
        {
            // Credit is above the alert value, so use the normal color.
            setForeground(Color.BLACK);
        }
    }
}
