/*
 * Puts a search field above a scrollable TreeContactList and passes each edit of the field's text
 * into the list's filter, which rebuilds the list. The pane owns both components and hands them
 * out through its getters. On every insert or remove, the listener reads the field's whole text,
 * so the filter follows the current text rather than the single change.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.util.AccessibilityUtils;

/**
 * The contact list of the main window with its search field above: what is
 * typed narrows the list.
 */
public class ContactListPane
    extends JPanel
{
    private static final long serialVersionUID = 0L;

    /**
     * The contact list.
     */
    private final TreeContactList contactList = new TreeContactList();

    /**
     * The search field.
     */
    private final JTextField searchField = new JTextField();

    /**
     * Makes the search field and the list.
     */
    public ContactListPane()
    {
        super(new BorderLayout());
        // The resources may be absent; the field is then left without an accessible name.
        org.jitsi.service.resources.ResourceManagementService resources =
            GuiActivator.getResources();
        if (resources != null)
        {
            AccessibilityUtils.setName(searchField,
                resources.getI18NString("service.gui.SEARCH"));
        }
        searchField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                contactList.setFilterString(searchField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                contactList.setFilterString(searchField.getText());
            }

            // Plain text fields fire this only for attribute changes, which leave the text, and so
            // the filter, as it was.
            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        add(searchField, BorderLayout.NORTH);
        // The list sits in a scroll pane so that long lists scroll while the field stays fixed
        // above.
        add(new JScrollPane(contactList), BorderLayout.CENTER);
    }

    /**
     * @return the contact list
     */
    public TreeContactList getContactList()
    {
        return contactList;
    }

    /**
     * @return the search field
     */
    public JTextField getSearchField()
    {
        return searchField;
    }
}
