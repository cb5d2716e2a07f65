/*
 * Shows a modal chat dialog for picking a photo from preset categories or search results, adding a
 * short message, and sending it as a postcard over the chat's current transport. The constructor
 * builds every panel and then asks PostcardsAPI for configuration. When the presets arrive, the
 * dialog shows them. A preset link or a typed search fetches a page of thumbnails. Clicking a
 * thumbnail loads the full image, and SEND packs the choice into JSON and sends it. PostcardsAPI
 * results come back through the observer callbacks, which hand their Swing work to the event
 * dispatch thread. The views all take turns in the center region of centralPanel: the placeholder,
 * presets, results, postcard or error.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.DefaultTextArea;
import net.java.dalvinix.communicator.impl.gui.jalletec.DocumentFilterSize;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.SIPCommHTMLEditorKit;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import org.json.JSONObject;

import jalletec.FlickrSearchResults;
import jalletec.FlickrSearchResults.Photo;
import jalletec.PostCardPreset;
import jalletec.PostcardsAPI;

/**
 * Acts as the click handler for its buttons, the hyperlink handler for both HTML panes, and the
 * observer that PostcardsAPI reports back to.
 */
public class FlickrSelectionDialog 
    extends SIPCommDialog
    implements ActionListener, PostcardsAPI.Observer, HyperlinkListener
{
    /**
     * Supplies every localized string and image key used below.
     */
    private static final ResourceManagementService res_
        = GuiActivator.getResources();

    /**
     * Loaded once and shared by all instances. Its label is put in the center region while a
     * request is pending and stays there until a result replaces it.
     */
    private static ImageIcon rotellonaimg = 
    					new ImageIcon(GuiActivator.getResources().getImageInBytes("jalletec.chat.pcard.rotellona"));
    
    /**
     * A Swing component can have only one parent, so adding this shared label to one dialog takes
     * it away from any other dialog that holds it.
     */
    private static JLabel rotellona = new JLabel(rotellonaimg);
    
    
	protected Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Action command strings. Buttons, the search field and the page arrows are tagged with these,
	 * and actionPerformed compares against them with equals.
	 */
	public static String POSTCARD = "postcard";
    static String CHOOSEPOSTCARD = "choosePostcard";
    static String SEARCH = "search";    
    static String BACK = "back";
    static String SEND = "send";
    
    
    static String PRESET = "preset";
    static String PRESETS = "presets";
    
    static String PREV = "prevPage";
    static String NEXT = "nextPage";
    static String PREVPRESET = "prevPreset";
    static String NEXTPRESET = "nextPreset";   
    
    /**
     * Set from the configuration callback and sent as "cs" in the postcard JSON. It is sent as an
     * empty string while still null.
     */
    private String photoSource = null;    
    
    String currentCategoryID = null;
        
    /**
     * Width and height, in pixels, given to each preset icon in the generated HTML.
     */
    static int PRESET_ICON_SIZE = 80;
    /**
     * Number of thumbnail cells per results row. It is also the colspan of the heading row, so the
     * heading spans the full grid.
     */
    static int MAX_PC_PER_ROW = 6;
    /**
     * Preset cells per row. With MAX_PRESETS at 9, a full preset page is a 3 by 3 grid.
     */
    static int MAX_PRESET_PER_ROW = 3;
    /**
     * Presets shown on one page. It sets both the start offset and the cap in changePresetsPage.
     */
    static int MAX_PRESETS = 9;
    
    JPanel mainPanel = new JPanel(new BorderLayout());
   
    JPanel northPanel = new JPanel();
    
    JButton presetsButton;    
    /**
     * Wired to fire the SEARCH command, so pressing Enter in it works the same as the search
     * button.
     */
    PostcardDefaultEdit searchText = new PostcardDefaultEdit();
    JButton searchButton;
    
        
    TransparentPanel centralPanel = new TransparentPanel(new BorderLayout());
    
	   
    /**
     * Results view, stacked vertically: the thumbnail pane with its page arrows, then glue, then
     * the page-count strip.
     */
    TransparentPanel postcardsPanel = new TransparentPanel();         
    

    
    TransparentPanel presetsPanel = new TransparentPanel(new BorderLayout());     

    
    /**
     * Message body of the postcard. Its text is read as "msg" when sending.
     */
    private final DefaultTextArea editorPane = new DefaultTextArea();
            
    private JPanel buttonsPanel = new JPanel();
    
    JButton backButton;
    JButton backButtonIcon;
    
    JButton sendButton;
    
    private TransparentPanel prevButtonPanel;
    private TransparentPanel nextButtonPanel;
    
    private TransparentPanel prevButtonPresetsPanel;
    private TransparentPanel nextButtonPresetsPanel;
    
    /**
     * Each arrow takes two images. The second is passed as the constructor's disabled image, so
     * arrows at the first or last page look different.
     */
    JalletecButton buttonPreviousPage = new JalletecHandButton(res_.getImage("jalletec.chat.pcard.prevrecord").getImage(),
    														res_.getImage("jalletec.chat.pcard.prevrecordend").getImage());
    JalletecButton buttonNextPage = new JalletecHandButton(res_.getImage("jalletec.chat.pcard.nextrecord").getImage(),
			res_.getImage("jalletec.chat.pcard.nextrecordend").getImage());
    
    JalletecButton buttonPreviousPreset = new JalletecHandButton(res_.getImage("jalletec.chat.pcard.prevrecord").getImage(),
			res_.getImage("jalletec.chat.pcard.prevrecordend").getImage());
    JalletecButton buttonNextPreset = new JalletecHandButton(res_.getImage("jalletec.chat.pcard.nextrecord").getImage(),
			res_.getImage("jalletec.chat.pcard.nextrecordend").getImage());
    
            
    /**
     * Used only when sending, to reach the current chat transport.
     */
    private ChatSession chat;
    
    /**
     * Created in init with this dialog as observer. Every request made through it reports back via
     * onGetConfigFinished, onFlickrSearchFinished, onGetImageFinished or onError.
     */
    private PostcardsAPI postcardAPI = null;
    
    
    /**
     * Both panes are MyTextPane instances, so their tooltips come from currentTooltip, which
     * hyperlinkUpdate keeps in sync with the hovered link.
     */
    JTextPane presetsPane = new MyTextPane();
    
    
    JTextPane postcardsPane = new MyTextPane();

   
    
    /**
     * True only while a single postcard is on screen. onGetImageFinished checks it to drop images
     * that arrive after the user has moved on.
     */
    private boolean showSendPostcard = false;

    /**
     * Creates a new instance of <tt>FlickrSelectionDialog</tt>.
     */
    public FlickrSelectionDialog(ChatSession chat)
    {
        super(false);

        setTitle(res_.getI18NString("jalletec.postcards.selectionwindowtitle"));

        // Modal, so while it is shown, input to the dialog's owner windows is blocked.
        setModal(true);
        setResizable(false);
        
        this.chat = chat;        

        // Field initializers, including those declared further down, run before this body, so init
        // can use all of them.
        init();
    }    
            
    /**
     * Holds the stamp image above the message area. It is kept hidden until an image arrives and
     * onGetImageFinished has sized it.
     */
    TransparentPanel editorPanel = new TransparentPanel(new BorderLayout(0, 0));
    
    /**
     * Image on the west and editor on the east. Its empty border is recomputed for each image so
     * the pair sits centered in the fixed content area.
     */
    TransparentPanel centralPCPanel = null;
    
    /**
     * Turns a text pane into a read-only HTML view. Swing editor panes deliver hyperlink events
     * only when not editable, so setEditable(false) is what lets link clicks reach
     * hyperlinkUpdate.
     */
    void initHtmlPanel(JTextPane tp) {
    	tp.setContentType("text/html");
        tp.addHyperlinkListener(this);
        tp.setEditable(false);
        HTMLDocument doc = (HTMLDocument)tp.getDocument();
        Constants.loadSimpleStyle(doc.getStyleSheet(), Constants.FONT.deriveFont(14f));
        tp.setDocument(doc);    	
    }
    
            
    /**
     * Builds the whole component tree, then requests configuration. That request is made last, so
     * every component its callback touches already exists.
     */
    void init()
    {    	    	    	    
    	postcardAPI = new PostcardsAPI(this);
    	    	    	   
        initHtmlPanel(presetsPane);      
        initHtmlPanel(postcardsPane);
        		        		
        // The pane has no fixed tooltip text, so it must be registered by hand for ToolTipManager
        // to call the overridden getToolTipText.
        ToolTipManager.sharedInstance().registerComponent(postcardsPane);
             
        editorPane.setFont(Constants.FONT.deriveFont(14f));

        editorPane.setLineWrap(true);
        editorPane.setWrapStyleWord(true);
        
        editorPane.setDefaultTxt(res_.getI18NString("jalletec.postcards.writemessage"));
        
        editorPane.setMaximumSize(new Dimension(200, 400));
        editorPane.setMinimumSize(new Dimension(200, 200));
        editorPane.setPreferredSize(new Dimension(200, 400));
        
        AbstractDocument pDoc = (AbstractDocument) editorPane.getDocument();
        // Installs the size filter on the message document, so the limit given to
        // DocumentFilterSize applies to both typing and pasting.
        pDoc.setDocumentFilter(new DocumentFilterSize(250));
        
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
        buttonsPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        buttonsPanel.setBackground(new Color(0xEFEFEF));
              
        // Both back buttons carry the BACK command, so either one returns to the results grid.
        backButton = createButton(res_.getI18NString("service.gui.photograbber.RESTART"), 
        		null,
        		"service.gui.buttons.BGN90PX", BACK);
        
        // The icon-only back button in the top bar is hidden until a postcard is opened. Every
        // action hides it again.
        backButtonIcon = createButton("", null, "jalletec.chat.pcard.btnIndietro", BACK);
        backButtonIcon.setVisible(false);
        backButtonIcon.setCursor(new Cursor(Cursor.HAND_CURSOR));
        buttonsPanel.add(Box.createHorizontalStrut(50));
        buttonsPanel.add(backButton);
        buttonsPanel.add(Box.createHorizontalGlue());
        
        sendButton = createButton(res_.getI18NString("service.gui.photograbber.SEND"), 
        		null,
        		        		"service.gui.buttons.BGN90PX", SEND);
        buttonsPanel.add(sendButton);
        buttonsPanel.add(Box.createHorizontalStrut(50));
        searchText.setDefaultTxt(res_.getI18NString("jalletec.postcards.search"));
               
        searchButton = createButton(res_.getI18NString("service.gui.SEARCH"), 
        		null,
        		"service.gui.buttons.BGN90PX", SEARCH);
        
        // Listener plus command let the field's Enter key go through the same SEARCH branch as the
        // button.
        searchText.addActionListener(this);
        searchText.setActionCommand(SEARCH);
        
        northPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        northPanel.setBackground(new Color(0xEFEFEF));
        
        
        // No text, just a background image. The doClick in onGetConfigFinished also goes through
        // it to show the first preset page.
        presetsButton = createButton("",null, "jalletec.chat.postcards.presets", PRESETS);
        presetsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

        //First panel
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.LINE_AXIS));
        northPanel.add(presetsButton);
        northPanel.add(Box.createHorizontalStrut(10));
        northPanel.add(backButtonIcon);
        northPanel.add(Box.createHorizontalGlue());
                        
        searchText.setMaximumSize(new Dimension(300, 30));
        searchText.setMinimumSize(new Dimension(300, 30));
        searchText.setPreferredSize(new Dimension(300, 30));
        
        northPanel.add(searchText);
        northPanel.add(Box.createHorizontalStrut(10));
        northPanel.add(searchButton);              
               
        mainPanel.add(northPanel, BorderLayout.NORTH);
                
        postcardPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        photoPanel.add(imageLabel, BorderLayout.CENTER);
                
        photoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        
        // The postcard view starts hidden. viewPostCardDetails shows it, and onGetImageFinished
        // puts it in the center region.
        postcardPanel.setVisible(false);
        
        JLabel stampLabel = new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.CHAT_PCARD_STAMP)));
        stampLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        
        editorPanel.add(stampLabel, BorderLayout.NORTH);
        editorPanel.add(editorPane, BorderLayout.CENTER);
        
        editorPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        editorPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
                
        centralPCPanel = new TransparentPanel(new BorderLayout());
                
        centralPCPanel.add(photoPanel, BorderLayout.WEST);
        centralPCPanel.add(editorPanel, BorderLayout.EAST);
        
        // Layout of the postcard view: photo and editor along the top, then a 25 pixel gap, then
        // the back and send buttons.
        postcardPanel.add(centralPCPanel, BorderLayout.NORTH);
        
        postcardPanel.add(buttonsPanel, BorderLayout.SOUTH);
               
        // The placeholder fills the center until the configuration callback replaces it with the
        // presets.
        centralPanel.add(rotellona, BorderLayout.CENTER);

        mainPanel.add(centralPanel, BorderLayout.CENTER);
                                        
        mainPanel.setBackground(Color.white);
                
        // Arrows for search-result pages. onFlickrSearchFinished sets their visibility and enabled
        // state.
        prevButtonPanel = getNextPrevButtonPanel(PREV, buttonPreviousPage);
        nextButtonPanel = getNextPrevButtonPanel(NEXT, buttonNextPage);
                              
        postcardsPanel.setLayout(new BoxLayout(postcardsPanel, BoxLayout.Y_AXIS));        
        postcardsPanel.setBackground(Color.WHITE);
        postcardsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
                                            
        // Puts the results pane in the middle, flanked by the previous and next arrows.
        TransparentPanel tagPanel = new TransparentPanel(new BorderLayout(0, 0));
       
        tagPanel.add(postcardsPane, BorderLayout.CENTER);

        tagPanel.add(prevButtonPanel, BorderLayout.WEST);
        tagPanel.add(nextButtonPanel, BorderLayout.EAST);
        
        tagPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        
        TransparentPanel p = new TransparentPanel(new BorderLayout());
        p.add(tagPanel, BorderLayout.NORTH);
        
        postcardsPanel.add(p);
        
        // Glue pushes the page strip to the bottom of the results view.
        postcardsPanel.add(Box.createVerticalGlue());
        
        postcardsPanel.add(getPagesLabel(pageLabel));
                
        // The preset view has the same arrow layout. Its strip is built without a label, so no
        // page count is shown for presets.
        prevButtonPresetsPanel = getNextPrevButtonPanel(PREVPRESET, buttonPreviousPreset);
        nextButtonPresetsPanel = getNextPrevButtonPanel(NEXTPRESET, buttonNextPreset);
                
        presetsPanel.add(prevButtonPresetsPanel, BorderLayout.WEST);
        presetsPanel.add(nextButtonPresetsPanel, BorderLayout.EAST);
        
        presetsPanel.add(presetsPane, BorderLayout.CENTER);
        
        presetsPanel.add(getPagesLabel(null), BorderLayout.SOUTH);
        
        getContentPane().add(mainPanel);
                
        Toolkit.getDefaultToolkit().getScreenSize();
        
        // The 800 by 600 content size is fixed. The layout sums in onGetImageFinished assume these
        // exact numbers.
        getContentPane().setPreferredSize(new Dimension(800, 600));
        getContentPane().setMaximumSize(new Dimension(800, 600));
        
                
        // Configuration is asked for in the platform language code, for example "en".
        postcardAPI.getConfig(Locale.getDefault().getLanguage());
    }
    
    /**
     * Wraps an arrow button between two vertical glues so it stays vertically centered beside the
     * HTML pane. It also tags the button with the given command and routes its clicks here.
     */
    private TransparentPanel getNextPrevButtonPanel(String direction, JalletecButton b)
    {
    	TransparentPanel p = new TransparentPanel();                
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
        b.setActionCommand(direction);
        b.addActionListener(this);        
        p.add(Box.createVerticalGlue());
        p.add(b);
        p.add(Box.createVerticalGlue());
        
        return p;
    }
    
    /**
     * Every caller passes a background key. The button object exists only when one is given, and
     * all later calls rely on it. No caller here passes an icon key.
     */
    private JButton createButton(String txt, String iconid, String background, String command){
    	
    	BackgroundButton b = null;
    	
    	if (background != null)
    		b = new BackgroundButton(res_.getImage(background).getImage());
    	
    	if (iconid != null)
    		b.setIcon(res_.getImage(iconid));
    	
    	b.setFont( Constants.FONT.deriveFont(14f));
    	b.setText(txt);
    	b.setActionCommand(command);
        b.addActionListener(this);

        return b;
    }
       
    /**
     * Builds the thumbnail grid as one HTML table. It starts with a heading row and opens a new
     * row after every MAX_PC_PER_ROW cells, so 8 photos give a row of 6 and a row of 2. The link
     * index i also advances for empty cells, so "photo:i" always matches the photo's position in
     * the list.
     */
    private void fillFlickrPreview(String tag, List<Photo> postcards){
    	String EMPTY_PREVIEW_TABLE_DATA = "<td align=\"center\"><div class=\"emptyborder\"></div></td>";
    	
    	// Format slots: 1 is the list index used in the link, 2 is the thumbnail URL, and 3 is the
    	// escaped title, which serves as alt text and tooltip.
    	String PREVIEW_TABLE_DATA = "<td align=\"center\"><div class=\"previewborder\"><a href=\"photo:%1$d\"><img width=75 height=75 valign=\"center\" border=\"0\" src=\"%2$s\" alt=\"%3$s\"></a></div></td>";
    	
    	// titolo di testa
    	String html = "<html><body><table align=\"center\" cellspacing=\"7\"><tr>" +
        		   "<td class=\"searchResult\" colspan=\"" + MAX_PC_PER_ROW + "\">" + tag + "</td></tr>" +
        		   "<tr>";  
    	
    	// x starts at -1 so the first increment puts the first photo in column 0 without opening a
    	// new row.
    	int x = -1;
    	int y = 1;
    	int i = 0;
    	
    	for (Photo p : postcards){
    		
    		x++;
            
            if (x >= MAX_PC_PER_ROW)
            {                                
                y++;
                x = 0;                
                html += "</tr><tr>";
            }
            
            // Photos with no full-size URL get an empty bordered cell and no link, so they cannot
            // be opened.
            if (p.getPhotoUrl() != null) {
            	
            	html += String.format(PREVIEW_TABLE_DATA, i, p.getThumbnailUrl(), JalletecUtils.stringToHTMLString(p.getTitle()));
            	
            }                
            else
            	html += EMPTY_PREVIEW_TABLE_DATA;
            
            i++;
    	}
    	    	
    	html += "</tr></table></body></html>";

    	postcardsPane.setText(html);
    }
    
    /**
     * Returns a plain left-aligned 16pt label with top and bottom padding.
     */
    private Component getTagLabel(String tag)
    {
    	JLabel tagLab = new JLabel(tag);
        
        // come titolo va benissimo un'etichetta
        
        tagLab.setHorizontalAlignment(SwingConstants.LEFT);
        tagLab.setFont(Constants.FONT.deriveFont(16f));
        tagLab.setBorder(BorderFactory.createEmptyBorder(20, 0, 10, 0));
                
        return tagLab;
    }
    
    /**
     * Shared page-count label, rewritten with the current and total pages after each search.
     */
    JLabel pageLabel = new JLabel();
    /**
     * Returns a 50 pixel gray strip capped at the dialog width so BoxLayout does not stretch it
     * taller. The parameter shadows the field. Given null, the strip is empty.
     */
    private Component getPagesLabel(JLabel pageLabel){
                       
         JPanel tagPanel = new JPanel(new BorderLayout(0, 0));
         
         tagPanel.setPreferredSize(new Dimension(10, 50));
         tagPanel.setMaximumSize(new Dimension(800, 50));
         
         tagPanel.setBackground(new Color(0xEFEFEF));
                          
         if (pageLabel != null){
         
	         pageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	         pageLabel.setVerticalAlignment(SwingConstants.CENTER);    
	                 
	         pageLabel.setFont(Constants.FONT.deriveFont(14f));
	         pageLabel.setOpaque(false);
	         
	         pageLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	         
	         tagPanel.add(pageLabel, BorderLayout.NORTH);
	         
         }
         
         return tagPanel;
    }
    
    
    
    /**
     * These are declared below init but are field initializers, so they are built before the
     * constructor body runs and before init uses them.
     */
    TransparentPanel postcardPanel = new TransparentPanel(new BorderLayout(0, 25));
    Component tagLabel =  getTagLabel("");
    JLabel imageLabel = new JLabel();
    TransparentPanel photoPanel = new TransparentPanel(new BorderLayout());
    
    /**
     * Copied from the photo being viewed. They are used both for the credit line under the image
     * and for the "o" and "cc" JSON keys when sending.
     */
    private String currentAuthor = null;
    private boolean currentCC = false;
    
    /**
     * Switches to the single-postcard view. The image label is replaced with a fresh one, so
     * onGetImageFinished's identity check drops images requested for an earlier postcard. The
     * photo URL is stored as the send button's name and read back in SEND.
     */
    private void viewPostCardDetails(Photo card){    	    	
    	
    	showSendPostcard = true;
    	
    	postcardsPanel.setVisible(false);
    	
    	// memorizza l'URL della cartolina all'interno del pulsante di invio    	
    	sendButton.setName(card.getPhotoUrl().toString());
    	
    	// Removes the credit line left over from the previous postcard. A new one is added when
    	// this image arrives.
    	if (ccLabel != null)
    		photoPanel.remove(ccLabel);
    	
    	tagLabel.setName(card.getTitle());
    	photoPanel.remove(imageLabel);
    	imageLabel = new JLabel();
    	imageLabel.setVerticalAlignment(SwingConstants.CENTER);
    	photoPanel.add(imageLabel, BorderLayout.CENTER);
    	imageLabel.setIcon(null);
    	imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    		    	
        // Asynchronous. The loaded image comes back through onGetImageFinished together with this
        // label.
        postcardAPI.loadImage(imageLabel, card.getPhotoUrl(), true);   
                
        postcardPanel.setVisible(true);
        // The editor stays hidden until the image size is known, because its width is derived from
        // the image width.
        editorPanel.setVisible(false);
        
        // The placeholder takes the center region while the full image loads. The results panel
        // was hidden above, so it does not show through.
        centralPanel.add(rotellona, BorderLayout.CENTER);
                
        currentAuthor = card.getOwner();
        currentCC = card.getCC();
        
        backButtonIcon.setVisible(true);
                
        pack();
        repaint();
        
    }
    
    private String currentPreset = null;
    
    /**
     * Every command first leaves the postcard view by hiding the back icon and clearing
     * showSendPostcard. Any image still loading for that view is then ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
    	String action = e.getActionCommand();
    	    	 
    	backButtonIcon.setVisible(false);
    	showSendPostcard = false;
    	
    	if (action.equals(PRESETS)){
    		 
    		 // Presets are null until configuration arrives, so the presets button does nothing
    		 // before then.
    		 if (lpresets == null)
    			 return;
    		    		 
    		 centralPanel.removeAll();
    		 
    		 // Increment 0 resets to page 1. The HTML is rebuilt only when the page actually
    		 // changes.
    		 changePresetsPage(0, lpresets);
    		 
    		 centralPanel.add(presetsPanel, BorderLayout.CENTER);
    		 
    		 pack();
    		 repaint();
    		 return;
    	}
    	            
    	if (action.equals(SEARCH))
    	{  
    		startSearch(null);
    		return;    		
    	}
    	    	
    	if (action.equals(NEXT))
    	{     		
    		changeSearchPage(true);
    		return;
    	}
    	 
    	if (action.equals(PREV))
    	{     		
    		changeSearchPage(false);    		
    		return;
    	}
    	
    	if (action.equals(NEXTPRESET)){
        		         
           changePresetsPage(1, lpresets);
           return;       
        }
    	 
    	if (action.equals(PREVPRESET))
    	{     		 
    		changePresetsPage(-1, lpresets);
    		return;
    	}
           	    	
    	// Returns from the postcard view to the last results grid, which is still filled from the
    	// previous search.
    	if (action.equals(BACK))
    	{    		
    		centralPanel.removeAll();    		
    		centralPanel.add(postcardsPanel, BorderLayout.CENTER);
    		postcardsPanel.setVisible(true);
    		return;
    	}
    	
    	if (action.equals(SEND)) {
    		
    		try {
    					
				// The photo URL was stored in the send button's name by viewPostCardDetails, and
				// the event source here is that button.
				JButton src = (JButton) e.getSource();
				String photoUrl = src.getName();
				
				JSONObject json = new JSONObject();
				json.put("ct", "pcard");
				json.put("c", photoUrl);
				json.put("cs", photoSource == null ? "" : photoSource);
				json.put("o", currentAuthor);
				json.put("cc", currentCC);
				json.put("msg", editorPane.getText());
				  				    				    				
				// Sent as a single message: the JSON wrapped in a fixed tag, under a fixed content
				// type string.
				chat.getCurrentChatTransport().sendInstantMessage(
		        		"<indoona>" + json.toString() + "</indoona>", 
		        		"indoona/messagingplus");
				
				// The dialog is disposed only after a successful send. If any step throws, the
				// error is logged and the dialog stays open with the message intact.
				dispose();
				
			} catch (Exception ex) {
				logger.error(ex);
			}

    	}
    	
    }
    
    /**
     * After a search starts, exactly one of these is non-null: a preset search keeps the URL, and
     * a typed search keeps the text. changeSearchPage reruns whichever is set.
     */
    private String searchedText = null;
    private String searchedURL = null;
    
    /**
     * A non-null url comes from a preset link. A malformed url returns at once with no visible
     * change. With no url, the typed text is used, and text under 3 characters is ignored.
     */
    private void startSearch(String url){
    	if (url != null){
    		
    		URL searchurl;
			try {
				searchurl = new URL(url);
			} catch (MalformedURLException ex) {
				return;
			}
    		    		
    		searchedText = null;
    		// Clears the search box so the box does not suggest that typed text produced the
    		// preset results.
    		searchText.setText("");
    		searchedURL = url;
    		
    		postcardsPanel.setVisible(false);
    		centralPanel.removeAll();
    		
    		postcardAPI.getFlickrSearch(searchurl, 0);    			
    	}
    	else{
    		searchedText = searchText.getText();
    		if (searchedText.length() < 3)
    			return;
    		
    		searchedURL = null;
    		// Clearing the preset makes the results heading show the typed text instead of an old
    		// preset title.
    		currentPreset = null;
    		
    		postcardsPanel.setVisible(false);
    		centralPanel.removeAll();
    		
    		postcardAPI.getFlickrSearch(searchedText);
    	}
    	// Every search that is actually started shows the placeholder until its results or an
    	// error arrive.
    	centralPanel.add(rotellona, BorderLayout.CENTER);
    	pack();
    	repaint();
    	return;
    }
    
    /**
     * Page numbers from the last search result, counted from 1. currentPage == 1 is treated as the
     * first page.
     */
    private int currentPage = 0;
    private int numPages = 0;
    
    /**
     * Asks for the neighboring page of the same query. Going forward on the last page or back on
     * page 1 returns without a request. For example, on page 2 of 5, forward requests page 3.
     */
    private void changeSearchPage(boolean forward){    	
    	
    	int newpageindex = 1;
    	
    	if (forward){    		
    		if (currentPage == numPages)
            	return;            
             else
            	newpageindex = currentPage + 1;            
    		
    	}
    	else{    		
    		if (currentPage == 1)
            	return;            
             else
            	newpageindex = currentPage - 1;   
    	}
    	
    	postcardsPanel.setVisible(false);				
		centralPanel.removeAll();		
		
		// Reuses the stored preset URL if there is one. Otherwise it repeats the typed search with
		// the new page index.
		if (searchedURL != null){
			try {
				postcardAPI.getFlickrSearch(new URL(searchedURL), newpageindex);
			} catch (MalformedURLException ex) {
				java.util.logging.Logger.getLogger(FlickrSelectionDialog.class.getName()).log(Level.SEVERE, null, ex);
			}
		}			
		else
			postcardAPI.getFlickrSearch(searchedText, newpageindex);
		
		centralPanel.add(rotellona, BorderLayout.CENTER);
    	pack();
    	repaint();    	
    	return;
    }

    /**
     * Overrides the dialog's close hook with an empty body, so calls to it here take no action.
     */
    protected void close(boolean escaped){
    	
    }
    
    /**
     * Reused for every error. Its contents are cleared and rebuilt each time.
     */
    TransparentPanel errorPanel = new TransparentPanel();
    
    /**
     * Logs the code and message, then on the event dispatch thread replaces the center with an
     * image and a localized message. An "imgnull" code, in any letter case, chooses the
     * no-postcard text instead of the no-service text.
     */
    public void onError(final String errorCode, final String errorMessage) {
    	
    	logger.warn("Errore caricamento cartolina: " + errorCode + ", " + errorMessage);
    	
    	SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	
            	centralPanel.removeAll();
        	
            	String msg = res_.getI18NString("jalletec.postcards.noservice");
            	
            	if (errorCode.equalsIgnoreCase("imgnull"))
            		msg = res_.getI18NString("jalletec.postcards.nocartolina");
            		            	
            	BackgroundPanel noImg = new BackgroundPanel(res_.getImage("jalletec.chat.pcard.nocartolina").getImage(),
            														new BorderLayout());
            	
            	
            	JLabel lbl = new JLabel(msg);
            	lbl.setFont(Constants.FONT.deriveFont(16f));
            	lbl.setHorizontalAlignment(SwingConstants.CENTER);
            	lbl.setVerticalAlignment(SwingConstants.CENTER);
            	
            	noImg.add(lbl, BorderLayout.CENTER);
            	
            	// aggiungi il pannello dell'errore
            	errorPanel.removeAll();
            	
            	errorPanel.add(noImg);
            	
            	errorPanel.setBorder(BorderFactory.createEmptyBorder(100, 100, 100, 100));
            	
            	centralPanel.add(errorPanel, BorderLayout.CENTER);
            	
            	pack();
            	repaint();
            	
            }
    	});
    }
    
    JLabel ccLabel = null;
    
    /**
     * Lays out a loaded full-size image. It is ignored unless the postcard view is still open and
     * the label is the current imageLabel. A null image leaves the placeholder in place. The image
     * is cast to BufferedImage, so the loader must deliver one.
     */
    public void onGetImageFinished(final Image img, final Component c) {
    	    	  	    	    	
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {            		            	         
            	if (c instanceof JLabel){            					
  				
            		if (showSendPostcard == false || c != imageLabel)
            			return;
            		            		
            	   JLabel lbl = (JLabel)c;
            	   
	               if (img != null){	            	   
		            	   	      
	                   centralPanel.remove(rotellona);	                  
	                   centralPanel.add(postcardPanel, BorderLayout.CENTER);                  
	                   
	                   // The image is fit within 580 by 450, keeping its ratio. For 1000x800:
	                   // width 580, height 800*580/1000 = 464, capped to 450, and width then
	                   // becomes 580*450/464 = 562. A 400x300 image keeps its size and is not
	                   // scaled.
	                   int newwidth = 580;
	                   int newheight = 450;
	                   
	                   BufferedImage bi = (BufferedImage)img;
	                   int width = bi.getWidth();
	                   newwidth = Math.min(width, newwidth);
	                   int height = bi.getHeight();
	                   if (newwidth != width)
	                	   height = (height * newwidth) / width;
	                   	                   
	                   newheight = Math.min(height, newheight);
	                   newwidth = (newwidth * newheight) / height;  	                   
	                   
	                   Image i = bi;
	                   
	                   if (newwidth != width)
	                	   i = ImageUtils.scaleImage(img, newwidth, newheight);
	                   
	                   lbl.setIcon(new ImageIcon(i));
	                   lbl.setHorizontalAlignment(SwingConstants.RIGHT);	                   
	                   
	                   ImageIcon ico = null;	                   
	                   if (currentCC) ico = res_.getImage("jalletec.chat.postcards.creative");	   	                   
	                   
	                   ccLabel = new JLabel(currentAuthor, ico, SwingConstants.RIGHT);	                   
	                   ccLabel.setForeground(Color.GRAY);
	                   
	                   photoPanel.add(ccLabel, BorderLayout.SOUTH);
	                   
	                   photoPanel.setPreferredSize(new Dimension(newwidth, 100));
	                   	  	
	                   // The editor gets whatever width is left, minus 25, capped at 240. For a
	                   // 562 wide image that is 213. For 400 it is 240.
	                   int editorwidth = 800 - newwidth - 25;
	                   editorwidth = Math.min(editorwidth, 240);
	                   
	                   // The editor is at least 400 tall, even beside a short image.
	                   if (newheight < 400)
	                	   newheight = 400;
	                   
	                   // The leftover space becomes an even border. For 562x450 with a 213 wide
	                   // editor: width 800-562-213-5 = 20 and height 600-550-10 = 40, giving 10
	                   // pixels at each side and 20 at top and bottom.
	                   int bwidth = 800 - newwidth - editorwidth - 5;
	                   int bheight = 600 - (newheight + 100) - 10;	                                    	
	                   	                   
	                   centralPCPanel.setBorder(BorderFactory.createEmptyBorder(bheight/2, bwidth/2, bheight/2, bwidth/2));
	                   
	                   editorPanel.setPreferredSize(new Dimension(editorwidth, newheight));
	                   editorPanel.setVisible(true);	                                    
                                                              
	                   
               }
            
               
            }
               
               pack();
               repaint();  
            }

    	});
    }
    /**
     * Kept so a later "photo:N" link click can find photo N in the list that was rendered.
     */
    FlickrSearchResults flickSearchResults;
    /**
     * Records paging state, then on the event dispatch thread redraws the results. The arrows are
     * hidden when there is a single page and disabled at the first and last pages. An empty list
     * shows a no-category message. Otherwise the heading shows the total and either the preset
     * title or the typed text.
     */
    public void onFlickrSearchFinished(final FlickrSearchResults fsr) {
    	    	
    	flickSearchResults = fsr;
    	
    	SwingUtilities.invokeLater(new Runnable() {
               public void run()
               {                   	
            	   
            	   currentPage = fsr.getPageIndex();
                   numPages = fsr.getNumPages();

                   	
                   if (numPages == 1)
                	   prevButtonPanel.setVisible(false);
                   else
                	   prevButtonPanel.setVisible(true);
                	   	
                   if (numPages == 1)
                	   nextButtonPanel.setVisible(false);
                   else
                	   nextButtonPanel.setVisible(true);
                   
                   // setta il pulsante precedente
                   
                   if (currentPage == 1)
                   {
                       buttonPreviousPage.setEnabled(false);                      
                   }
                   else
                   {
                       buttonPreviousPage.setEnabled(true);                   
                   }
                   
                   // setta il pulsante successivo  
                   
                   if (currentPage == numPages)
                   {
                       buttonNextPage.setEnabled(false);                    
                   }
                   else
                   {
                       buttonNextPage.setEnabled(true);                               
                   }
                                                  
                   centralPanel.removeAll();                                                             
                 
                   List<Photo> photoList = fsr.getPhotoList();
                   if (photoList.isEmpty()){
                	   
                	   JLabel lbl = new JLabel(res_.getI18NString("jalletec.postcards.nocategory"));
                	   lbl.setHorizontalAlignment(SwingConstants.CENTER);
                	   lbl.setFont(Constants.FONT.deriveFont(14f));
                	   centralPanel.add(lbl, BorderLayout.CENTER);
                   }
                   else
                   {
                	   centralPanel.add(postcardsPanel, BorderLayout.CENTER);
                	   postcardsPanel.setVisible(true);
                	   	                	   
                	   // riempi la preview                   	                                  	   
                	   
                	   String txt = (currentPreset != null) ? currentPreset : searchedText;
                	   
                	   String stag = res_.getI18NString("jalletec.postcards.results", new String[]{String.valueOf(fsr.getTotal()), txt});
                	   
                	   fillFlickrPreview(stag, photoList);                	   
                	   
                	   // Shows the page count, for example current page 2 and total 5, through the
                	   // localized pages string.
                	   pageLabel.setText(res_.getI18NString("jalletec.postcards.pages", new String[]{String.valueOf(currentPage), String.valueOf(numPages)}));
                   }
                   
                   pack();
                   repaint();
               }

           });
       
    }
    
    /**
     * Starts at 0, so the first call with increment 0 always differs from it and renders page 1.
     */
    private int currentPresetPage = 0;
    
    private int numPresetPages = 0;
    
    //presets -> 0 default, 1 next, -1 previous
    private void changePresetsPage(int pageincrement, Object[] presets){
    
    	// Page count is the division rounded up, and at least one. Example: 10 presets give 2 pages.
    	numPresetPages = Math.max(1, (presets.length + FlickrSelectionDialog.MAX_PRESETS - 1) / FlickrSelectionDialog.MAX_PRESETS);
          
        // With a single page there is nothing to browse, so both preset arrows are hidden.
        if (numPresetPages == 1)
     	   prevButtonPresetsPanel.setVisible(false);
        else
     	   prevButtonPresetsPanel.setVisible(true);
     	   	
        if (numPresetPages == 1)
     	   nextButtonPresetsPanel.setVisible(false);
        else
     	   nextButtonPresetsPanel.setVisible(true);
         
        // Saved so a request that lands on the same page skips rebuilding the HTML.
        int prevpage = currentPresetPage;
        
        if (pageincrement == 0)
        	currentPresetPage = 1;
        else if (pageincrement == 1){        	        	
        	if (currentPresetPage == numPresetPages)
                return;            
          else
         	 currentPresetPage += 1;   
        }
        else{        
         if (currentPresetPage == 1)
             return;            
          else
         	 currentPresetPage -= 1;   
        }
        
        // setta il pulsante precedente
        
        if (currentPresetPage == 1)        
            buttonPreviousPreset.setEnabled(false);                 
        else        
            buttonPreviousPreset.setEnabled(true);          
        
        // setta il pulsante successivo  
        
        if (currentPresetPage == numPresetPages)
            buttonNextPreset.setEnabled(false);                 
        else
        	buttonNextPreset.setEnabled(true);          
                         
        // Reached when increment 0 is used while already on page 1. The pane keeps its current
        // content.
        if (currentPresetPage == prevpage)
     	   return;
        
        int x = -1;
		int y = 0;
		int count = 0;
		
		String html = "<html><body><table align='center' cellspacing=40><tr>";
		
        // Starts at MAX_PRESETS times the page index minus one. Page 2 starts at index 9, and with
        // 10 presets it shows one cell.
        for (int psindex = MAX_PRESETS * (currentPresetPage - 1); psindex < presets.length; psindex++){
        	
        	PostCardPreset ps = (PostCardPreset)presets[psindex];
        	
        	// Stops after MAX_PRESETS cells even if more presets follow.
        	if (count > MAX_PRESETS - 1)
        		break;
        	
        	count++;
        	
        	x++;
        	if (x >= MAX_PRESET_PER_ROW) {
                
        		y++;
                x = 0;
                html += "</tr><tr>";
            }

        	// The link target is the preset's search URL, and the escaped title goes in alt.
        	// hyperlinkUpdate reads that alt back as both the tooltip and the preset name shown in
        	// the results heading.
        	html += "<td align='center'>" +
	           	    "<div><a href='" + ps.getSearchURL() + "' alt='" + JalletecUtils.stringToHTMLString(ps.getTitle()) + "'>" +
	           	    "<img width='" + FlickrSelectionDialog.PRESET_ICON_SIZE + 
	           	    "' height='" + FlickrSelectionDialog.PRESET_ICON_SIZE + 
	           	    "' border='0' src='" + ps.getIconURL() + "' alt='" + JalletecUtils.stringToHTMLString(ps.getTitle()) + "'></a></div>" +
	           	    "<div class='presetTitle'>" + JalletecUtils.stringToHTMLString(ps.getTitle()) + "</div>" +
	           	    "</td>"; 
        }
               
        html += "</tr></table></body></html>";	
        
        presetsPane.setText(html);
                        
		pack();
		repaint();
    }
    
    /**
     * Array of the configured presets. It is null until onGetConfigFinished runs, which the
     * PRESETS branch checks.
     */
    Object[] lpresets = null;
    
    /**
     * Stores the photo source at once, then on the event dispatch thread saves the presets,
     * enables the search and preset controls, and clicks the presets button. That click goes
     * through actionPerformed to show preset page 1.
     */
    public void onGetConfigFinished(final List<PostCardPreset> presets, final String photoSource) {
	    ActionListener al = this;
                
        this.photoSource = photoSource;
             
        SwingUtilities.invokeLater(new Runnable() {
            
        	
            public void run()
            {
            	lpresets = presets.toArray();
            	
                presetsButton.setEnabled(true);
                searchButton.setEnabled(true);       
                searchText.setEnabled(true);
                presetsButton.doClick();            	
                
            }    
        });   
    }
    
    /**
     * Alt text of the link under the mouse. It is shared by both HTML panes and is null when no
     * link is hovered.
     */
    String currentTooltip = null;
    
    //HTML to tooltip
    private class MyTextPane extends JTextPane {
    
	    //Override to return a SIPCommHTMLEditorKit.
	    protected EditorKit createDefaultEditorKit() {
	        return new SIPCommHTMLEditorKit(this);
	    }
	    
	    //Override to provide custom tooltips.
	    public String getToolTipText(MouseEvent event) {
	    	// Returning null means no tooltip is shown.
	    	if (currentTooltip != null)
	    		return currentTooltip;
	    	return null;
	    }
	    
    }
    
    /**
     * Respond to clicks on HTML links.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
    	
        // Entering a link sets the tooltip from the element's alt attribute. Both HTML builders
        // put the escaped title there.
        if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {

        	Element src = e.getSourceElement();
        	currentTooltip = (String)src.getAttributes().getAttribute(HTML.Attribute.ALT);
    		
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            
        	currentTooltip = null;
        	        	
        } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        	        	
        	// The tooltip is cleared on click because the pane's content is about to change.
        	currentTooltip = null;            
            String href = e.getDescription();
            
            if (href != null){   
            	if (href.startsWith("photo:")) {  
            		// "photo:5" gives 5, the list position written by fillFlickrPreview, which is
            		// looked up in the most recent search result.
            		int idx = Integer.valueOf(href.substring(href.indexOf(":") + 1));
            		viewPostCardDetails(flickSearchResults.getPhotoList().get(idx));
            	}
            	else{
            		
            		// Any other link is a preset. Its alt title is kept for the results heading
            		// before the search starts.
            		Element src = e.getSourceElement();
                	currentPreset = (String)src.getAttributes().getAttribute(HTML.Attribute.ALT);
            		
            		startSearch(href);	            		
            	}
            }
        }
    }
    
    /**
     * A page-arrow button that shows a hand cursor over it. It passes the enabled and disabled
     * images straight to JalletecButton.
     */
    private class JalletecHandButton extends JalletecButton 
    {
    	
    	
    	public JalletecHandButton(Image ico, Image disabled) {
			super(ico, disabled);			
			setCursor(new Cursor(Cursor.HAND_CURSOR));
		}
	}
    
}
