/*
 * Builds the contact list window as one shared frame: a search row and a strip of filter tabs
 * above a scrolling ContactList. Enter in the search field, the search and clear buttons, and a
 * tab change all clear the list selection and call showContacts with the selected tab index minus
 * one and the field text. Showing the window resets the search, renews the list and scrolls to the
 * top. Closing only hides it, so the one instance is reused.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class ContactListFrame extends SIPCommFrame
{

	/**
	 * Singleton instance
	 */
	private static ContactListFrame contactListFrame = null;

	/**
	 * 描画コンポーネント
	 */
    private final ContactListFrameMenu menuBar = new ContactListFrameMenu(this);

    private final JTextField searchField = new JTextField();
    private final JButton searchButton =	new JButton(Resources.getString("service.gui.SEARCH"));
    private final JButton clearButton =	new JButton(Resources.getString("service.gui.SEARCH_CLEAR"));

	/**
	 * コンタクト表示コンポーネント
	 */
    private final ContactList contactList;

	/**
	 * タブ
	 */
    private final JTabbedPane tabPanel = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

	/**
	 * タブのキー
	 */
	private static final String[] tabs;

	static {
		// Tab 0 is "*" and tab i is SEARCH_TABS_KEYS[i-1]. This one-slot shift is why every caller
		// passes getSelectedIndex() - 1, so "*" becomes -1, which the model reads as no tab
		// filter.
		int len = ContactListServiceImpl.SEARCH_TABS_KEYS.length;
		tabs = new String[len + 1];
		tabs[0] = "*";
		System.arraycopy(ContactListServiceImpl.SEARCH_TABS_KEYS, 0, tabs, 1, len);
	}

	/**
	 * コンタクトリストウィンドウスクロールペイン
	 */
	private final JScrollPane contactListPane = new JScrollPane();

    /**
     * Gets the single instance of this class.
     *
     * @return the single instance of this class.
     */
    public static ContactListFrame getInstance(ContactListServiceImpl service)
    {
        // The service argument is used only when the frame is first built; later calls return the
        // existing frame whatever they pass.
        if(contactListFrame == null)
            contactListFrame = new ContactListFrame(service);
        return contactListFrame;
    }

    /**
     * Creates this form
     */
	private ContactListFrame(ContactListServiceImpl service)
    {
        super(false);
		setTitle(Resources.getString("plugin.contacts.TITLE"));
		setJMenuBar(menuBar);
        // The list must exist before initComponents, which installs it as the scroll pane's view.
        // pack comes last so it uses the preferred size set there.
        contactList = new ContactList(service);
        initComponents();
		pack();
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);

		//ウィンドウを表示する際は検索フィールドをクリアする。
		if (isVisible) {
			// After the field is emptied, renewList makes the list match the empty search, and the
			// view position 0,0 brings the top of the list into view.
			searchField.setText(null);
			contactList.renewList();
			contactListPane.getViewport().setViewPosition(new Point(0, 0));
		}

	}

	/**
	 * パネルコンポーネントを組み立てる
	 */
    @SuppressWarnings("serial")
	private void initComponents()
	{
        final JPanel mainPanel = new TransparentPanel(new BorderLayout());
        JPanel searchPanel = new TransparentPanel(new BorderLayout());
        JPanel listPanel = new TransparentPanel(new BorderLayout());

		// 検索フィールド
		searchPanel.add(searchField, BorderLayout.CENTER);
		JPanel searchButtonPanel = new TransparentPanel(new BorderLayout());
		searchButtonPanel.add(searchButton, BorderLayout.WEST);
		searchButtonPanel.add(clearButton, BorderLayout.EAST);
		searchPanel.add(searchButtonPanel, BorderLayout.EAST);
		searchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		searchField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
			}
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting all text on focus lets typing replace the previous search.
				searchField.selectAll();
			}
		});
		// One listener serves Enter in the field and the search button. The selection is cleared
		// first because the filtered rows change underneath it.
		final ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				contactList.clearSelection();
				contactList.showContacts(tabPanel.getSelectedIndex() - 1, searchField.getText());
			}
		};
		searchField.addActionListener(al);
		searchButton.addActionListener(al);
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Empties the field and refilters with the current tab, so every contact of that
				// tab is shown again.
				searchField.setText("");
				contactList.clearSelection();
				contactList.showContacts(tabPanel.getSelectedIndex() - 1, searchField.getText());
			}
		});

		searchButton.setMnemonic('S');
		clearButton.setMnemonic('C');


        final JPanel P1 = new TransparentPanel();
        P1.setLayout(new BoxLayout(P1, BoxLayout.Y_AXIS));
        P1.add(searchPanel);
		P1.add(tabPanel);

		// タブ
		for (final String tab : tabs) {
			// Each tab holds an empty label because the tabs only choose a filter; the list itself
			// stays in the pane below.
			tabPanel.addTab(tab, new JLabel());
		}
		tabPanel.setSelectedIndex(0);
		tabPanel.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				contactList.clearSelection();
				contactList.showContacts(tabPanel.getSelectedIndex() - 1, searchField.getText());
			}
		});

		// contact list
		contactListPane.setBorder(BorderFactory.createMatteBorder(5, 5, 1, 10, Color.white));
		contactListPane.getVerticalScrollBar().setUnitIncrement(30);
		contactListPane.getViewport().setView(contactList);
		listPanel.add(contactListPane, BorderLayout.CENTER);

        mainPanel.add(P1, BorderLayout.NORTH);
		mainPanel.add(listPanel, BorderLayout.CENTER);
		setContentPane(mainPanel);

		// The width depends on the locale: English gives 680, Korean 520 and any other locale 500.
		// The height is always 530.
		int width = 500;
		if (Locale.ENGLISH.equals(ContactListServiceImpl.LOCALE)) {
			width += 180;
		} else if (Locale.KOREAN.equals(ContactListServiceImpl.LOCALE)) {
			width += 20;
		}
		setPreferredSize(new Dimension(width, 530));
	}

	/**
	 * @return the contact list
	 */
	public ContactList getContactList()
	{
		return contactList;
	}

	/**
	 * 現在選択されているタブインデックスを取得する
	 */
	public int getSelectedTabIndex() {
		return tabPanel.getSelectedIndex();
	}

	/**
	 * @return サーチ文字列
	 */
	public String getSearchString()
	{
		// Leading and trailing spaces are dropped; a null text stays null.
		return ( searchField.getText() == null ? null : searchField.getText().trim() );
	}

    /**
     * Hides the window when it is closed.
     * @param isEscaped
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // Hiding keeps the singleton and its state, and the next setVisible(true) clears the
        // search and renews the list.
        setVisible(false);
    }

}
