/*
 * Gathers e-mail addresses from the contacts of the group returned by WiphoneVCard.getGroup() and
 * of all its subgroups, and shows them in a three-column table: a checkbox, the contact's display
 * name and the address. loadMail fills a Map through findEmailContacts, wraps it in MyTableModel
 * and installs it on the shared table. Clicking a header re-sorts the model's row list through
 * MyComparator, and the label above the table checks or clears every row. getSelectedMails and
 * getEmailCount read whatever model loadMail last installed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecType;

public class EmailListBox extends TransparentPanel
{
    /**
     * True while the next click on the label should check every row; the mouse handler flips it
     * after each click and swaps the label text to match.
     */
    private boolean selectAll = true;
    MyTableModel model;
    JTable table = new JTable();

    public EmailListBox()
    {
        super(new BorderLayout());
        // Must run before anything touches model: the header listener below is an inner instance
        // of the model, and the field stays null until loadMail assigns it.
        loadMail();

        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.setRowHeight(20);

        // attach correct listener to table header
        JTableHeader header = table.getTableHeader();
        header.setUpdateTableInRealTime(true);
        // The ColumnListener is bound to the model instance that exists at this moment and sorts
        // that model's rows.
        header.addMouseListener(model.new ColumnListener(table));
        // Because columns can be dragged, ColumnListener maps each click through the column model
        // back to a model index instead of using the visual position.
        header.setReorderingAllowed(true);
        header.setFont(header.getFont().deriveFont(13.0f));

        // allinea a dx la colonna degli indirizzi email
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);

        table.setPreferredScrollableViewportSize(new Dimension(500, 70));

        // To make sure that the table fills the scrollpane vertically, if the
        // number of rows is small. Note that if the table has many rows this
        // does not affect anything. The method is looked up by reflection
        // because older JDKs don't have it.
        try
        {
            Method setFillsViewportHeight = table.getClass().getMethod(
                "setFillsViewportHeight", boolean.class);
            setFillsViewportHeight.invoke(table, true);
        }
        catch (Exception ex)
        {
        }

        JScrollPane scrollPane = new JScrollPane(table);

        // setta il colore dello scrollpane al colore della tabella
        scrollPane.getViewport().setBackground(table.getBackground());
        scrollPane.setBorder(SIPCommBorders.getRoundBorder());

        TransparentPanel tp = new TransparentPanel(new BorderLayout());
        tp.add(
            new WiphoneLabel(GuiActivator.getResources().getI18NString(
                "jalletec.consiglia.destinatari")), BorderLayout.WEST);
        final WiphoneLabel tuttiLbl =
            new WiphoneLabel(
                GuiActivator.getResources().getI18NString("jalletec.consiglia.selezionatutti"));
        tuttiLbl.setForeground(Color.BLUE);
        tuttiLbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
        tuttiLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        tp.add(tuttiLbl, BorderLayout.EAST);

        add(tp, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        // gestore eventi per la select-all - deselect-all
        tuttiLbl.addMouseListener(new MouseListener()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
            }

            // Acts on release. When selectAll is true, every row is checked and the label offers
            // deselection; otherwise every row is cleared and the label offers selection again.
            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (selectAll)
                {
                    tuttiLbl.setText(GuiActivator.getResources().getI18NString(
                        "jalletec.consiglia.deselezionatutti"));
                    model.selectAll();
                }
                else
                {
                    tuttiLbl.setText(GuiActivator.getResources().getI18NString(
                        "jalletec.consiglia.selezionatutti"));
                    model.deselectAll();
                }
                selectAll = !selectAll;
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
            }
        });
    }

    /**
     * Returns the checked addresses in the table's current sort order.
     */
    public ArrayList<String> getSelectedMails()
    {
        return model.getSelectedMails();
    }

    /**
     * Rebuilds the whole model on each call. JTable.setModel recreates the columns from the model,
     * so the right-aligned address renderer and the fixed checkbox width must be applied again
     * afterwards.
     */
    public final void loadMail()
    {
        // Keyed by address, so an address found under several contacts yields a single row,
        // carrying the display name of the last contact visited.
        Map<String, String> emails = new HashMap<String, String>(200);
        MetaContactGroup mg = WiphoneVCard.getGroup();

        // cerca gli indirizzi email dei contatti del gruppo e dei sottogruppi
        findEmailContacts(emails, mg);

        model = new MyTableModel(emails);
        table.setModel(model);

        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        table.getColumnModel().getColumn(2).setCellRenderer(rightRenderer);

        // Setting min, max and preferred width all to 30 pins the checkbox column at 30 pixels, so
        // it cannot be resized.
        TableColumn col = table.getColumnModel().getColumn(0);
        int width = 30;
        col.setMinWidth(width);
        col.setMaxWidth(width);
        col.setPreferredWidth(width);
    }

    /**
     * Number of rows in the model, which equals the number of distinct valid addresses found.
     */
    public int getEmailCount()
    {
        return model.getRowCount();
    }

    /**
     * Depth-first walk: the group's own contacts first, then each subgroup recursively, all
     * writing into the same map.
     */
    private void findEmailContacts(Map<String, String> hash, MetaContactGroup mg)
    {
        Iterator<MetaContact> childcontacts = mg.getChildContacts();
        while (childcontacts.hasNext())
        {
            MetaContact metaContact = childcontacts.next();

            // exclude wiphone contacts
            if (metaContact.getMetaContactType() == JalletecType.JALLETEC_WIPHONE_TYPE)
                continue;

            Iterator<Contact> contacts = metaContact.getContacts();
            while (contacts.hasNext())
            {
                Contact c = contacts.next();
                // Each contact of a meta-contact is tested on its own; only addresses accepted by
                // isValidEmail are kept, and the others are skipped without affecting their
                // siblings.
                if (JalletecAuthenticationClient.isValidEmail(c.getAddress()))
                {
                    hash.put(c.getAddress(), metaContact.getDisplayName());
                }
            }
        }
        // repeat in subgroups
        Iterator<MetaContactGroup> subgroups = mg.getSubgroups();
        while (subgroups.hasNext())
            findEmailContacts(hash, subgroups.next());
    }

    /**
     * Each row is an Object[] of {Boolean checked, String display name, String address}. sortCol
     * and isSortAsc hold the current order and are shared with ColumnListener and getColumnName,
     * so the header arrow and the row order stay in step.
     */
    class MyTableModel extends AbstractTableModel
    {
        /**
         * Model index of the sorted column; it starts at 1, the display-name column, in ascending
         * order.
         */
        protected int sortCol = 1;
        protected boolean isSortAsc = true;
        protected int m_result = 0;
        protected int columnsCount = 3;
        protected String[] col_names = new String[columnsCount];
        private ArrayList<Object[]> data = new ArrayList<Object[]>(200);

        public MyTableModel(Map<String, String> emails)
        {
            // The checkbox column has no header text.
            col_names[0] = null;
            col_names[1] =
                GuiActivator.getResources().getI18NString("jalletec.gui.CONTACT_NICK");
            col_names[2] =
                GuiActivator.getResources().getI18NString("jalletec.gui.INDIRIZZO_EMAIL");
            for (String e : emails.keySet())
            {
                // Every row starts unchecked. The select-all label or a click in the checkbox cell
                // changes it.
                Object[] row = new Object[] { false, emails.get(e), e };
                data.add(row);
            }
            // Rows are sorted by display name, ascending, before the table ever reads one.
            Collections.sort(data, new MyComparator(sortCol, isSortAsc));
        }

        public void selectAll()
        {
            for (int i = 0; i < data.size(); i++)
            {
                // Goes through setValueAt so that each row fires its own cell-updated event and
                // its checkbox repaints.
                setValueAt(true, i, 0);
            }
        }

        public void deselectAll()
        {
            for (int i = 0; i < data.size(); i++)
            {
                setValueAt(false, i, 0);
            }
        }

        /**
         * Walks the rows in their current order and collects column 2 wherever column 0 holds
         * Boolean true.
         */
        public ArrayList<String> getSelectedMails()
        {
            ArrayList<String> sel = new ArrayList<String>(200);
            int i = 0;
            for (Object[] obj : data)
            {
                if (((Boolean) obj[0]))
                    sel.add(((String) obj[2]));
                i++;
            }
            return sel;
        }

        public int getColumnCount()
        {
            return columnsCount;
        }

        public int getRowCount()
        {
            return data.size();
        }

        @Override
        public String getColumnName(int col)
        {
            if (col < 0 || col >= col_names.length)
                return null;
            String str = col_names[col];
            // Only the sorted column gets an arrow, and never the checkbox column. For example,
            // with sortCol 2 descending, the address header reads as its localized name followed
            // by " ▾".
            if (col > 0 && col == sortCol)
                str += isSortAsc ? " \u25B4" : " \u25BE";
            return str;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            return data.get(row)[col];
        }

        @Override
        public Class getColumnClass(int c)
        {
            // Taken from the value in row 0. That gives Boolean for column 0, so JTable renders
            // and edits it as a checkbox, and String for the other two columns.
            return getValueAt(0, c).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Only the checkbox column accepts edits; name and address are read-only.
            if (col == 0)
                return true;
            else
                return false;
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            Object[] riga = data.get(row);
            riga[col] = value;
            data.set(row, riga);
            // Without this event the table would not repaint the changed cell.
            fireTableCellUpdated(row, col);
        }

        /**
         * Header mouse listener that turns a click into a re-sort of the model's rows.
         */
        class ColumnListener extends MouseAdapter
        {
            protected JTable table;

            public ColumnListener(JTable t)
            {
                table = t;
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel colModel = table.getColumnModel();
                // Converts the click's x position to a view column and then to a model index, so
                // sorting still targets the right data after columns are reordered.
                int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
                int modelIndex =
                    colModel.getColumn(columnModelIndex).getModelIndex();

                // la colonna delle checkbox non viene ordinata
                if (modelIndex <= 0)
                    return;

                // Clicking the sorted column flips the direction; clicking another column switches
                // to it but keeps the current direction. Example: from name ascending, a click on
                // name gives name descending, and a following click on address gives address
                // descending.
                if (sortCol == modelIndex)
                    isSortAsc = !isSortAsc;
                else
                    sortCol = modelIndex;

                // Rewrites every header label so the arrow leaves the old column and appears on
                // the new one.
                for (int i = 0; i < columnsCount; i++)
                {
                    TableColumn column = colModel.getColumn(i);
                    column.setHeaderValue(getColumnName(column.getModelIndex()));
                }
                table.getTableHeader().repaint();

                // Sorts the backing list in place. The TableModelEvent built with only the model
                // as source then tells the view that every row may have changed, so it rereads
                // them all.
                Collections.sort(data, new MyComparator(sortCol, isSortAsc));
                // notifica al tableModel dell'avvenuto ordinamento
                table.tableChanged(new TableModelEvent(EmailListBox.MyTableModel.this));
                table.repaint();
            }
        }
    }

    /**
     * Orders rows by the String in one column using String.compareTo, which is case-sensitive, so
     * "Zoe" sorts before "adam"; the result is negated for descending order. Column 0 never
     * reaches it, because ColumnListener returns for model index 0.
     */
    class MyComparator implements Comparator<Object[]>
    {
        protected boolean isSortAsc;
        protected int m_column = 1;

        public MyComparator(int column, boolean sortAsc)
        {
            isSortAsc = sortAsc;
            m_column = column;
        }

        @Override
        public int compare(Object[] o1, Object[] o2)
        {
            Object[] x1 = (Object[]) o1;
            Object[] x2 = (Object[]) o2;
            String s1 = (String) x1[m_column];
            String s2 = (String) x2[m_column];
            int result = 0;

            result = s1.compareTo(s2);
            if (!isSortAsc)
                result = -result;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof MyComparator)
            {
                MyComparator compObj = (MyComparator) obj;
                return (compObj.isSortAsc == isSortAsc);
            }
            return false;
        }
    }
}
