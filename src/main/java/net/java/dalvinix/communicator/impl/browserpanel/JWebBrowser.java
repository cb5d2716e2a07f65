/*
 * Opens a top-level SWT window holding an embedded browser, taking its size, position, maximised
 * state and resizability from user config keys that start with the given config location. The
 * constructor builds and opens the shell synchronously on the SWT display thread. navigate,
 * setHTMLContent, refresh and setFocus queue their work asynchronously on that same thread, and
 * they return early when mBrowser is null, which is the case if browser creation failed. The
 * window position is saved to config on every move and read back at construction. Requests to open
 * a new window are handed to the system browser launcher instead of being shown here.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

public class JWebBrowser
{
  private static final Logger sLog = Logger.getLogger(JWebBrowser.class);
  private static final int DEFAULT_WIDTH = 575;
  private static final int DEFAULT_HEIGHT = 385;
  /**
   * Border allowances are added to the content size to get the outer shell size. They are zero on
   * Mac and scaled pixels elsewhere. Config can override them through BORDER_WIDTH and
   * BORDER_HEIGHT.
   */
  private static final int DEFAULT_BORDER_WIDTH = OSUtils.IS_MAC ? 0 : ScaleUtils.scaleInt(6);
  private static final int DEFAULT_BORDER_HEIGHT = OSUtils.IS_MAC ? 0 : ScaleUtils.scaleInt(30);

  /**
   * Both flags are set by updateShellWindowAttributes before the shell exists. setHTMLContent
   * reads them later to choose between the live browser size and the configured size.
   */
  private boolean mIsMaximised;
  private boolean mIsResizable;
  private static final GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
  private static final ConfigurationService mConfig = BrowserPanelActivator.getConfigService();
  
  private final String mConfigLocation;
  private Browser mBrowser;
  private Shell mShell;

  private static Image[] icons = null;
  /**
   * The logo images are loaded once for the class on the shared display, and every instance's
   * shell uses them. Each stream is closed after decoding, and any failure to close is ignored.
   */
  static
  {
    ResourceManagementService resources = BrowserPanelActivator.getResources();
    String[] logoIds = {
        "service.gui.SIP_COMMUNICATOR_LOGO",
        "service.gui.SIP_COMMUNICATOR_LOGO_20x20",
        "service.gui.SIP_COMMUNICATOR_LOGO_32x32",
        "service.gui.SIP_COMMUNICATOR_LOGO_45x45",
        "service.gui.SIP_COMMUNICATOR_LOGO_64x64",
        "service.gui.SIP_COMMUNICATOR_LOGO_128x128" };

    icons = new Image[logoIds.length];
    for (int i = 0; i < logoIds.length; i++)
    {
      InputStream in = resources.getImageInputStream(logoIds[i]);
      icons[i] = new Image(BrowserPanelActivator.getDisplay(), in);
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        // ignore
      }
    }
  }
  
  public JWebBrowser(String title, String configLocation)
  {
    mConfigLocation = configLocation;
    
    final Display display = BrowserPanelActivator.getDisplay();

    // syncExec blocks the caller until the shell is built and opened. When the constructor
    // returns, mShell is set, but mBrowser may still be null.
    display.syncExec(new Runnable()
    {
      @Override
      public void run()
      {
        // This call must run first, because the two flags it sets decide the style bits and sizing
        // below.
        updateShellWindowAttributes();

        int windowOptions = SWT.TITLE | SWT.CLOSE
            | (mIsResizable ? SWT.RESIZE : 0);

        if (mIsMaximised)
        {
          windowOptions |= SWT.MIN | SWT.MAX;
        }

        mShell = new Shell(display, windowOptions);

        try 
        {
          // A failure to set the icons is only logged, and the window is still created without
          // them.
          mShell.setImages(icons);
        }
        catch(SWTException | IllegalArgumentException e)
        {
          sLog.error("Error loading icon", e);
        }

        try 
        {
          // Style bits for the embedded browser
          mBrowser = new Browser(mShell, 268437520);
          mBrowser.setFocus();
        }
        catch (SWTError e)
        {
          sLog.error("Error creating the browser", e);
          // The shell is disposed and the rest of the setup is skipped. mBrowser stays null, so
          // every later queued call becomes a no-op.
          mShell.dispose();
          return;
        }

        if (OSUtils.IS_MAC)
        {
          try
          {
            // On Mac, reflection reads the shell's public view field, fetches its window, and
            // calls setCollectionBehavior(0) and setShowsResizeIndicator(false) on it. Any
            // reflective failure is logged and the window is used as is.
            Field viewField = mShell.getClass().getField("view");
            Object view = viewField.get(mShell);

            Method windowMethod = view.getClass().getMethod("window");
            Object window = windowMethod.invoke(view);
            Method collection = window.getClass()
                .getMethod("setCollectionBehavior", long.class);
            Method resize = window.getClass()
                .getMethod("setShowsResizeIndicator", boolean.class);

            // window.setCollectionBehavior(0) - default behaviour
            collection.invoke(window, 0);

            // window.setShowsResizeIndicator(false);
            resize.invoke(window, false);
          }
          catch (Exception e)
          {
            sLog.error("Error setting display", e);
          }
        }
        mBrowser.addListener(SWT.MenuDetect, new Listener()
        {
          public void handleEvent(Event event)
          {
            sLog.debug("Diabling right click");
            // Clearing doit cancels the menu-detect event, so no context menu appears on
            // right-click.
            event.doit=false;
          }
        });

        mShell.setText(title);

        Dimension size = getSize();
        Dimension border = getBorder();

        // An explicit size is skipped when maximised. Otherwise the shell is content plus border:
        // at a scale of 1, the defaults 575x385 plus the non-Mac border 6x30 give a 581x415 shell.
        if (!mIsMaximised)
        {
          mShell.setSize(size.width + border.width, size.height + border.height);
          mBrowser.setSize(size.width, size.height);
        }
        mShell.setLayout(new FillLayout());

        // getLocation centres the window using mShell.getSize(), so this call must come after
        // setSize. If it ran earlier, the centring would use the wrong size.
        mShell.setLocation(getLocation());
        mShell.addListener(SWT.Move, new Listener()
        {
          public void handleEvent(Event arg0)
          {
            saveLocation();
          }
        });

        // The target of a new-window request is a hidden shell holding its own browser. The first
        // location change in that browser is sent to the native launcher, the listener removes
        // itself, and disposal of the hidden shell is deferred to a later display cycle instead of
        // happening inside the callback.
        mBrowser.addOpenWindowListener(new OpenWindowListener()
        {
          public void open(WindowEvent e)
          {
            // Create a new shell and browser to hold the new URL to be handled
            final Shell shell = new Shell(display);
            shell.setLayout(new FillLayout());

            shell.setVisible(false);
            final Browser browser = new Browser(shell, SWT.NONE);
            browser.addLocationListener(new LocationListener()
            {

              @Override
              public void changing(LocationEvent event)
              {
                // Open the new URL in the native browser
                String newUrl = event.location;
                sLog.info("Opening url natively " + newUrl);
                BrowserPanelActivator.getBrowserLauncher().openURL(newUrl);

                browser.removeLocationListener(this);
                display.asyncExec(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    shell.dispose();
                  }
                });
              }

              @Override
              public void changed(LocationEvent arg0)
              {
                // Nothing to do
              }
            });

            // Setting the browser triggers the location listener above
            e.browser = browser;
            e.display = null;
          }
        });

        if (mIsMaximised)
        {
          mShell.setMaximized(mIsMaximised);
        }
        mShell.open();
      }
    });
  }

  /**
   * Stores the shell's current top-left corner under the keys .x and .y. This runs on every
   * SWT.Move event.
   */
  private void saveLocation()
  {
    int x = mShell.getLocation().x;
    int y = mShell.getLocation().y;

    mConfig.user().setProperty(mConfigLocation + ".x", x);
    mConfig.user().setProperty(mConfigLocation + ".y", y);
  }
  
  private Point getLocation()
  {
    // Integer.MIN_VALUE as the default puts a missing position on no screen, so a first launch
    // centres the window. For example, a centre of (960,540) and a 581x415 shell give
    // x=960-290=670 and y=540-207=333.
    int x = mConfig.user().getInt(mConfigLocation + ".x", Integer.MIN_VALUE);
    int y = mConfig.user().getInt(mConfigLocation + ".y", Integer.MIN_VALUE);

    if (!isLocationValid(x, y))
    {
      x = (int) graphicsEnv.getCenterPoint().getX() - mShell.getSize().x / 2;
      y = (int) graphicsEnv.getCenterPoint().getY() - mShell.getSize().y / 2;
    }
    return new Point(x, y);
  }

  /**
   * Only the top-left point is tested against each screen's bounds, so a valid window may still
   * extend past a screen edge.
   */
  private boolean isLocationValid(int x, int y)
  {
    boolean isValid = false;
    java.awt.Point point = new java.awt.Point(x, y);
    for (GraphicsDevice gd : graphicsEnv.getScreenDevices())
    {
      Rectangle screenBounds = gd.getDefaultConfiguration().getBounds();
      if (screenBounds.contains(point))
      {
        isValid = true;
        break;
      }
    }
    return isValid;
  }

  public void setFocus()
  {
    BrowserPanelActivator.getDisplay().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        if (mBrowser == null)
          return;
        mBrowser.setFocus();
        // forceActive raises the shell, in addition to giving keyboard focus to the browser.
        mShell.forceActive();
      }
    });
  }

  public void navigate(final String url)
  {
    BrowserPanelActivator.getDisplay().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        if (mBrowser == null)
          return;
        mBrowser.setUrl(url);
      }
    });
  }

  public void setHTMLContent(final String html)
  {
    BrowserPanelActivator.getDisplay().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        if (mBrowser == null)
          return;
        int width;
        int height;
        // A maximised or resizable window uses the browser's current size. A fixed window uses the
        // configured size, so with the defaults at scale 1, %%WIDTH%% becomes "width:575px" and
        // %%HEIGHT%% becomes "height:385px".
        if (mIsMaximised || mIsResizable)
        {
          width = mBrowser.getSize().x;
          height = mBrowser.getSize().y;
        }
        else
        {
          width = (int) getSize().getWidth();
          height = (int) getSize().getHeight();        
        }
        
        String htmlText = html
            .replace("%%WIDTH%%", "width:" + width + "px")
            .replace("%%HEIGHT%%", "height:" + height + "px");
          
        mBrowser.setText(htmlText);
      }
    });
  }

  /**
   * The field is read directly rather than on the display thread. It is null if creation failed.
   */
  public Browser getBrowser()
  {
    return mBrowser;
  }

  public void refresh()
  {
    BrowserPanelActivator.getDisplay().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        if (mBrowser == null)
          return;
        mBrowser.refresh();
      }
    });
  }

  /**
   * Configured sizes are unscaled and get scaled here. Border values from getBorder are used
   * unchanged.
   */
  private Dimension getSize()
  {
    int height = mConfig.user().getInt(mConfigLocation + ".HEIGHT", DEFAULT_HEIGHT);
    int width = mConfig.user().getInt(mConfigLocation + ".WIDTH", DEFAULT_WIDTH);

    return new Dimension(ScaleUtils.scaleInt(width), ScaleUtils.scaleInt(height));
  }

  private Dimension getBorder()
  {
    int width = mConfig.user().getInt(mConfigLocation + ".BORDER_WIDTH", DEFAULT_BORDER_WIDTH);
    int height = mConfig.user().getInt(mConfigLocation + ".BORDER_HEIGHT", DEFAULT_BORDER_HEIGHT);

    return new Dimension(width, height);
  }

  /**
   * The window is maximised if the fullscreen flag is set in config, or if content plus border
   * reaches or exceeds the height or width of any screen. For example, 581x415 on a 1366x768
   * screen is not maximised. The window is resizable when maximised or when windowsize is
   * "medium"; the default "fullscreen" does not make it resizable by itself.
   */
  private void updateShellWindowAttributes()
  {
    mIsMaximised = false;
    mIsResizable = false;

    // Check for fullscreen flag in config
    boolean isMaximisedInConfig = mConfig.user().getBoolean(mConfigLocation + ".fullscreen", false);
    if (isMaximisedInConfig)
    {
      sLog.debug("Config says window is maximised");
      mIsMaximised = true;
    }
    else
    {
      // Determine if we need to display the window maximised (based on screen size)
      Dimension size = getSize();
      Dimension border = getBorder();

      for (GraphicsDevice gd : graphicsEnv.getScreenDevices())
      {
        Rectangle screenBounds = gd.getDefaultConfiguration().getBounds();
        boolean windowTooLarge = screenBounds.height <= size.height + border.height
            || screenBounds.width <= size.width + border.width;
        if (windowTooLarge)
        {
          mIsMaximised = true;
          sLog.debug("Window is too large. Displaying maximised.");
        }
      }
    }
    
    // Check window size config
    String windowSize = mConfig.user().getString(mConfigLocation + ".windowsize", "fullscreen");
    if (mIsMaximised || windowSize.equals("medium"))
    {
      sLog.debug("Window is resizable: maximised = " + mIsMaximised + " window size = " + windowSize);
      mIsResizable = true;
    }

    sLog.debug("Maximised = " + mIsMaximised + " Resizable = " + mIsResizable);
  }
}
