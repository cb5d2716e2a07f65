/*
 * Gathers the shared look of the VoIP widgets in one place: colour, size and key constants,
 * factories that build styled Swing labels, combo boxes, fields and dial buttons, and static paint
 * helpers for buttons, circles, centred text and divider lines. The colour constants are read from
 * GuiActivator's resources in static initializers, so those resources must be reachable before any
 * member of the class is first touched. The label factories look up a font name from the settings
 * on every call and fall back to DEFAULT_FONT_NAME. drawButton, drawCallButton and
 * drawCircleButton paint a whole component area; drawButton uses drawCenteredString for text
 * labels, and drawCircleButton uses the two centred circle helpers. RoundBorder is a standalone
 * border with a rounded frame.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.plugin.desktoputil.AntialiasingManager;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.plugin.provisioning.LoginPasswordField;
import net.java.dalvinix.communicator.plugin.provisioning.LoginTextField;

/**
 * All members, including the nested RoundBorder, are static, so the class is used only through its
 * static members.
 */
public class UIUtils 
{
    /**
     * Some color definitions.
     */
    public static final Color VIP_VOIP_PLACEHOLDER = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_PLACEHOLDER"));
    /**
     * Each resource colour goes through Color(int), which reads the low 24 bits as RGB and always
     * yields a fully opaque colour, so any alpha in the resource value is dropped.
     */
    public static final Color VIP_VOIP_BACKGROUND_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_BACKGROUND_COLOR"));
    public static final Color VIP_VOIP_LABEL_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_LABEL_COLOR"));
    public static final Color VIP_TABS_BACKGROUND_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_TABS_BACKGROUND_COLOR"));
    public static final Color VIP_VOIP_FOREGROUND_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_FOREGROUND_COLOR"));
    public static final Color VIP_VOIP_FOREGROUND_COLOR_GREY = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_FOREGROUND_COLOR_GREY"));    
    public static final Color TITLE_GRAPHICS_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_TITLE_GRAPHICS_COLOR"));
    public static final Color BUTTON_GRAPHICS_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_BUTTON_GRAPHICS_COLOR"));
    public static final Color DIVIDER_GRAPHICS_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_DIVIDER_GRAPHICS_COLOR"));    
    public static final Color HANGUP_BUTTON_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_HANGUP_BUTTON_COLOR"));    
    public static final Color PICKUP_BUTTON_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_PICKUP_BUTTON_COLOR"));    
    public static final Color ITEM_SELECTED_COLOR = new Color(GuiActivator.getResources().getColor("service.gui.VIP_VOIP_ITEM_SELECTED_COLOR"));
    /**
     * Translucent white that is drawn over an already painted blue area, so the blue shows
     * through; drawCircleButton uses it for the selected state and the blue dial button uses it as
     * its selection colour.
     */
    public static final Color ITEM_SELECTED_ONBLUE_COLOR = new Color(255,255,255, 25); // 10% opacity white
    
    /**
     * Light grey frame colour passed to both dial pad button styles.
     */
    public static final Color FIELD_FRAME_COLOR = new Color(0xd2, 0xd2, 0xd2);
    
    /**
     * Font family used whenever a settings lookup returns null or an empty string, and for the
     * combo box and dial pad fonts directly.
     */
    public static final String DEFAULT_FONT_NAME = "Segoe UI Regular";
    public static final Font FIELD_TEXT_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 20);
    
    /**
     * The left margin from the window border.
     */
    public static final int LEFT_MARGIN = 24;

    public static final boolean SHOW_VOIP_HIDDEN = false;
    
    /**
     * Call dialog size constants.
     */
    public static final int CALL_DIALOG_WIDTH = 415;
    public static final int CALL_DIALOG_HEIGHT = 660;
    
    public static final int CALL_DIALOG_TOOLBAR_BUTTON_SIZE = 52;
    public static final int CALL_DIALOG_TOOLBAR_BUTTON_SEPERATION_X = 23;
    public static final int CALL_DIALOG_TOOLBAR_BUTTON_SEPERATION_Y = 10;
    
    public static final int CALL_DIALOG_HANGUP_BUTTON_HEIGHT = 60;
    public static final int CALL_DIALOG_HANGUP_BUTTON_MARGIN = 30;
    
    public static final int CALL_DIALOG_DIAL_PANEL_HEIGHT = 430;
    public static final int CALL_DIALOG_DIAL_PANEL_MARGIN_TOP = 35;
    public static final int CALL_DIALOG_DIAL_PANEL_MARGIN_BOTTOM = 40;
    
    public static final int CALL_DIALOG_DIAL_PAD_WIDTH = 340;
    public static final int CALL_DIALOG_DIAL_PAD_HEIGHT = 240 ;
    public static final int CALL_DIALOG_DIAL_PAD_GAP = 15;
    
    public static final int SOUND_INDICATOR_WIDTH = 300;
    /**
     * Unique id for Recent Calls list.
     * To handle search of contacts, we need to distinguish between RecentCalls and Contacts.
     */
    public static final String LIST_VIEW_CONTACT_RECENT_CALLS_ID = "contactrecentcalls";
    public static final String LIST_VIEW_RECENT_CALLS_ID = "recentcalls";
    public static final String LIST_VIEW_CONTACTS_ID = "contacts";
    public static final String LIST_VIEW_TRANSFER_ID = "transfer";
    
    /** 
     * Contacts extension type info and id.
     */
    public static final String CONTACTS_EXTENSION_TYPE_ID = "extensionType";
    public static final String CONTACTS_FAVOURITE_ID = "Favourite";
    public static final String CONTACTS_SPEED_DIALS_ID = "Speed Dials";
    
    public static final String MISSEDCALL_ID = "missedcall";
    public static final String UNKNOWN_ID = "Unknown";
    
    public static final String RECENT_CALLS_TITLE = "Recent Calls";
    public static final String CONTACTS_TITLE = "Contacts";
    public static final String LOGIN_TITLE = "Login";
    
    public static final String CONTACT_NAME_KEY = "vip.voip.contact.name";
    public static final String PHONE_BOOK_ENTRY_UPDATE_ID = "phoneBookEntryUpdateId";
    public static final String PHONE_BOOK_ID = "phoneBookId";
    public static final String ACCOUNT_ID = "accountId";
    public static final String PHONE_BOOK_NAME = "phoneBookName";
    public static final String PHONE_BOOK_ENTRY_ID = "phoneBookEntryId";
    public static final String PHONE_BOOK_DELETED_ID = "vip.voip.phone.book.deleted.id";
    
    public static final String PHONE_DEVICE_LIST_PROP = "net.java.dalvinix.communicator.PHONE_DEVICE_LIST";
    public static final String PHONE_DEVICE_SELECT_PROP = "net.java.dalvinix.communicator.PHONE_DEVICE_SELECT";

    public static final String DISPLAY_ON_DASHBOARD_ID = "displayOnDashboard";
    public static final String NUMBER1_ID = "number1";
    public static final String NUMBER2_ID = "number2";
    public static final String NUMBER3_ID = "number3";
    
    /**
     * The key under which this account display name is stored on subscriptions.
     */
    public final static String DISPLAY_NAME_KEY = "DISPLAY_NAME";
    
    /**
     * Constant for status stored in sip subscribe.
     */
    public static final String OTHER_STATUS = "OTHER_STATUS";
    
    /**
     * The key under which this account current status is stored on subscriptions.
     */
    public static final String ACCOUNT_STORED_STATUS_KEY = "currentStatus";
    
    /**
     * The key under which voice mail count is stored on subscriptions.
     */
    public static final String VOICEMAIL_COUNT_KEY = "voicemailCount";

    public static final String ACTIVE_ACCOUNT_KEY = "vip.voip.system.active.account.id";

    
    /**
     * Returns only the digits of the user part of a SIP login, for example "ab12-3@host" becomes
     * "ab12-3", then "ab12", then "12". An input with no digits returns an empty string, and a
     * null input throws a NullPointerException at the first split.
     */
    public static String extractExtensionNumber(String sipLogin)
    {
        /*
         * Keep the part before the domain and before any '-', then its digits.
         */
        String ret = "";
        
        // Only the piece before the first '@' is kept; with no '@' the whole string stays.
        String arr[] = sipLogin.split("@");
        ret = arr[0];

        // The cut at the first '-' happens before non-digits are removed, so digits after a '-'
        // are always lost.
        arr = ret.split("-");
        ret = arr[0];
        
        // remove all non digits
        ret = ret.replaceAll("\\D+","");
        
        return ret;
    }
    
    /**
     * Title labels use TITLE_GRAPHICS_COLOR at 27 points, with the family taken from the title
     * font setting.
     */
    public static JLabel createTitle(String text, Border border)
    {
        JLabel label = new JLabel(text);
        label.setBorder(border);
        label.setForeground(TITLE_GRAPHICS_COLOR);
        // The setting is read on every call, not cached, so a changed setting affects only labels
        // made afterwards; an unknown family name is still accepted by the Font constructor, which
        // falls back to a default logical font.
        String fontName = GuiActivator.getResources().getSettingsString("service.gui.VOIP_TITLE_FONT");
        if(fontName == null || fontName.isEmpty())
            fontName = DEFAULT_FONT_NAME;
        Font font = new Font(fontName, Font.PLAIN, 27);
        label.setFont(font);
        
        return label;
    }
    public static JLabel createTitle(String text)
    {
        // Default title spacing is 28 pixels above and LEFT_MARGIN on the left, which aligns
        // titles with the other left-margined widgets.
        return createTitle(text, BorderFactory.createEmptyBorder(28, LEFT_MARGIN, 0, 0));
    }
    
    /**
     * Subtitles use BUTTON_GRAPHICS_COLOR at 16 points and the subtitle font setting.
     */
    public static JLabel createSubTitle(String text, Border border)
    {
        JLabel label = new JLabel(text);
        label.setBorder(border);
        label.setForeground(BUTTON_GRAPHICS_COLOR);
        
        String fontName = GuiActivator.getResources().getSettingsString("service.gui.VOIP_SUBTITLE_FONT");
        if(fontName == null || fontName.isEmpty())
            fontName = DEFAULT_FONT_NAME;
        Font font = new Font(fontName, Font.PLAIN, 16);
        label.setFont(font);

        return label;
    }
    /**
     * Same subtitle font lookup as above, with the colour and point size supplied by the caller.
     */
    public static JLabel createSubTitle(String text, Border border, Color color, int size) 
    {
        JLabel label = new JLabel(text);
        label.setBorder(border);
        label.setForeground(color);
        
        String fontName = GuiActivator.getResources().getSettingsString("service.gui.VOIP_SUBTITLE_FONT");
        if(fontName == null || fontName.isEmpty())
            fontName = DEFAULT_FONT_NAME;
        Font font = new Font(fontName, Font.PLAIN, size);
        label.setFont(font);

        return label;
    }
    public static JLabel createSubTitle(String text)
    {
        return createSubTitle(text, BorderFactory.createEmptyBorder(20, LEFT_MARGIN, 0, 0));
    }
    
    /**
     * Base label factory that the shorter createLabel overloads all delegate to; it reads the
     * label font setting rather than the title or subtitle one.
     */
    public static JLabel createLabel(String text, Border border, Color color, int size) {
        
        JLabel label = new JLabel(text);
        label.setBorder(border);
        label.setForeground(color);
        String fontName = GuiActivator.getResources().getSettingsString("service.gui.VOIP_LABEL_FONT");
        if(fontName == null || fontName.isEmpty())
            fontName = DEFAULT_FONT_NAME;
        Font font = new Font(fontName, Font.PLAIN, size);
        label.setFont(font);

        return label;
    }
    
    public static JLabel createLabel(String text, Border border)
    {
        // Defaults to TITLE_GRAPHICS_COLOR at 18 points.
        return createLabel(text, border, TITLE_GRAPHICS_COLOR, 18);
    }
    public static JLabel createLabel(String text, Border border, int size)
    {
        return createLabel(text, border, TITLE_GRAPHICS_COLOR, size);
    }
    public static JLabel createLabel(String text)
    {
        // Chains through the two-argument overload, so this gives an 18 point label in
        // TITLE_GRAPHICS_COLOR with 5 pixels above and LEFT_MARGIN on the left.
        return createLabel(text, BorderFactory.createEmptyBorder(5, LEFT_MARGIN, 0, 0));
    }
    
    public static ComboBox createComboBox(Border border)
    {
        // The font of the style is replaced with a 20 point DEFAULT_FONT_NAME font before the
        // combo box is built, so the font settings are not consulted here.
        ComboBox.Style style = ComboBox.DEFAULT_STYLE();
        style.font = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 20);
        
        ComboBox combobox = new ComboBox(style);
        combobox.setBorder(border);
        
        return combobox;
    }
    
    public static ComboBox createComboBox()
    {
        return createComboBox(BorderFactory.createEmptyBorder(4, LEFT_MARGIN, 0, 0));
    }
    
    public static ComboBox createBlueComboBox()
    {
        // Starts from a new Style rather than DEFAULT_STYLE, so any Style field not set below
        // keeps whatever Style itself defaults to.
        ComboBox.Style style = new ComboBox.Style();
        style.dropDownArrowImage = ImageLoader.DOWN_ARROW_ICON;
        style.backgroundColor = VIP_VOIP_BACKGROUND_COLOR;
        style.frameColor = VIP_VOIP_BACKGROUND_COLOR;
        style.textColor = VIP_VOIP_FOREGROUND_COLOR;
        style.font = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 16);
        
        style.listSelectedColor = ITEM_SELECTED_COLOR;
        style.listBackgroundColor = VIP_VOIP_FOREGROUND_COLOR;
        style.listTextColor = TITLE_GRAPHICS_COLOR;

        style.width = 300;
        style.height = 30;
        
        ComboBox combobox = new ComboBox(style);
        // Minimum and preferred sizes are both pinned to 300 by 30; the maximum size is left as
        // the combo box computes it.
        combobox.setMinimumSize(new Dimension(style.width, style.height));
        combobox.setPreferredSize(new Dimension(style.width, style.height));
        
        return combobox;

    }
    
    public static TextField createTextField(String title, Border border)
    {
        TextField textField = new TextField(title);
        textField.setBorder(border);
        // The three text-field factories share one pattern: apply the caller's border, then
        // VIP_VOIP_FOREGROUND_COLOR as background.
        textField.setBackground(VIP_VOIP_FOREGROUND_COLOR);
        return textField;
    }
    
    public static LoginTextField createLoginTextField(String title, Border border)
    {
        LoginTextField textField = new LoginTextField(title);
        textField.setBorder(border);
        textField.setBackground(VIP_VOIP_FOREGROUND_COLOR);
        return textField;
    }
    
    public static LoginPasswordField createLoginPasswordField(String title, Border border)
    {
        LoginPasswordField textField = new LoginPasswordField(title);
        textField.setBorder(border);
        textField.setBackground(VIP_VOIP_FOREGROUND_COLOR);
        return textField;
    }
    
    public static CheckBoxField createCheckBoxField(String title, Border border)
    {
        CheckBoxField checkBoxField = new CheckBoxField(title);
        checkBoxField.setBorder(border);
        return checkBoxField;
    }
    
    public static TextArea createTextArea(String title, Border border)
    {
        TextArea textArea = new TextArea(title);
        textArea.setBorder(border);
 
        return textArea;
    }
    
    public static TextArea createTextArea(String title)
    {
        return createTextArea(title, BorderFactory.createEmptyBorder(5, LEFT_MARGIN, 0, 0));
    }
    
    public static DividerPanel createDividerPanel()
    {
        return new DividerPanel(DIVIDER_GRAPHICS_COLOR);
    }
    
    public static DividerPanel createDividerPanelOnBlue()
    {
        return new DividerPanel(DIVIDER_GRAPHICS_COLOR, VIP_VOIP_BACKGROUND_COLOR);
    }
    
    /**
     * Creates a dial pad button.
     * Based on the default button style.
     * @return the dial pad button.
     */
    public static DialButton createDialPadButton(String text)
    {
        // Compared with the blue variant, this call passes the first and third colours in swapped
        // order and uses the opaque ITEM_SELECTED_COLOR for selection; it then overrides the size
        // to 104 by 48 and the font to 24 points.
        DialButton.Style style = DialButton.styleFactory(VIP_VOIP_FOREGROUND_COLOR, FIELD_FRAME_COLOR, VIP_VOIP_BACKGROUND_COLOR, ITEM_SELECTED_COLOR);
        style.width = 104;
        style.height = 48;
        style.fontSize = 24;
        
        return new DialButton(text, style);
    }
    
    public static DialButton createDialPadButtonBlue(String text)
    {
        // Keeps the width, height and font size that styleFactory sets, since nothing is
        // overridden here.
        DialButton.Style style = DialButton.styleFactory(VIP_VOIP_BACKGROUND_COLOR, FIELD_FRAME_COLOR, VIP_VOIP_FOREGROUND_COLOR, ITEM_SELECTED_ONBLUE_COLOR);
        
        return new DialButton(text, style);
    }
    
    public static TimerLabel createTimerLabel()
    {
        return new TimerLabel();
    }
    
    /**
     * Builds an empty transparent spacer of exactly the given size: the empty border splits each
     * dimension in half, for example 10 by 6 gives left and right insets of 5 and top and bottom
     * insets of 3. An odd dimension loses a pixel in the border, for example 11 gives 5 plus 5,
     * but the pinned sizes still hold it at 11.
     */
    public static JComponent createSeperator(Dimension size)
    {
        JComponent separtaor = new TransparentPanel(new BorderLayout());
        separtaor.setBorder(BorderFactory.createEmptyBorder(size.height / 2, size.width / 2, size.height / 2, size.width / 2));
        // Setting minimum, maximum and preferred to the same size stops size-respecting layouts
        // from stretching or shrinking the spacer.
        separtaor.setMaximumSize(size);
        separtaor.setMinimumSize(size);
        separtaor.setPreferredSize(size);
        
        return separtaor;
    }
    
    /**
     * Strips a domain and then any '_' suffix, for example "1234_ext@host" gives "1234_ext" and
     * then "1234"; unlike extractExtensionNumber it keeps non-digit characters. A null address
     * makes contains throw inside the try, so null comes back.
     */
    public static String extractNumber(String address)
    {
        String number = address;
        try
        {
            // extract number if it has domain
            if(address.contains("@"))
            {
                // An address made only of '@' splits into an empty array, so arr[0] throws; the
                // catch then returns the address unchanged.
                String arr[] = address.split("@", 0);
                number = arr[0];
            }
            // remove extended info
            if(number.contains("_"))
            {
                // A leading '_' leaves an empty first piece, so "_abc" yields an empty string.
                String arr[] = number.split("_", 0);

                number = arr[0];
            }
        }catch(Exception exception){
            
        }
        return number;
        
    }
    
    /**
     * Scale an image with high quality
     * 
     * @param srcImg The image to scale
     * @param w Desired width
     * @param h Desired height
     * @return the scaled image
     */
    public static Image scaleImage(Image srcImg, int w, int h)
    {
        // The ARGB buffer keeps transparency from the source, and bilinear interpolation smooths
        // the resize; a width or height of zero or less makes the BufferedImage constructor throw.
        // With a null observer, a source image still loading is drawn only as far as its pixels
        // are already available.
        BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = resizedImg.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(srcImg, 0, 0, w, h, null);
        g2.dispose();
        
        return resizedImg;
    }
    
    /**
     * Scale an image with high quality.
     * 
     * @param srcImg the image to scale
     * @param s the scale factor
     * @return the scaled image, or null if scaling failed
     */
    public static Image scaleImage(Image srcImg, float s)
    {
        Image resizedImg = null;
        try 
        {
            // getWidth and getHeight return -1 while the size is still unknown, which gives a
            // negative size; the call below then throws, and the catch leaves the result null.
            // Casting truncates, so a 200 by 100 image at 0.5 gives 100 by 50, and at 0.333 gives
            // 66 by 33.
            int w = (int) (s * srcImg.getWidth(null));
            int h = (int) (s * srcImg.getHeight(null));
            
            resizedImg = UIUtils.scaleImage(srcImg, w, h);
        }
        catch (Exception e)
        {
        }
        
        return resizedImg;
    }
    
    /**
     * Utility method to draw a button
     * @param g for drawing
     * @param comp The component used as ImageObserver
     * @param buttonIcon icon content, if null, use label.
     * @param label content is drawn if buttonIcon is null
     * @param isPressed draw the button highlighted
     */
    public static void drawButton(Graphics g, Component comp, int width, int height, ImageIcon buttonIcon, JLabel label, Color backgroundColor, Color buttonColor,  Color selectedColor, int c, boolean isPressed, boolean isEnabled)
    {
        // Paints in three layers: the backgroundColor rectangle covers the corners outside the
        // rounded shape, then the buttonColor rounded rectangle, then, if pressed, selectedColor
        // over it, so a translucent selectedColor tints the button and an opaque one hides it.
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        // Overwrite area behind button with given color
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);

        RenderingHints qualityHints = new RenderingHints(
              RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        Graphics2D g2 = (Graphics2D) g;
        // setRenderingHints replaces every hint on the caller's graphics with these two, and they
        // stay in effect for whatever the caller paints next with the same object.
        g2.setRenderingHints(qualityHints);
        // Set button color
        g2.setColor(buttonColor);
        // Width and height are reduced by one so the right and bottom edges of the shape land
        // inside the w by h area; c is used for both the arc width and the arc height.
        g2.fillRoundRect(x, y, w-1, h-1, c, c);
        // Set BG color - of highlighted button
        if(isPressed)
        {
            g2.setColor(selectedColor);
            g2.fillRoundRect(x, y, w-1, h-1, c, c);
        }

        // Image Icon. If null, use label
        try
        {
            if(buttonIcon != null)
            {
                // The icon takes priority over the label; centring uses integer halves, for
                // example a 24 pixel icon in a 52 pixel button is drawn at offset 14.
                buttonIcon.paintIcon(comp, g, (w - buttonIcon.getIconWidth()) / 2, (h - buttonIcon.getIconHeight()) / 2);           
            }
            else if(label != null)
            {
                g.setColor(label.getForeground());
                // The label is never added to a container; only its text, font and foreground
                // colour are used to paint the text.
                UIUtils.drawCenteredString(g, label.getText(), new Rectangle(0, 0, w, h), label.getFont());
            }
        }catch(Exception exception){
            
        }

    }
    
    /**
     * Utility method to draw a call button.
     * @param g for drawing
     * @param comp The component used as ImageObserver
     * @param buttonIcon icon content
     * @param isPressed draw the button highlighted
     */
    public static void drawCallButton(Graphics g, Component comp, int width, int height, ImageIcon buttonIcon, Color backgroundColor, Color buttonColor, Color selectedColor, boolean isPressed, boolean isEnabled)
    {
        // An arc of 65 is larger than a 60 pixel CALL_DIALOG_HANGUP_BUTTON_HEIGHT; Java2D limits
        // the arc to the shape size, so such a button gets fully rounded ends. No label is passed,
        // so without an icon the button shows only its colours.
        int c = 65;
        drawButton(g, comp, width, height, buttonIcon, null, backgroundColor, buttonColor, selectedColor, c, isPressed, isEnabled);
    }
    
    /**
     * Utility method to draw a circle button.
     * @param iconImage icon content. 
     * @param isSelected draw the button highlighted
     */
    public static void drawCircleButton(Graphics g, int width, int height, Image iconImage, Component comp, boolean isSelected) {
        // Antialiasing is turned on first so both the selected fill and the circle outline get
        // smooth edges.
        AntialiasingManager.activateAntialiasing(g);
        Graphics2D g2 = (Graphics2D) g;
        
        int w = width;
        int h = height;
        int cx = w / 2;
        int cy = h / 2;
        
        // Paint BG
        g.setColor(VIP_VOIP_BACKGROUND_COLOR);
        g.fillRect(0, 0, w, h);
        // Highlighted Button background color.
        if(isSelected)
        {
            g2.setColor(ITEM_SELECTED_ONBLUE_COLOR);
            // The circle diameter comes from the height only, 95 percent of it, for example a
            // height of 52 gives 49; a component narrower than it is tall cuts off the circle's
            // sides.
            fillCenteredCircle(g2, cx, cy, (int)(h * 0.95));
        }
        
        // Stroke
        g2.setColor(VIP_VOIP_FOREGROUND_COLOR);
        // A one pixel stroke is set explicitly because the graphics may still carry a wider stroke
        // from earlier painting.
        g2.setStroke(new BasicStroke(1f));
        drawCenteredCircle(g2, cx, cy, (int)(h * 0.95));

        try
        {
            // Draw Color Icon center aligned.
            if(iconImage != null)
            {
                // The icon is drawn last, centred over both the fill and the outline, with comp as
                // observer so the component is notified if image data arrives later.
                g2.drawImage(iconImage, (w - iconImage.getWidth(null)) / 2, (h - iconImage.getHeight(null)) / 2, comp);
            }
        }catch(Exception exception){
            
        }
        
    }

    /**
     * Centres text in both directions: the baseline is the top gap plus the ascent, for example a
     * 48 pixel high rectangle, a 32 pixel font height and an ascent of 25 give y = 8 + 25 = 33.
     * Metrics come from the font argument, so setting the font after measuring does not change the
     * result.
     */
    public static void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) 
    {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = rect.x + (rect.width - metrics.stringWidth(text)) / 2;
        int y = rect.y + ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent() ;
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Left-aligns at rect.x and centres only vertically, using the same baseline formula as
     * drawCenteredString.
     */
    public static void drawCenteredVerticallyString(Graphics g, String text, Rectangle rect, Font font) 
    {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = rect.x ;
        int y = rect.y + ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent() ;
        g.setFont(font);
        // Graphics.drawString throws on a null string, so null is painted as an empty string
        // instead.
        if(text != null)
            g.drawString(text, x, y);
        else
            g.drawString("", x, y);
    }
    /**
     * Draws a one pixel high line in DIVIDER_GRAPHICS_COLOR, inset by LEFT_MARGIN at both ends,
     * for example x 0 and w 415 give a line from 24 that is 367 pixels long. The colour stays set
     * on g afterwards.
     */
    public static void drawDividerLine(Graphics g, int x, int y, int w) 
    {
        g.setColor(UIUtils.DIVIDER_GRAPHICS_COLOR);
        final int m1 = LEFT_MARGIN;
        g.fillRect(x + m1, y, w - 2 * m1, 1);
    }
    /**
     * x and y are the centre and r is used as the full diameter: the box starts r/2 up and left,
     * so an odd r such as 49 reaches 24 pixels before the centre and 25 after it.
     */
    public static void fillCenteredCircle(Graphics2D g2, int x, int y, int r) {
        x = x - (r / 2);
        y = y - (r / 2);
        g2.fillOval(x,y,r,r);
    }
    /**
     * Same centring as fillCenteredCircle, but the outline is drawn as a shape, so it uses the
     * current stroke of g2.
     */
    public static void drawCenteredCircle(Graphics2D g2, int x, int y, int r) {
        x = x - (r / 2);
        y = y - (r / 2);
        g2.draw(new Ellipse2D.Double(x,y,r,r));
    }

    /**
     * The round border
     */
    public static class RoundBorder extends AbstractBorder
    {
        /**
         * The frame colour and arc used only by paintBorder, and the single inset value used only
         * by the two-argument getBorderInsets.
         */
        private final Color frameColor;
        private final int insetsValue;
        private final int arc;
        
        /**
         * The round border constructor
         * @param frameColor Frame color
         * @param insetsValue The value to decrease/increase the frame insets value
         * @param arc the round rect arc width/height
         */
        public RoundBorder(Color frameColor, int insetsValue, int arc)
        {
            this.frameColor = frameColor;
            this.insetsValue = insetsValue;
            this.arc = arc;
        }
        
        public RoundBorder(Color frameColor)
        {
            // Defaults to an inset value of 3 on every side and an arc of 8 pixels.
            this(frameColor, 3, 8);
        }

        /**
         * Antialiasing is switched on for the shared graphics before drawing; the frame spans
         * width - 1 and height - 1, so its right and bottom edges fall inside the given area.
         */
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D)g).setColor(this.frameColor);
            ((Graphics2D)g).drawRoundRect(x, y, width - 1, height - 1, arc, arc);
        }
        
        @Override
        public Insets getBorderInsets(Component c)
        {
            // This overload returns a fixed 3, 6, 3, 3 (top, left, bottom, right) no matter what
            // was passed to the constructor, so it can differ from the two-argument form below.
            return new Insets(3, 6, 3, 3);
        }
        
        @Override
        public Insets getBorderInsets(Component c, Insets insets)
        {
            // Overwrites all four sides of the caller's Insets object in place and returns that
            // same object, for example 3 on every side with the one-argument constructor.
            insets.right = insets.bottom = insets.left = insets.top = insetsValue;
            return insets;
        }
    }
}
