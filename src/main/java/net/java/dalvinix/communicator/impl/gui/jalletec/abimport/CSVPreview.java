/*
 * Shows a modal dialog where the user reviews and edits how CSV columns map onto address book
 * fields before contacts are imported. A table model holds one row per mapping (field, CSV
 * header). After every change it rebuilds a card from the CSV reader's current record and writes a
 * preview into its last two columns. The slider and the previous/next buttons move that shared
 * reader position, and each move refreshes the preview. close(), Cancel and the window's close box
 * clear the public ok flag, while Import sets it; getVcards then rewinds the reader and builds one
 * card per record from the final mappings.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.ContactItem;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.CsvMapper;
import jalletec.CsvReader;

/**
 * La finestra di anteprima dell'importazione dei file csv.
 *
 */
public class CSVPreview extends SIPCommDialog implements ActionListener
{

    /**
     * Supplies the i18n strings, images and colours; it is static so that field initializers such
     * as comboFieldsList and the table model's column names can read it before the constructor
     * body runs.
     */
    private final static ResourceManagementService res_ = GuiActivator.getResources();
    private MyTable mainTable;
    private MyTableModel tableModel;
    private JButton buttonAddField;
    private JButton buttonCancel;
    private JalletecButton buttonNextRow;
    private JButton buttonOk;
    private JalletecButton buttonPreviousRow;
    /**
     * Selects the CSV record shown in the preview; its change listener keeps the reader's position
     * in step with its value.
     */
    private JSlider rowSlider;

    /**
     * Sends a dismissal from the base dialog through exitForm, so the escaped flag is ignored and
     * the result is always a cancel with ok set to false.
     */
    protected void close(boolean escaped)
    {
        exitForm(null);
    }

    /** Creates new form CSVPreview */
    public CSVPreview(CsvReader c, JDialog parent)
    {
        super(false);
        // The reader must be set before initComponents, which reads its record count, headers and
        // mapping while it builds the slider, the header combo editor and the first rows.
        csv = c;
        // Created before initComponents because MyTable is built on this model and loadData fills
        // it.
        tableModel = new MyTableModel();
        initComponents();

        setTitle(res_.getI18NString("jalletec.csv.personalizza") + " CSV");
        // Set to modal only after the layout is built, so setVisible(true) blocks the caller until
        // Import, Cancel or closing hides the dialog.
        setModal(true);
    }

    private void initComponents()
    {

        setFont(Constants.FONT);
        setPreferredSize(new java.awt.Dimension(600, 450));
        setMinimumSize(new java.awt.Dimension(500, 350));
        // Closing the window counts as a cancel.
        addWindowListener(new java.awt.event.WindowAdapter()
        {

            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                exitForm(evt);
            }
        });

        // The order matters: the north panel moves the reader to record 1, and the table must
        // exist before loadData, because showPreview repaints mainTable.
        createNorthPanel();
        mainTable = new MyTable(tableModel);

        JPanel panelTable =
            new JPanel(new BorderLayout());
        panelTable.setBackground(Color.white);
        panelTable.setMinimumSize(new java.awt.Dimension(350, 200));

        JScrollPane scrollTable = new JScrollPane(mainTable);
        scrollTable.setBorder(null);
        scrollTable.setOpaque(false);
        scrollTable.setBackground(Color.white);

        panelTable.add(scrollTable, java.awt.BorderLayout.CENTER);
        add(panelTable, java.awt.BorderLayout.CENTER);

        createSouthPanel();

        // Runs once mainTable and the labels exist, because it fills the model and produces the
        // first preview.
        loadData();
        pack();
    }

    /**
     * Each button made here reports its command to actionPerformed on this dialog.
     */
    private JButton createButton(String txt, String command)
    {
        JButton b = new JButton();
        b.setFont(Constants.FONT);
        b.setText(txt);
        b.setActionCommand(command);
        b.addActionListener(this);
        b.setOpaque(false);

        return b;
    }

    /**
     * Turns the reader's mapping into table rows. Each key is an address book field and each value
     * is a list of CSV header names. One row is added for each header the reader actually has
     * (getIndex >= 0), so a field mapped to three present headers gives three rows, and absent
     * headers are dropped. When the mapping is null, the table stays empty and the format label
     * stays blank.
     */
    private void loadData()
    {
        if (csv.csvMap != null)
        {
            for (String fieldName : csv.csvMap.keySet())
            {
                for (String csvHeaderName : (List<String>) (List) csv.csvMap.get(fieldName))
                {
                    if (csv.getIndex(csvHeaderName) >= 0)
                    {
                        tableModel.addRecord(fieldName, csvHeaderName);
                    }
                }
            }
            // The reader already sits on record 1 here, so the first preview shows that record.
            tableModel.showPreview();
            // The file type fills the single placeholder of the format message.
            String str = csv.csvFileType;
            csvTypeLabel.setText(res_.getI18NString("jalletec.csv.formato", new String[]
                    {str}));
        }
    }

    /**
     * Builds the lower area: a row with the field combo and the Add button, and below it a
     * separator above Import and Cancel.
     */
    private void createSouthPanel()
    {
        buttonAddField = new JalletecButton(res_.getImage("jalletec.addcontact.AGGIUNGI"));
        buttonAddField.addActionListener(this);
        buttonAddField.setActionCommand("addField");

        panelSouth.setBackground(new java.awt.Color(9605778));
        panelAddField.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        panelAddField.setOpaque(false);

        labelFields.setFont(Constants.FONT);
        labelFields.setLabelFor(comboFields);
        labelFields.setText(res_.getI18NString("jalletec.csv.aggiungi_campo"));
        labelFields.setOpaque(false);
        labelFields.setForeground(Color.white);
        panelAddField.add(labelFields);

        comboFields.setFont(Constants.FONT);
        // The combo offers the translated field names that the Add button writes into column 1 of
        // new rows.
        comboFields.setModel(new DefaultComboBoxModel(comboFieldsList));
        panelAddField.add(comboFields);

        panelAddField.add(buttonAddField);

        panelSouth.add(panelAddField, BorderLayout.CENTER);

        TransparentPanel buttonPanel = new TransparentPanel();
        JSeparator separator = new JSeparator();
        Box buttonBox = new Box(BoxLayout.X_AXIS);

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(separator, java.awt.BorderLayout.NORTH);

        buttonOk = createButton(res_.getI18NString("jalletec.csv.import"), "ok");
        buttonCancel = createButton(res_.getI18NString("jalletec.csv.Cancel"), "cancel");
        // Pressing Enter triggers Import.
        getRootPane().setDefaultButton(buttonOk);

        buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add(buttonOk);
        buttonBox.add(Box.createHorizontalStrut(30));
        buttonBox.add(buttonCancel);

        buttonPanel.add(buttonBox, java.awt.BorderLayout.EAST);

        Color bg = new Color(res_.getColor("service.gui.MAIN_BACKGROUND"));
        buttonPanel.setBackground(bg);
        buttonPanel.setOpaque(true);

        panelSouth.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        add(panelSouth, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Builds the upper area: the title and file format labels, and the slider with its record
     * counter between the previous and next buttons. It must run before loadData, which relies on
     * the reader position set here.
     */
    private void createNorthPanel()
    {
        // The previous button starts with its end image because the slider starts at its minimum.
        buttonPreviousRow = new JalletecButton(res_.getImage("jalletec.csv.prevrecordend"));
        buttonPreviousRow.setActionCommand("prevRow");
        buttonPreviousRow.addActionListener(this);

        buttonNextRow = new JalletecButton(res_.getImage("jalletec.csv.nextrecord"));
        buttonNextRow.setActionCommand("nextRow");
        buttonNextRow.addActionListener(this);

        labelRecordCounter = new JLabel();
        labelRecordCounter.setFont(Constants.FONT.deriveFont(14f));

        csvTitleLabel.setText(res_.getI18NString("jalletec.wizard.csvtitle"));
        csvTitleLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 14f));
        csvTitleLabel.setHorizontalAlignment(SwingConstants.LEFT);

        csvTypeLabel.setFont(Constants.FONT);
        csvTypeLabel.setForeground(new Color(0x649200));

        TransparentPanel p = new TransparentPanel(new BorderLayout(10, 5));
        p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        p.add(csvTitleLabel, BorderLayout.NORTH);
        p.add(csvTypeLabel, BorderLayout.SOUTH);

        panelNorth.add(p, BorderLayout.NORTH);
        panelNorth.setBackground(new Color(0xf0f0f0));

        panelNorth.add(buttonPreviousRow, BorderLayout.WEST);

        rowSliderPanel.setLayout(new BoxLayout(rowSliderPanel, BoxLayout.PAGE_AXIS));

        // Slider positions run from 1 to getNumRecords() - 1, so with 11 records the range is
        // 1..10 and the label reads 1 of 10. The reader is moved to record 1 at once so that it
        // matches the starting value.
        rowSlider = new JSlider(JSlider.HORIZONTAL, 1, csv.getNumRecords() - 1, 1);
        csv.putRecordAtIndex(1);


        rowSlider.addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent e)
            {
                // While the thumb is dragged, only the slider is repainted. The reader moves and
                // the preview is rebuilt only on a change with no adjustment in progress, which
                // keeps table work out of each step of the drag.
                if (rowSlider.getValueIsAdjusting())
                {
                    rowSlider.repaint();
                    return;
                }
                int value = rowSlider.getValue();
                csv.putRecordAtIndex(value);
                tableModel.showPreview();
                rowNumberLabel.setText(res_.getI18NString("jalletec.csv.numscheda", new String[]
                        {String.valueOf(rowSlider.getValue()), String.valueOf(rowSlider.getMaximum())}));
                // The end images mark a bound: at the minimum the previous button shows its end
                // image, at the maximum the next button does, and in between both show their
                // normal images.
                if (value == rowSlider.getMinimum())
                {
                    buttonPreviousRow.setImage(res_.getImage("jalletec.csv.prevrecordend").getImage());
                    buttonNextRow.setImage(res_.getImage("jalletec.csv.nextrecord").getImage());
                } else if (value == rowSlider.getMaximum())
                {
                    buttonPreviousRow.setImage(res_.getImage("jalletec.csv.prevrecord").getImage());
                    buttonNextRow.setImage(res_.getImage("jalletec.csv.nextrecordend").getImage());
                } else
                {
                    buttonPreviousRow.setImage(res_.getImage("jalletec.csv.prevrecord").getImage());
                    buttonNextRow.setImage(res_.getImage("jalletec.csv.nextrecord").getImage());
                }
            }
        });

        rowSlider.setOpaque(false);
        // Installs the thumb and track painting defined in CustomUI.
        rowSlider.setUI(new CustomUI(rowSlider));
        rowSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        rowNumberLabel.setText(res_.getI18NString("jalletec.csv.numscheda", new String[]
                {String.valueOf(rowSlider.getValue()), String.valueOf(rowSlider.getMaximum())}));

        rowNumberLabel.setHorizontalAlignment(SwingConstants.LEFT);
        rowNumberLabel.setForeground(Color.white);
        rowNumberLabel.setOpaque(false);
        rowNumberLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        rowSliderPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
        rowSliderPanel.add(rowNumberLabel);
        rowSliderPanel.add(rowSlider);
        rowSliderPanel.setBackground(new java.awt.Color(9605778));

        panelNorth.add(rowSliderPanel, BorderLayout.CENTER);

        panelNorth.add(buttonNextRow, BorderLayout.EAST);

        add(panelNorth, BorderLayout.NORTH);
    }

    /**
     * Slider look with a round thumb and a two-tone track that is dark up to the thumb's centre.
     */
    class CustomUI extends BasicSliderUI
    {

        public CustomUI(JSlider s)
        {
            super(s);
        }

        /**
         * Draws a 14-pixel light disc and, inside it, a 10-pixel dark disc inset by 2. Both are
         * centred on the track's vertical middle; the outer one starts at track y + height/2 - 7.
         * Setting r.width changes the UI's own thumbRect, because r refers to that object.
         */
        public void paintThumb(java.awt.Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            Rectangle r = thumbRect;
            Rectangle trr = trackRect;
            r.width = 14;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2));

            g2.setColor(new Color(0xe5e5e5));
            g2.fillOval(r.x, trr.y + trr.height / 2 - 7, r.width, r.width);

            g2.setColor(new Color(0x5d5d5d));
            g2.fillOval(r.x + 2, trr.y + trr.height / 2 - 5, r.width - 4, r.width - 4);

        }

        /**
         * Paints a 4-pixel bar split at the thumb's centre: dark from the track start to the
         * centre, light from the centre to the track end. Example: a track at x 10 with width 200
         * and a thumb at x 50 with width 14 give a centre of 57, a dark part 47 wide, and a light
         * part 153 wide starting at 57.
         */
        public void paintTrack(Graphics g)
        {
            slider.getValue();
            Graphics2D g2 = (Graphics2D) g;
            Rectangle trr = trackRect;
            Rectangle thr = thumbRect;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2));
            g2.setColor(new Color(0x333333));
            g2.fillRect(trr.x, trr.y + trr.height / 2 - 2,
                    (thr.x + thr.width / 2) - trr.x, 4);
            g2.setColor(new Color(0xCCCCCC));
            g2.fillRect((thr.x + thr.width / 2), trr.y + trr.height / 2 - 2,
                    (trr.x + trr.width - thr.x - thr.width / 2), 4);

        }
    }

    /**
     * Shared cancel path: it clears ok and only hides the dialog, while Import also disposes it.
     */
    private void exitForm(java.awt.event.WindowEvent evt)
    {
        ok = false;
        setVisible(false);
    }

    /**
     * Builds a card from the reader's current record using every table row: column 1 gives the
     * field and column 2 the CSV header whose value is read. Empty values are skipped. Name and
     * surname pieces are joined with spaces in row order, the last non-empty display name wins,
     * and emails and phones become contacts of type 2 and 1, which is how showPreview tells them
     * apart.
     */
    private WiphoneVCard getCard()
    {
        int rows = tableModel.getRowCount();
        WiphoneVCard card = new WiphoneVCard();
        String name = "";
        String surname = "";
        String displayName = "";
        for (int row = 0; row < rows; row++)
        {
            String field = (String) tableModel.getValueAt(row, 1);
            String header = (String) tableModel.getValueAt(row, 2);
            String value = csv.get(header);
            if (value.length() == 0)
            {
                continue;
            }
            if (field.equals(CsvMapper.F_NAME))
            {
                name += " " + value;
            } else if (field.equals(CsvMapper.F_SURNAME))
            {
                surname += " " + value;
            } else if (field.equals(CsvMapper.F_DISPLAYNAME))
            {
                displayName = (value.trim());
            } else if (field.equals(CsvMapper.F_EMAIL))
            {
                card.addContact(value, field, 2);
            } else if (field.equals(CsvMapper.F_PHONE))
            {
                card.addContact(value, field, 1);
            }
        }
        name = name.trim();
        surname = surname.trim();
        // Falls back to the display name only when both name and surname are empty. It is split at
        // the first space, so "Ann Lee Smith" gives the name "Ann" and the surname "Lee Smith",
        // while a single word becomes the name with an empty surname.
        if (name.length() == 0 && surname.length() == 0 && displayName.length() > 0)
        {
            String[] slices = displayName.split(" ", 2);
            name = (slices[0]);
            if (slices.length == 2)
            {
                surname = (slices[1]);
            }

        }
        card.setName(name);
        card.setSurname(surname);
        return card;
    }

    /**
     * Dispatches on the action command set when each button was created.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if (cmd.equals("ok"))
        {
            // Import sets ok, then hides and disposes the dialog.
            ok = true;
            setVisible(false);
            dispose();
        } else if (cmd.equals("cancel"))
        {
            exitForm(null);
        } else if (cmd.equals("addField"))
        {
            int rows = tableModel.getRowCount();
            String newField = (String) comboFields.getSelectedItem();
            // adds the first csv header not yet used in the table
            for (String header : csv.getHeaders())
            {
                // found stays true while the header has not been seen in column 2. The first such
                // header, in reader order, gets a new row with the chosen field; if every header
                // is already used, nothing is added.
                boolean found = true;
                for (int row = 0; row < rows; row++)
                {

                    if (header.equals((String) tableModel.getValueAt(row, 2)))
                    {
                        found = false;
                        break;
                    }
                }
                if (found)
                {
                    tableModel.addRecord(newField, header);
                    tableModel.showPreview();
                    break;
                }
            }
        } else if (cmd.equals("prevRow"))
        {
            // The reader is stepped back directly. When the slider can move, setValue then fires
            // its change listener, which moves the reader to the new slider value, rebuilds the
            // preview, and sets the label and both images again.
            csv.previousRecord();
            tableModel.showPreview();
            int i = rowSlider.getValue();
            if (i > rowSlider.getMinimum())
            {
                rowSlider.setValue(i - 1);
            }
            // i is the value before the step, so i == 2 means the slider has just reached 1, its
            // minimum. i at the maximum means the next button can drop its end image.
            if (i == 2)
            {
                buttonPreviousRow.setImage(res_.getImage("jalletec.csv.prevrecordend").getImage());
            }
            if (i == rowSlider.getMaximum())
            {
                buttonNextRow.setImage(res_.getImage("jalletec.csv.nextrecord").getImage());
            }
        } else if (cmd.equals("nextRow"))
        {
            // As with prevRow, setValue fires the slider listener, which positions the reader on
            // the new slider value and refreshes the preview and images.
            csv.nextRecord();
            tableModel.showPreview();
            int i = rowSlider.getValue();
            if (i < rowSlider.getMaximum())
            {
                rowSlider.setValue(i + 1);
            }
            // i == 1 means the slider has just left its minimum, and i == maximum - 1 means it has
            // just reached the maximum, for example going from 9 to 10 in a range ending at 10.
            if (i == 1)
            {
                buttonPreviousRow.setImage(res_.getImage("jalletec.csv.prevrecord").getImage());
            }
            if (i == rowSlider.getMaximum() - 1)
            {
                buttonNextRow.setImage(res_.getImage("jalletec.csv.nextrecordend").getImage());
            }
            return;
        }

    }
    private JPanel rowSliderPanel = new JPanel();
    private JLabel rowNumberLabel = new JLabel();
    private JComboBox comboFields = new JComboBox();
    private JPanel panelSouth = new JPanel(new BorderLayout(0, 5));
    private JPanel panelNorth = new JPanel(new BorderLayout(0, 0));
    private JPanel panelAddField = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JLabel labelRecordCounter;
    private JLabel labelFields = new JLabel();
    private JLabel csvTitleLabel = new JLabel();
    private JLabel csvTypeLabel = new JLabel();
    /**
     * Result of the dialog: it starts true, every cancel path sets it to false, and Import sets it
     * to true again.
     */
    public boolean ok = true;
    private CsvReader csv;
    private final Logger logger = Logger.getLogger(CSVPreview.class.getName());
    String[] csvHeaders;
    /**
     * Field names offered for new rows, read from the static resources when the instance is
     * created.
     */
    String[] comboFieldsList =
    {
        res_.getI18NString("jalletec.csv.combo.Nome"), res_.getI18NString("jalletec.csv.combo.Cognome"), res_.getI18NString("jalletec.csv.combo.Email"), res_.getI18NString("jalletec.csv.combo.Telefono"), res_.getI18NString("jalletec.csv.combo.Display_name")
    };

    /**
     * Each row is a five-cell array: 0 is the delete-button cell, 1 the address book field, 2 the
     * CSV header, 3 the preview label and 4 the preview value. Columns 3 and 4 hold no mapping
     * data; showPreview overwrites them by row position, not by each row's own field.
     */
    private class MyTableModel extends AbstractTableModel
    {

        private String[] columnNames =
        {
            "",
            res_.getI18NString("jalletec.csv.header.rubrica"),
            res_.getI18NString("jalletec.csv.header.csv"),
            res_.getI18NString("impl.media.configform.NO_PREVIEW"),
            ""
        };
        private ArrayList<Object[]> data =
                new ArrayList<Object[]>(200);

        /**
         * Rebuilds the preview before notifying the table, because removing a row shifts which
         * rows hold the name, surname, email and phone slots.
         */
        public void delRecord(int row)
        {
            data.remove(row);
            showPreview();
            fireTableRowsDeleted(row, row);
        }

        /**
         * Appends a row with empty preview cells; loadData and the Add action call showPreview
         * afterwards to fill them.
         */
        public void addRecord(String field, String csvHeader)
        {
            Object[] row = new Object[5];
            row[0] = "";
            row[1] = field;
            row[2] = csvHeader;
            row[3] = "";
            row[4] = "";
            data.add(row);
            fireTableRowsInserted(data.size() - 1, data.size() - 1);
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            return data.size();
        }

        public String getColumnName(int col)
        {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col)
        {
            return data.get(row)[col];
        }

        /**
         * The column class comes from the cell in row 0. While those cells hold Strings, as
         * addRecord stores them, JTable finds no renderer registered for String and falls back to
         * the one set for Object, which is MyRenderer.
         */
        public Class getColumnClass(int c)
        {
            return getValueAt(0, c).getClass();
        }

        /**
         * Column 0 is edited through DeleteButton, whose editor removes the row; column 2 is
         * edited through a combo of the reader's headers.
         */
        public boolean isCellEditable(int row, int col)
        {
            // only the delete button and the csv header columns are editable
            if (col == 0 || col == 2)
            {
                return true;
            } else
            {
                return false;
            }
        }

        /**
         * Storing a new value, such as a header picked in column 2, rebuilds the preview so it
         * reflects the new mapping at once.
         */
        public void setValueAt(Object value, int row, int col)
        {
            data.get(row)[col] = value;
            showPreview();
        }

        /**
         * Fills columns 3 and 4 by fixed position: row 0 shows the name, row 1 the surname, and
         * from row 2 there is one row per email followed by one row per phone, with each section's
         * label only on its first row. Example with 5 rows, no email and two phones: row 2 gets
         * the email label and an empty value, row 3 the phone label and the first phone, and row 4
         * the second phone. Values beyond the row count are not shown.
         */
        public void showPreview()
        {
            // Computed even when the table is empty; with no rows, getCard returns a card with a
            // blank name and surname.
            WiphoneVCard card = getCard();

            int rows = getRowCount();
            if (rows < 1)
            {
                mainTable.repaint();
                return;
            }

            // nome
            data.get(0)[3] = res_.getI18NString("jalletec.csv.Nome_lbl");
            data.get(0)[4] = card.getName();
            if (rows < 2)
            {
                mainTable.repaint();
                return;
            }

            // cognome
            data.get(1)[3] = res_.getI18NString("jalletec.csv.Cognome_lbl");
            data.get(1)[4] = card.getSurname();
            if (rows < 3)
            {
                mainTable.repaint();
                return;
            }

            // clear rest of preview
            int r;
            // Rows from 2 onward are cleared first so that values from a previous record or a
            // longer list do not remain.
            for (r = 2; rows > r; r++)
            {
                data.get(r)[3] = "";
                data.get(r)[4] = "";
            }

            // email
            r = 2;
            data.get(r)[3] = res_.getI18NString("jalletec.csv.email_lbl");
            for (ContactItem c : card.getContacts())
            {
                if (r >= rows)
                {
                    break;
                }
                if (c.number.length() == 0)
                {
                    continue;
                }
                if (c.contactType != 2)
                {
                    continue;
                }
                data.get(r)[4] = c.number;
                r += 1;
            }
            // When no email was written, one row is still spent on the email label with an empty
            // value, so the phone section never starts at row 2.
            if (r == 2)
            {
                data.get(r)[4] = "";
                r++;
            }
            // done?
            if (rows <= r)
            {
                mainTable.repaint();
                return;
            }

            // telefono
            data.get(r)[3] = res_.getI18NString("jalletec.csv.telefono_lbl");
            for (ContactItem c : card.getContacts())
            {
                if (r >= rows)
                {
                    break;
                }
                if (c.number.length() == 0)
                {
                    continue;
                }
                if (c.contactType != 1)
                {
                    continue;
                }
                data.get(r)[4] = c.number;
                r += 1;
            }
            mainTable.repaint();
        }
    }

    /**
     * Header cell painter: a bold label with a gray matte line of the given bottom and right
     * widths and 10 pixels of left padding.
     */
    public class MyTableHeaderRenderer extends JLabel implements TableCellRenderer
    {

        public MyTableHeaderRenderer(int borderBottom, int borderRight)
        {
            this.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, borderBottom, borderRight, Color.gray), BorderFactory.createEmptyBorder(0, 10, 0, 0)));
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus,
                int rowIndex, int vColIndex)
        {

            setText(value.toString());

            setFont(Constants.FONT.deriveFont(Font.BOLD));

            return this;
        }

        /**
         * These no-op overrides, like those in DefaultTableCellRenderer, keep the shared label
         * from doing layout and property-change work each time a header cell is painted.
         */
        @Override
        public void validate()
        {
        }

        @Override
        public void revalidate()
        {
        }

        @Override
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
        {
        }

        @Override
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
        {
        }
    }

    /**
     * Cell painter for the plain columns. Columns 0 to 2 get a gray right divider and a light gray
     * selection background; columns 3 and 4 get a white divider and no selection highlight. The
     * preview label column 3 is drawn in gray text.
     */
    class MyRenderer extends DefaultTableCellRenderer
    {

        private MultiColorBorder b = new MultiColorBorder();
        private Color gray = Color.gray;
        private Color white = Color.white;

        public MyRenderer()
        {
            this.setBorder(b);
        }

        public Component getTableCellRendererComponent(JTable t,
                Object o,
                boolean isSelected,
                boolean hasFocus,
                int r, int c)
        {
            JComponent comp =
                    (JComponent) super.getTableCellRendererComponent(t, o, isSelected, hasFocus, r, c);
            if (c == 1 || c == 2 || c == 0)
            {
                b.setColor(gray);
            } else
            {
                b.setColor(white);
            }
            // A single border instance is recoloured for each cell; this works because the
            // renderer paints each cell before it is asked for the next one.
            comp.setBorder(b);
            if (isSelected)
            {
                if (c < 3)
                {
                    comp.setBackground(new Color(0xe9e9e9));
                } else
                {
                    comp.setBackground(Color.white);
                }
            } else
            {
                comp.setBackground(Color.white);
            }
            if (c == 3)
            {
                comp.setForeground(Color.gray);
            } else
            {
                comp.setForeground(Color.black);
            }
            return comp;
        }
    }

    /**
     * Border that draws only a one-pixel vertical line at the right edge in a settable colour,
     * with a 10-pixel left inset that pads the cell text.
     */
    class MultiColorBorder implements Border
    {

        private final Insets insets = new Insets(0, 10, 0, 0);
        private Color color = Color.LIGHT_GRAY;

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder(Component c, Graphics g,
                int x, int y, int width, int height)
        {
            g.setColor(color);
            g.drawLine(x + width - 1, y, x + width - 1, y + height);
        }

        public Insets getBorderInsets(Component c)
        {
            return insets;
        }

        void setColor(Color color)
        {
            this.color = color;
        }
    }

    /**
     * Close-icon button that serves as both renderer and editor of column 0. It appears only on
     * the selected row, and when the table asks it to edit the selected row, it deletes that row
     * instead of supplying an editor.
     */
    private class DeleteButton extends JalletecButton implements TableCellEditor, TableCellRenderer
    {

        public DeleteButton()
        {
            super(res_.getImage("service.gui.icons.CLOSE_ICON"));
        }

        public Component getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
        {
            // Returning null means JTable installs no editor and editCellAt reports false, so the
            // click ends with the row deleted.
            if (isSelected)
            {
                buttonPressed(table, row, column);
                return null;
            } else
            {
                return this;
            }
        }

        /**
         * Editing never actually starts, so the editor state methods are stubs: stopping always
         * succeeds and listeners are not kept.
         */
        public void cancelCellEditing()
        {
        }

        public boolean stopCellEditing()
        {
            return true;
        }

        public Object getCellEditorValue()
        {
            return null;
        }

        public boolean isCellEditable(EventObject anEvent)
        {
            return true;
        }

        public boolean shouldSelectCell(EventObject anEvent)
        {
            return true;
        }

        public void addCellEditorListener(CellEditorListener l)
        {
        }

        public void removeCellEditorListener(
                CellEditorListener l)
        {
        }
        /*
         * Removes the row whose delete button was clicked.
         */

        private void buttonPressed(JTable table, final int row, int column)
        {
            // The selection is cleared after the current event has been handled, so no row stays
            // selected; this hides the delete button, which the renderer draws only on a selected
            // row.
            tableModel.delRecord(row);
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {

                public void run()
                {
                    mainTable.clearSelection();
                }
            });

        }

        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column)
        {
            if (isSelected && tableModel.getRowCount() > 0)
            {
                return this;
            }
            return null;
        }
    }

    /**
     * Table with a fixed layout: five columns from the model, no grid or cell spacing, single-row
     * selection and 20-pixel rows.
     */
    private class MyTable extends JTable
    {

        public MyTable(AbstractTableModel model)
        {
            super(model);
            setDefaultRenderer(Object.class, new MyRenderer());
            setIntercellSpacing(new java.awt.Dimension(0, 0));
            setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION);
            setRowHeight(20);
            setShowHorizontalLines(false);
            setShowGrid(false);
            setBackground(Color.white);

            setFont(Constants.FONT.deriveFont(10f));

            // setFillsViewportHeight is looked up and called by reflection, and every failure is
            // ignored, so the table still builds if the method is missing. When the call works,
            // the white table fills the whole scroll area.
            try
            {
                Method setFillsViewportHeight =
                        this.getClass().getMethod("setFillsViewportHeight", new Class[]
                        {
                            boolean.class
                        });

                setFillsViewportHeight.invoke(this, new Object[]
                        {
                            true
                        });
            } catch (Exception ex)
            {

            }


            JTableHeader th = getTableHeader();
            th.setBackground(Color.white);
            th.setPreferredSize(new java.awt.Dimension(10, 30));
            th.setReorderingAllowed(false);
            th.setFont(Constants.FONT.deriveFont(Font.BOLD));
            th.getColumnModel().setColumnMargin(0);
            TableColumnModel tcm = getColumnModel();
            TableColumn col;

            // Column 0 is fixed at 16 pixels and uses one DeleteButton both to paint and to edit.
            col = tcm.getColumn(0);
            col.setHeaderRenderer(new MyTableHeaderRenderer(1, 0));
            DeleteButton be = new DeleteButton();
            col.setCellRenderer(be);
            col.setResizable(false);
            col.setCellEditor(be);
            col.setPreferredWidth(16);
            col.setMaxWidth(16);
            col.setMinWidth(16);


            col = getColumnModel().getColumn(1);
            col.setHeaderRenderer(new MyTableHeaderRenderer(1, 1));

            col = getColumnModel().getColumn(2);
            col.setHeaderRenderer(new MyTableHeaderRenderer(1, 1));
            // A new header is picked from the reader's headers, and the choice goes through
            // setValueAt, which refreshes the preview.
            JComboBox comboBox = new JComboBox(csv.getHeaders());
            col.setCellEditor(new DefaultCellEditor(comboBox));

            // Column 3 is fixed at 90 pixels, so columns 1, 2 and 4 share the remaining width.
            col = getColumnModel().getColumn(3);
            col.setHeaderRenderer(new MyTableHeaderRenderer(1, 0));
            col.setResizable(false);
            col.setPreferredWidth(90);
            col.setMaxWidth(90);
            col.setMinWidth(90);

            col = getColumnModel().getColumn(4);
            col.setHeaderRenderer(new MyTableHeaderRenderer(1, 0));
        }
    }

    /**
     * Builds one card per record for the final import. It rewinds the reader and, for as long as
     * nextRecord reports another record, reads that record through getCard using the current table
     * mappings.
     */
    public ArrayList<WiphoneVCard> getVcards()
    {
        ArrayList<WiphoneVCard> vCards =
                new ArrayList<WiphoneVCard>();
        csv.rewind();
        vCards.clear();
        while (csv.nextRecord())
        {
            vCards.add(getCard());
        }
        return vCards;
    }
}
