package net.java.dalvinix.communicator.impl.systray;

import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.*;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

/**
 * Shows popup messages as balloons of the program's icon in the desktop's
 * system tray (a click on the icon brings the main window back) where Java
 * has a tray, and otherwise in a small window of their own in the corner of
 * the screen, which closes after the timeout or when clicked.
 */
public class SystrayServiceImpl
    implements SystrayService
{
    private static final Logger logger = Logger.getLogger(SystrayServiceImpl.class);

    /** How many seconds a popup is shown when its caller gives no time. */
    private static final int DEFAULT_TIMEOUT = 5;

    /** The name of the window a popup is shown in where there is no tray. */
    public static final String POPUP_WINDOW_NAME = "systray.popup";

    private final BundleContext context;

    /** The program's icon in the tray, null where Java has no tray. */
    private TrayIcon trayIcon;

    /**
     * @param context the bundle context the UI and resources are looked up in
     */
    public SystrayServiceImpl(BundleContext context)
    {
        this.context = context;
        if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported())
            SwingUtilities.invokeLater(this::addTrayIcon);
        else
            logger.info("No system tray: popups are shown in windows of their own");
    }

    private void addTrayIcon()
    {
        ResourceManagementService resources =
            ServiceUtils.getService(context, ResourceManagementService.class);
        Image image = resources.getImage("service.gui.SIP_COMMUNICATOR_LOGO").resolve().getImage();
        TrayIcon icon = new TrayIcon(image, resources.getSettingsString("service.gui.APPLICATION_NAME"));
        icon.setImageAutoSize(true);
        icon.addActionListener(e ->
        {
            UIService uiService = ServiceUtils.getService(context, UIService.class);
            if (uiService != null)
                uiService.setVisible(true);
        });
        try
        {
            SystemTray.getSystemTray().add(icon);
            trayIcon = icon;
        }
        catch (AWTException e)
        {
            logger.warn("The tray icon could not be added", e);
        }
    }

    @Override
    public void showPopupMessage(PopupMessage popupMessage)
    {
        showPopupMessage(popupMessage, DEFAULT_TIMEOUT);
    }

    @Override
    public void showPopupMessage(PopupMessage popupMessage, int timeout)
    {
        logger.info("Popup message: " + popupMessage.getMessageTitle());
        SwingUtilities.invokeLater(() ->
        {
            if (trayIcon != null)
                trayIcon.displayMessage(popupMessage.getMessageTitle(),
                                        popupMessage.getMessage(),
                                        TrayIcon.MessageType.INFO);
            else
                showPopupWindow(popupMessage, timeout);
        });
    }

    /**
     * Shows a popup in a window of its own at the bottom right of the screen.
     */
    private void showPopupWindow(PopupMessage popupMessage, int timeout)
    {
        JWindow window = new JWindow();
        window.setName(POPUP_WINDOW_NAME);
        window.setAlwaysOnTop(true);
        window.setFocusableWindowState(false);

        JPanel panel = new JPanel(new BorderLayout(8, 4));
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY),
            BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        if (popupMessage.getIcon() != null)
            panel.add(new JLabel(new ImageIcon(popupMessage.getIcon())), BorderLayout.WEST);
        JLabel title = new JLabel(popupMessage.getMessageTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        panel.add(title, BorderLayout.NORTH);
        JTextArea text = new JTextArea(popupMessage.getMessage());
        text.setEditable(false);
        text.setOpaque(false);
        panel.add(text, BorderLayout.CENTER);
        window.add(panel);
        window.pack();

        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getMaximumWindowBounds();
        window.setLocation(screen.x + screen.width - window.getWidth() - 10,
                           screen.y + screen.height - window.getHeight() - 10);
        MouseAdapter closeOnClick = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                window.dispose();
            }
        };
        panel.addMouseListener(closeOnClick);
        text.addMouseListener(closeOnClick);
        Timer timer = new Timer(timeout * 1000, e -> window.dispose());
        timer.setRepeats(false);
        timer.start();
        window.setVisible(true);
    }
}
