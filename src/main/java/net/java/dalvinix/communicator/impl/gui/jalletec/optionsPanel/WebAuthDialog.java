/*
 * Shows a dialog that lists the stored acceptWebRequest configuration entries as rows, each with a
 * checkbox and an address. The user can tick rows one at a time or all at once, and OK writes the
 * ticks back. Each time the dialog is made visible, the inner table model reloads its rows from
 * configuration, and the OK button stores them and hides the dialog. The model keeps each row as a
 * two-element Object array: column 0 holds a Boolean and column 1 the address String. Its header
 * listener sorts rows by the address column through the comparator. The dialog's selectAll flag
 * decides whether the next click on the label ticks or clears every row.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.optionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneLabel;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class WebAuthDialog extends SIPCommDialog {
    ResourceManagementService res_ = GuiActivator.getResources();

    MyTableModel model;
	/**
	 * True while the label offers to tick every row; it flips after each release on the label, so
	 * the next release does the opposite.
	 */
	private boolean selectAll = true;
    
    public WebAuthDialog() {
    	super(false);
    	setTitle(res_.getI18NString("jalletec.webAuthDialog.title"));
    	
    	model = new MyTableModel();
    	TransparentPanel main = new TransparentPanel(new BorderLayout());
    	add(main);
    	main.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    	JTable table = new JTable(model);
    	table.setShowHorizontalLines(false);
    	table.setShowVerticalLines(false);
    	table.setRowHeight(20);
    	JTableHeader header = table.getTableHeader();
    	header.setUpdateTableInRealTime(true);
    	// Header clicks go to the model's inner listener, which needs the table to turn a click
    	// position into a model column.
    	header.addMouseListener(model.new ColumnListener(table));
    	header.setReorderingAllowed(true);
    	
    	header.setFont(header.getFont().deriveFont(13f));
    	
    	// Column 0 holds only the checkbox, so equal min, max and preferred widths pin it at 30
    	// pixels.
    	TableColumn col = table.getColumnModel().getColumn(0);
    	int width = 30;
    	col.setMinWidth(width);
    	col.setMaxWidth(width);
    	col.setPreferredWidth(width);

    	table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        // The method is looked up by reflection, so on a runtime that lacks it the call is skipped
        // and the table just keeps its natural height.
        try {
            Method setFillsViewportHeight =
            	table.getClass().getMethod("setFillsViewportHeight",
                    boolean.class);
            setFillsViewportHeight.invoke(table, true);
        } catch (Exception ex) {
            //ignore
        }

        JScrollPane scrollPane = new JScrollPane(table);
        // Giving the viewport the table's background makes the empty area below the last row look
        // like part of the table.
        scrollPane.getViewport().setBackground(table.getBackground());
        scrollPane.setBorder(SIPCommBorders.getRoundBorder());
        
        TransparentPanel tp = new TransparentPanel(new BorderLayout());
        final WiphoneLabel tuttiLbl = new WiphoneLabel(res_.getI18NString("jalletec.consiglia.selezionatutti"));
        tuttiLbl.setForeground(Color.BLUE);
        tuttiLbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
        tuttiLbl.setHorizontalAlignment(WiphoneLabel.RIGHT);
        tp.add(tuttiLbl, BorderLayout.EAST);
        main.add(tp, BorderLayout.NORTH);
        main.add(scrollPane, BorderLayout.CENTER);
        tuttiLbl.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
				// The label text always names the action the next release will perform, so it is
				// swapped at the same moment the rows change.
				if (selectAll) {
					tuttiLbl.setText(res_.getI18NString("jalletec.consiglia.deselezionatutti"));
					model.selectAll();
				}
				else {
					tuttiLbl.setText(res_.getI18NString("jalletec.consiglia.selezionatutti"));
					model.deselectAll();
				}
				selectAll = !selectAll;
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
        });
    	JButton ok = new JButton(res_.getI18NString("service.gui.OK"));
    	TransparentPanel bp = new TransparentPanel(new BorderLayout());
    	bp.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
    	bp.add(ok, BorderLayout.EAST);
    	main.add(bp, BorderLayout.SOUTH);
    	
    	ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rows are stored before hiding, because the next setVisible(true) reloads them
				// from configuration.
				model.storeData();
				setVisible(false);
			}
    	});
 
    }
    
	@Override
	protected void close(boolean escaped) {

	}
	
	/**
	 * Reloading on show means ticks that were not confirmed with OK are replaced by the stored
	 * values the next time the dialog opens.
	 */
	@Override
	public void setVisible(boolean b)
    {
        if (b)
            model.loadData();
            
        super.setVisible(b);
    }
	
    class MyTableModel extends AbstractTableModel {
        /**
         * Sorting starts on column 1 in ascending order, so the address header shows the up arrow
         * from the beginning.
         */
        protected int     sortCol   = 1;
        protected boolean isSortAsc = true;
        protected int m_result = 0;
 
        protected int     columnsCount = 2;
        protected String[] col_names  = new String[columnsCount];
        /**
         * Each element is {Boolean ticked, String address}; the table's row index is the list
         * index.
         */
        private ArrayList<Object[]> data = new ArrayList<Object[]>(200);
 
        public MyTableModel() {
            col_names[0] = null;
            col_names[1] = GuiActivator.getResources().getI18NString("jalletec.webAuthDialog.address");
            Collections.sort(data, new MyComparator(sortCol, isSortAsc));
        }
        
        /**
         * Rebuilds the rows from every name returned for the acceptWebRequest prefix, in list
         * order, without sorting. The address is the text after the prefix plus one separator
         * character, so a name acceptWebRequest.example.org yields example.org. A stored value of
         * y in any case ticks the row, and anything else clears it. A null list leaves the table
         * empty.
         */
        public void loadData() {
        	data.clear();
        	List<String> list = JalletecUtils.getPropertyNamesByPrefix("acceptWebRequest");
        	if (list != null) {
        		Iterator<String> it = list.iterator();
        		while (it.hasNext()) {
        			String e = it.next();
        			String val = GuiActivator.getConfigurationService().getString(e);
        			Object[] row = {val.equalsIgnoreCase("y") ? true : false, e.substring(e.indexOf("acceptWebRequest") + "acceptWebRequest".length() + 1)};
        			data.add(row);
        		}
        	}
        }
        
        /**
         * Goes through setValueAt, so each row fires its own cell update and the checkbox
         * repaints.
         */
        public void selectAll() {
        	for (int i = 0; i < data.size(); i++) {
        		setValueAt(true, i, 0);
        	}
        }
        
        public void deselectAll() {
        	for (int i = 0; i < data.size(); i++) {
        		setValueAt(false, i, 0);
        	}
        }
        
        /**
         * Writes y or n under acceptWebRequest. plus the address. This is the reverse of the
         * parsing in loadData, so a row round-trips to the same key.
         */
        public void storeData() {
        	ArrayList<String> accounts = new ArrayList<String>(200);
        	Iterator<Object[]> it = data.iterator();
        	while (it.hasNext()) {
        		Object[] obj = it.next();
        		String val = (Boolean)obj[0] ? "y" : "n";
        		String k = (String)obj[1];
        		JalletecUtils.saveAccountProperty("acceptWebRequest." + k, val);
        	}
        }
 
        public int getColumnCount() {
          return columnsCount;
        }
 
        public int getRowCount() {
          return data.size();
        }
 
        /**
         * Out-of-range indexes give null. Only the sorted column, and never column 0, gets an
         * arrow: with sortCol 1 ascending, the address header reads its label followed by a space
         * and the up triangle.
         */
        public String getColumnName(int col) {
          if (col >= col_names.length || col < 0)
            return null;
         
            String str = col_names[col];
            if (col > 0 && col == sortCol)
              str += isSortAsc ? " \u25B4" : " \u25BE";
            
            return str;
        }
 
        public Object getValueAt(int row, int col) {
            return data.get(row)[col];
        }
        
        /**
         * Reads row 0, so column 0 reports Boolean and is drawn as a checkbox while column 1
         * reports String; it relies on at least one row being present.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
        
		/**
		 * Only the checkbox column can be edited; addresses stay read-only.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == 0)
				return true;
			return false;
		}
        
        /**
         * Changes the row array in place and fires a cell update so the view redraws that cell.
         */
        public void setValueAt(Object value, int row, int col) {
            Object[] riga = data.get(row);
            riga[col] = value;
            data.set(row, riga);
           this.fireTableCellUpdated(row, col);
        }
 

 
        class ColumnListener extends MouseAdapter {
          protected JTable table;
         
          public ColumnListener(JTable t) {
            table = t;
          }
          
          public void mouseClicked(MouseEvent e) {
            TableColumnModel colModel = table.getColumnModel();
            // The x position gives a view column, which is mapped to its model index, so sorting
            // still hits the right data after the user drags columns into another order.
            int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
            int modelIndex = colModel.getColumn(columnModelIndex).getModelIndex();
           
            // Clicks on model column 0, the checkbox column, never sort.
            if (modelIndex < 0 || modelIndex <= 0)
              return;
           
            // Only model column 1 passes the check above and sortCol starts at 1, so every
            // accepted click flips the direction.
            if (sortCol == modelIndex)
              isSortAsc = !isSortAsc;
            else
              sortCol = modelIndex;
           
            // Header values are pushed again from getColumnName so the arrow moves and turns to
            // match the new sort state.
            for (int i = 0; i < columnsCount; i++) {
              TableColumn column = colModel.getColumn(i);
              column.setHeaderValue(getColumnName(column.getModelIndex()));
            }
           
            table.getTableHeader().repaint();
           
            // Sorting the list and then sending a whole-table change makes the view re-read every
            // row in its new order.
            Collections.sort(data, new MyComparator(sortCol, isSortAsc));
            table.tableChanged(new TableModelEvent(MyTableModel.this));
            table.repaint();
          }
        }
      }
   
      /**
       * Compares the String at m_column in each row with String.compareTo and negates the result
       * for descending order; for example, a sorts before b when ascending and after it when
       * descending.
       */
      class MyComparator implements Comparator<Object[]> {
        protected boolean isSortAsc;
        protected int     m_column = 1;
       
        public MyComparator(int column, boolean sortAsc) {
          isSortAsc = sortAsc;
          m_column = column;
        }
        
        public int compare(Object[] o1, Object[] o2) {
          Object[] x1 = o1;
          Object[] x2 = o2;
          
          int result = 0;
          String s1 = (String)x1[m_column];
          String s2 = (String)x2[m_column];
          result = s1.compareTo(s2);
          
          if (!isSortAsc)
            result = -result;
          
          return result;
        }
       
        public boolean equals(Object obj) {
          if (obj instanceof MyComparator) {
            MyComparator compObj = (MyComparator) obj;
            return (compObj.isSortAsc == isSortAsc);
          }
          return false;
        }
      }

}
