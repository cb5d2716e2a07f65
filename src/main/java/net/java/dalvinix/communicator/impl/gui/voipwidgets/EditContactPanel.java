/*
 * Builds a scrollable Swing form for adding a new phone-book contact or editing an existing one,
 * and sends the result to the speed-dial service. The constructor chooses the mode from whether a
 * MetaContact is given. Edit mode fills the fields from that contact. New mode adds a phone-book
 * picker, and the chosen book decides whether the extra number fields or the dashboard checkbox
 * are shown. Saving reads the non-empty values back from the form's child components, checks the
 * name and primary number, and sends the request on a background thread. After a successful
 * request a second thread waits, re-syncs the phone books and passes the trimmed primary number to
 * the listener. The panel registers as an account observer when it is built and unregisters in
 * back() or onSaved().
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.impl.gui.EventSource;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListUtils;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListUtils.SpeedDialsReqestException;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.ContactsUtils.ContcatInfoObject;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.ContactsUtils.MetaContactReader;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.swing.TransparentPanel;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class EditContactPanel extends JPanel implements EventSource.AccountObserver  {
	
    /**
     * Pixel padding above and below the title, and above the back link.
     */
    private final static int TITLE_MARGIN = 28;
    
	/**
	 * Scroll distance in pixels for each unit step of the vertical scroll bar.
	 */
	private static final int SCROLL_SENSIVITY = 16;
	
	private static final Logger logger = Logger.getLogger(EditContactPanel.class);
	
	/**
	 * May be null; back(), onSaved() and editSpeedDialPanel() each check it before calling it.
	 */
	private final IEditContactListener listener;

	/**
	 * Vertical BoxLayout container that holds every form row in the order it was added.
	 * createContcatInfoObjectList reads the values back from its direct children, so input rows
	 * must be added here.
	 */
	private final JPanel panel = new JPanel();
    /**
     * Holds the back link, which forms the first row of the form.
     */
    private final JPanel topControlPanel = new JPanel();
    
    private final boolean isSpeedDial;
    /**
     * Result of the last add or edit request. An empty string means the service did not save the
     * entry.
     */
    private String speedDialId = null;
	/**
	 * Null selects new-contact mode and non-null selects edit mode, both in the constructor and in
	 * save().
	 */
	private MetaContact metaContact;

    /*
     * This field indicates that this contact is an extension contact only.
     */
    private boolean isExtension = false;
    private boolean isFavourite = false;
    
    /**
     * Callbacks to the host. onBack follows the back link, onSaved follows a successful save and
     * phone-book resync, and onFailed is called when editSpeedDialPanel has no contact.
     */
    public static interface IEditContactListener {
		public void	onBack();
		public void onSaved(String mainNumber);
		public void onFailed();
	}
    
    // Reload the phone book picker when an account event arrives.
    //
    @Override
    public void update(String event) {
    	System.out.println("EditContactPanel..." + event);
    	// Only new-contact mode has a picker. In edit mode phoneBookComboBox is null, so calling
    	// addPhoneBookPicker would append a new picker row below the save button.
    	if(metaContact == null)
    		addPhoneBookPicker();
    }
    
    private SaveButton saveButton;
    
    private void save() {
    	
    	// The button is marked pressed first so that the Enter-key handler in createTextField does
    	// not start a second save while this one runs.
    	saveButton.setIsPressed(true);

		// The network work runs off the Swing event thread so the form stays responsive.
		new Thread(new Runnable() {
			
            @Override
            public void run() {
                //
                // Save
                //
                ArrayList<ContcatInfoObject> list = createContcatInfoObjectList();
                String contactName = getContactName(list);
                String contactPrimaryNumber = getContactPrimaryNumber(list);
                
                //
    			// Prompt message if required.
                // We need a name and primary number to be specified
                //
                if(contactName==null || contactName.isEmpty() || 
                	contactPrimaryNumber==null || contactPrimaryNumber.isEmpty()) {
                    GuiActivator.getUIService().getPopupDialog().showMessagePopupDialog("Contact Name and Primary Number must be specified to save the contact.");
                    
            		// Releasing the button allows saving again by click or by Enter.
            		saveButton.setIsPressed(false);
                    
                    return;
                }
                
	            //
	            // Post updated details...
	            //
	            speedDialId = null;
	            try {
	                String UUID = ContactListUtils.getUUID();
	                // Edit mode updates the contact's existing entry in its own phone book. New
	                // mode adds the entry to the book chosen in the picker.
	                if(metaContact != null) {
		                speedDialId = ContactListUtils.requestSpeedDialEntryEdit(UUID, 
		                                                     ContactListUtils.getPhoneBookId(metaContact), 
		                                                     getContactName(list), getContactPrimaryNumber(list),
		                                                     getNumber2(list), getNumber3(list), getDisplayOnDashboard());
	                    
	                } else {
	                	// Empty when the active account has no book with the selected name.
	                	String phoneBookId = getPhoneBookId();
		                speedDialId = ContactListUtils.requestSpeedDialEntryAdd(phoneBookId, UUID, 
		                                                    getContactName(list), getContactPrimaryNumber(list),
		                                                    getNumber2(list), getNumber3(list), getDisplayOnDashboard());
	                }
	           
	                // An empty id means the request failed, and it is turned into the exception
	                // handled below. A null id would throw here and reach the generic catch
	                // instead.
	                if(speedDialId.length()>0) {
	                    // Re-sync the phone books after a short delay...
	                    //
	                	AccountID accountID = DashboardButton.getAccountFromID(GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", ""));
		                Thread thread = new Thread() { 
		                    @Override 
		                    public void run() { 
		                        // The 5000 ms pause delays the resync. An interrupt only ends the
		                        // pause early, and the sync still runs.
		                        try { Thread.sleep(5000); } 
		                        catch (Exception e1) { };
		                        
		                        DashboardButton.syncPhoneBooks(accountID);
		                        
			                    // Display a popup saying contact added
			                    //
			                    ContactListUtils.showMessage("Contact saved.");
			                    
		                        // Taken from the list captured when the save started, not from the
		                        // current field contents.
		                        String mainNumber = getContactPrimaryNumber(list);
		            			// onSaved receives the trimmed primary number here.
		            			onSaved(mainNumber);
		                    }
		                };  
		                // Only the failure paths below release the save button.
		                thread.start();	
	                    
	                } else 
	                	throw new SpeedDialsReqestException("Failed to save.");
	
	            } catch(SpeedDialsReqestException ex) {
	            	// Shows the service error to the user, including the "Failed to save." raised
	            	// above for an empty id.
	            	ContactListUtils.showMessage(ex);
	                
	            	saveButton.setIsPressed(false);
	            	
	                return;
	                
	            } catch (Exception e) {
	            	// Any other failure, such as a null id, gets a generic message.
	            	ContactListUtils.showMessage("Failed to update contacts.");

	            	saveButton.setIsPressed(false);

	            	return;
	            }
            }
            
		}).start();
    }
    
    /**
     * Rows are stacked in the order they are added: back link, then the title and fields for the
     * chosen mode, then the save button last.
     */
    public EditContactPanel(final MetaContact metaContact, 
    						final IEditContactListener listener, 
    						String displayName, 
    						String primaryNumber, 
    						boolean isSpeedDial) {
        super(new BorderLayout());

        // Stored before any rows are built, because editSpeedDialPanel and update() both test it.
        this.metaContact = metaContact;
        this.listener = listener;
        this.isSpeedDial = isSpeedDial;

        setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        panel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        topControlPanel.setLayout(new BorderLayout());
        topControlPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        
        //
        // Add back button...
        //
        addBackButton();

        panel.add(topControlPanel);
        // New mode fills in the name and first number from displayName and primaryNumber, and
        // either of these may be null.
        if(this.metaContact != null) {
        	editSpeedDialPanel();	// Show edit contact view
        } else {
        	createNewSpeedDialPanel(displayName, primaryNumber);
        }

        //
        // Add save button
        //
        saveButton = new SaveButton(new SaveButton.IButtonClickListener() {
            @Override
            public void onClicked(SaveButton button) {
            	save();
            }
        });
        panel.add(saveButton);
        
        //
        // Add everything to a scrollable pane...
        //
        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Without a unit increment a wheel step would scroll only a few pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_SENSIVITY);
        scrollPanel.add(scrollPane, BorderLayout.CENTER);
        add(scrollPanel, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder());

        // Paired with removeObserver in back() and onSaved(). While the panel is registered,
        // account events call update().
        MainFrame.singleton.evtSource.addObserver(this);
    }

    public EditContactPanel(final MetaContact metaContact, 
    						final IEditContactListener listener, 
    						boolean isSpeedDial) {
    	// Edit mode, with no values filled in.
    	this(metaContact, listener, null, null, isSpeedDial);
    }

    public EditContactPanel(final IEditContactListener listener, 
    						String displayName, 
    						String primaryNumber, 
    						boolean isSpeedDial) {
    	// New-contact mode: a null contact, with optional values to fill in.
    	this(null, listener, displayName, primaryNumber, isSpeedDial);
    }

   
    /**
     * Unregisters before notifying, so account events that arrive after the form is left no longer
     * reload the picker.
     */
    public void back() {
        MainFrame.singleton.evtSource.removeObserver(this);

        if(listener!=null) {
        	listener.onBack();
        }
    }

 	/**
 	 * Unlike back(), this leaves the observer registered when no listener is set.
 	 */
 	public void onSaved(String mainNumber) {
        if(listener!=null) {
            MainFrame.singleton.evtSource.removeObserver(this);

            listener.onSaved(mainNumber);
        }
    }
 	
 	/**
 	 * A "Speed Dials" book keeps only the name and first number plus the dashboard flag. Any other
 	 * book shows numbers 2 and 3 and hides the flag. Both number panels and the checkbox must
 	 * already exist, because this method uses all three.
 	 */
 	private void selectPhoneBook(String book) {
 		if(book.equals("Speed Dials")) {
 			number2Panel.setVisible(false);
 			number3Panel.setVisible(false);
 			
 			displayOnDashboardField.setVisible(true);
 			
 		} else {
 			number2Panel.setVisible(true);
 			number3Panel.setVisible(true);
 			
 			displayOnDashboardField.setVisible(false);
 		}
 	}

 	/**
 	 * Null in edit mode, where getPhoneBookId then returns an empty string.
 	 */
 	private ComboBox phoneBookComboBox = null;
 	
 	/**
 	 * Set only in new-contact mode, where selectPhoneBook shows and hides them.
 	 */
 	private JPanel number2Panel = null;
 	private JPanel number3Panel = null;
 	
    private void addPhoneBookPicker() {

    	//
    	// Phone Books:
    	//
    	if(phoneBookComboBox == null) {
            Border border = BorderFactory.createEmptyBorder(0, 24, 10, 24);
            phoneBookComboBox = UIUtils.createComboBox(border);
            
            JPanel panel = new TransparentPanel(new BorderLayout());
            
			JLabel titleLabel = UIUtils.createSubTitle("Phonebook", BorderFactory.createEmptyBorder(0, 24, 3, 0));
            panel.add(titleLabel, BorderLayout.NORTH);
            
            panel.add(phoneBookComboBox);

            this.panel.add(panel);
    	}
        
    	try {
        	
            DefaultComboBoxModel model = phoneBookComboBox.getModel();
            // Clearing first keeps repeated refreshes from listing a book name twice.
            model.removeAllElements();
            
            String activeAccountID = GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
    		// Each entry is cast to a JSON object and its "name" is read. An entry that is not an
    		// object throws, which stops the refill at that entry; the Throwable is caught and
    		// ignored.
    		JSONArray phonebooks = DashboardButton.getPhoneBooks(activeAccountID);
    		for(Object o : phonebooks) {
    			JSONObject jso = (JSONObject)o;
    			String name = (String)jso.get("name");
    			
                model.addElement(name);
    		}
    		
	        // Choosing a book reshapes the form through selectPhoneBook.
	        phoneBookComboBox.setSelectListener(new ComboBox.IComboSelectedListener() {
	            @Override
	            public void onSelected(String item) {
	            	selectPhoneBook(item);
	            }
	        });
	        
    	} catch(Throwable t) {
    	}
    	
    }
    
    /**
     * The picker is added before number2Panel exists. This works because its handler runs only on
     * a later selection, after all the rows below have been built.
     */
    private void createNewSpeedDialPanel(String displayName, String number1) {
    	
        addTitle("New Contact");
        
        addSpacer(15);

        //
    	// Phone Books:
    	//
        addPhoneBookPicker();

        //
        // Contact information...
        //
        if(displayName == null)
        	displayName = "";
        
        // A null value becomes empty text, which createContcatInfoObjectList then skips.
        createTextField("Name", displayName);

        if(number1 == null)
        	number1 = "";

        createTextField("Number 1", number1);

        String number2 = "";

        number2Panel = createTextField("Number 2", number2);
        
        String number3 = "";

        number3Panel = createTextField("Number 3", number3);
        
    	//
        // Display on dashboard...
    	//
    	boolean displayOnDashboard = false;
    	// Any failure while reading the flag, such as a missing detail or a null contact, leaves
    	// the box unchecked.
    	try {
	        String displayOnDashboardString = (String)metaContact.getDetails("displayOnDashboard").get(0);
	        if(displayOnDashboardString.equals("true")) {
	        	displayOnDashboard = true;
	        }
    	} catch(Exception e) {
    	}

        displayOnDashboardField = createCheckBoxField("Display On Dashboard", displayOnDashboard, false);

        // isSpeedDial selects the "Speed Dials" book. Otherwise the account's first book is
        // selected and its layout applied: for example, books [Work, Speed Dials] select Work and
        // show numbers 2 and 3. If the account has no books, nothing is selected.
        if(isSpeedDial) {
        	phoneBookComboBox.getModel().setSelectedItem("Speed Dials");
        	
        } else {
            String activeAccountID = GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
    		JSONArray phonebooks = DashboardButton.getPhoneBooks(activeAccountID);
    		if(phonebooks.size()>0) {
            	JSONObject jso = (JSONObject)phonebooks.get(0);
    			String name = (String)jso.get("name");
            	phoneBookComboBox.getModel().setSelectedItem(name);
            	selectPhoneBook(name);
    		}
        	
        }
    }

    /**
     * Edit-mode form: name and primary number, followed by either numbers 2 and 3 or the dashboard
     * flag, depending on the contact's book. There is no picker, so the book cannot be changed
     * here.
     */
    private void editSpeedDialPanel() {
    	
    	if(this.metaContact == null) {
            if(listener!=null) listener.onFailed();
    		return;
    	}
    	
        MetaContactReader metaContactHandler = new MetaContactReader(this.metaContact);
        
        // addTitle cuts names longer than 20 characters.
        addTitle(metaContactHandler.getDisplName());

        //
        // Contact information...
        //
        createTextField("Name", metaContactHandler.getDisplName());

        createTextField("Number 1", metaContactHandler.getPrimaryNumber(), false);

    	//
        // Phone book of the contact being edited
    	//
        String phoneBookName = ContactListUtils.getPhoneBookName(this.metaContact);

        //
        // Display on dashboard...
    	//
    	boolean displayOnDashboard = false;
    	try {
	        String displayOnDashboardString = (String)metaContact.getDetails("displayOnDashboard").get(0);
	        if(displayOnDashboardString.equals("true")) {
	        	displayOnDashboard = true;
	        }
    	} catch(Exception e) {
    	}

        // Speed-dial contacts get only the checkbox, so getNumber2 and getNumber3 return null when
        // they are saved. Contacts in other books get no checkbox, so the saved flag is false.
        if(!phoneBookName.equals("Speed Dials")) {
	        createTextField("Number 2", metaContactHandler.getNumber2(), false);
	        createTextField("Number 3", metaContactHandler.getNumber3(), false);
	        
        } else {
            displayOnDashboardField = createCheckBoxField("Display On Dashboard", displayOnDashboard, false);
        }
    }
    
    /**
     * Vertical gap of the given height in pixels.
     */
    private void addSpacer(int height) {
        JPanel spacerPanel = new TransparentPanel(new BorderLayout());
        spacerPanel.add(UIUtils.createSeperator(new Dimension(1, height)));
        panel.add(spacerPanel);
    }
    
    private void addTitle(String title) {
        JPanel titlePanel = new TransparentPanel(new BorderLayout());
        try {
        	// For example, a 25-character name shows only its first 20 characters. A null title
        	// throws here and is logged, and no title row is added.
        	if(title.length()>20)
        		title = title.substring(0, 20);
            titlePanel.add(this.createTitle(title, BorderFactory.createEmptyBorder(TITLE_MARGIN, 24, TITLE_MARGIN, 0)), 
            							    BorderLayout.CENTER);
            this.panel.add(titlePanel);
            
		} catch (Exception ex) {
			logger.error(ex);
		}
    }
    
    /**
     * The font comes from the "service.gui.VOIP_TITLE_FONT" setting and falls back to Segoe UI
     * Regular when the setting is null or empty; it is always plain 24 pt.
     */
    public JLabel createTitle(String text, Border border) {
        JLabel label = new JLabel(text);
        label.setBorder(border);
        label.setForeground(UIUtils.TITLE_GRAPHICS_COLOR);
    	String fontName = GuiActivator.getResources().getSettingsString("service.gui.VOIP_TITLE_FONT");
    	if(fontName == null || fontName.isEmpty())
    		fontName = "Segoe UI Regular";
        Font font = new Font(fontName, Font.PLAIN, 24);
        label.setFont(font);
        return label;
    }

    private void addBackButton() {
		JLabel button = new JLabel("< Back");
		button.setForeground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
        Font font = new Font("Segoe UI Semibold", Font.PLAIN, 16);
        button.setFont(font);
        button.setBorder(BorderFactory.createEmptyBorder(TITLE_MARGIN, 24, 0, 0));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
		        EditContactPanel.this.back();
			}
		});
		
        JPanel buttonPanel = new TransparentPanel(new BorderLayout());
		buttonPanel.add(button, BorderLayout.CENTER);
		
        // The label goes straight into the west side of the top row. A click anywhere on it calls
        // back().
        topControlPanel.add(button, BorderLayout.WEST);
    }

    private TextField createTextField(String name, String value, boolean disable) {
        Border border = BorderFactory.createEmptyBorder(0, 24, 10, 24);
        TextField textField = UIUtils.createTextField(name, border);
        textField.setText(value);
        // A disabled field still appears and is still collected when it holds text.
        if(disable)
        	textField.disable();
        
        textField.getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped events carry no key code, so Enter is detected by its '\n' character.
				// The pressed check stops a second save while one is running.
				if(e.getKeyCode()==0 && e.getKeyChar()=='\n') {
					if(saveButton.isPressed() == false) {
						saveButton.setIsPressed(true);
						save();
					}
				}
			}
		});

        JPanel textFieldPanel = new TransparentPanel(new BorderLayout());
        textFieldPanel.add(textField, BorderLayout.CENTER);
        // The field itself is added to the form without a wrapper, so createContcatInfoObjectList
        // finds it through its branch for a bare TextField.
        this.panel.add(textField, BorderLayout.CENTER);
        return textField;    
    }

    /**
     * Null unless a dashboard checkbox was built. getDisplayOnDashboard then reports false.
     */
    private CheckBoxField displayOnDashboardField;
    
    private CheckBoxField createCheckBoxField(String name, boolean value, boolean disable) {
    	
        Border border = BorderFactory.createEmptyBorder(0, 24, 10, 24);
        CheckBoxField checkBoxField = UIUtils.createCheckBoxField(name, border);
        checkBoxField.setValue(value);
        if(disable)
        	checkBoxField.disable();
        checkBoxField.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);

        JPanel textFieldPanel = new TransparentPanel(new BorderLayout());
        textFieldPanel.add(checkBoxField, BorderLayout.CENTER);
        // Wrapped in a TransparentPanel whose first child is the checkbox.
        // createContcatInfoObjectList skips this row because the checkbox is neither a text field
        // nor a text area, so the flag is read separately through getDisplayOnDashboard.
        this.panel.add(textFieldPanel);
		return checkBoxField;
    }

    private JPanel createTextField(String name, String value) {
        return createTextField(name, value, false);
    }

    /**
     * Each of these getters finds its entry through ContactsUtils and returns the trimmed value,
     * so " 555 0100 " becomes "555 0100". Null means the field was blank or is not on the form.
     */
    public String getContactName(ArrayList<ContcatInfoObject> list) {
        ContcatInfoObject info = ContactsUtils.findContactName(list);
        if(info != null){
            return info.getValue().trim();
        } else {
        	return null;
        }
    }

    public String getContactPrimaryNumber(ArrayList<ContcatInfoObject> list) {
        ContcatInfoObject info = ContactsUtils.findContactPrimaryNumber(list);
        if(info != null){
            return info.getValue().trim();
        } else {
        	return null;
        }
    }

    public String getNumber2(ArrayList<ContcatInfoObject> list) {
        ContcatInfoObject info = ContactsUtils.findContactNumber2(list);
        if(info != null){
            return info.getValue().trim();
        } else {
        	return null;
        }
    }
    
    public String getNumber3(ArrayList<ContcatInfoObject> list) {
        ContcatInfoObject info = ContactsUtils.findContactNumber3(list);
        if(info != null){
            return info.getValue().trim();
        } else {
        	return null;
        }
    }
    
    /**
     * False when the form has no checkbox, as in edit mode for a book other than "Speed Dials".
     */
    public boolean getDisplayOnDashboard() {
    	boolean displayOnDashboard = false;
    	if(displayOnDashboardField != null)
    		displayOnDashboard = displayOnDashboardField.getValue();
    	return displayOnDashboard;
    }

    /**
     * Maps the selected book name to its id by scanning the active account's books. If two books
     * share a name, the last match wins. With no match, or no picker, the result is "".
     */
    public String getPhoneBookId() {
    	
    	String phoneBookId = "";
    	if(phoneBookComboBox != null) {
            String phoneBookName = phoneBookComboBox.getSelectedText();
    	    
            String activeAccountID = GuiActivator.getConfigurationService().getString("vip.voip.system.active.account.id", "");
    		JSONArray phoneBooks = DashboardButton.getPhoneBooks(activeAccountID);
    		for(Object o : phoneBooks) {
    			JSONObject jso = (JSONObject)o;
    			String name = jso.get("name").toString();
    			if(name.equals(phoneBookName)) {
            		phoneBookId = jso.get("id").toString();
    			}
    		}
    	}
        
		return phoneBookId;
    }

    private ArrayList<ContcatInfoObject> createContcatInfoObjectList() {
        ArrayList<ContcatInfoObject> list = new ArrayList<ContcatInfoObject>();
        
        // Only direct children are examined, and inside a TransparentPanel only child 0. A row
        // must keep its input as its first child to be read, so the picker row, whose first child
        // is its label, is skipped.
        Component[] panelComp = this.panel.getComponents();
        for(Component component : panelComp){
            if(component!=null){
                if(component instanceof TransparentPanel){
                    component = ((TransparentPanel)component).getComponent(0);
                    if(component instanceof TextField){
                        TextField textField = (TextField)component;
                        // Blank fields are left out of the list rather than added with empty
                        // values.
                        if(textField != null && textField.getText() != null && !textField.getText().isEmpty()){
                            ContcatInfoObject contcatInfoObject = ContactsUtils.createContcatInfoObject(textField.getTitle(), textField.getText());
                            if(contcatInfoObject!=null){
                                list.add(contcatInfoObject);
                            }
                        }
                    } else if(component instanceof TextArea) {
                        TextArea textArea = (TextArea)component;
                        if(textArea != null && textArea.getText() != null && !textArea.getText().isEmpty()){
                            ContcatInfoObject contcatInfoObject = ContactsUtils.createContcatInfoObject(textArea.getTitle(), textArea.getText());
                            if(contcatInfoObject!=null){
                                list.add(contcatInfoObject);
                            }
                        }
                    }
                } else if(component instanceof TextField){
                    TextField textField = (TextField)component;
                    if(textField != null && textField.getText() != null && !textField.getText().isEmpty()){
                        textField.getTitle();
                        textField.getText();
                        ContcatInfoObject contcatInfoObject = ContactsUtils.createContcatInfoObject(textField.getTitle(), textField.getText());
                        if(contcatInfoObject!=null){
                            list.add(contcatInfoObject);
                        }
                    }
                }
            }
        }

        return list;
    }
}
