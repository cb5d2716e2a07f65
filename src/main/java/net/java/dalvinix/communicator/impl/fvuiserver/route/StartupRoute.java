/*
 * Serves the /startup routes of the UI server, which drive the Swing startup screens in order:
 * bypass the login-link prompt, pick a CDAP provider, submit the login form, answer the EULA,
 * close a login error, and log out. processGet passes the route's second matcher group to one
 * handler. Each handler reads private fields by reflection, checks that the target window is
 * visible, then clicks or fills its controls and often waits under TimeoutTaskRunner for the next
 * window. Outcomes become HTTP statuses through handleSuccess, handleForbiddenState and
 * handleUnexpectedErrorState, while text is added to message. nextState is shared:
 * waitForLoggedInConfirmation sets it, and login and onEula send it back as the response object.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.impl.fvuiserver.task.DelayedTaskRunner;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner;
import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner.TimeoutStateException;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.gui.main.menus.FileMenu;
import net.java.dalvinix.communicator.plugin.cdap.CDAPActivator;
import net.java.dalvinix.communicator.plugin.cdap.CDAPService;
import net.java.dalvinix.communicator.plugin.cdap.CDAPWindow;
import net.java.dalvinix.communicator.plugin.cdap.PromptForLinkWindow;
import net.java.dalvinix.communicator.plugin.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.plugin.desktoputil.AuthenticationWindow;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.eula.EULAFrame;
import net.java.dalvinix.communicator.plugin.provisioning.ProvisioningServiceImpl;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Each instance is built from one session and one route match, so message, params and nextState
 * belong to that instance.
 */
public class StartupRoute extends AbstractRoute
{
    private static final Logger logger = Logger.getLogger(StartupRoute.class);

    public static final String ROOT = "/startup";

    /**
     * The switch in processGet compares these suffixes to matcher group 2 exactly, leading slash
     * included, so "/login" matches but "login" falls to the default branch.
     */
    public static final String BYPASS_PROMPT = "/bypassprompt";
    public static final String CDAP = "/cdap";
    public static final String LOGIN = "/login";
    public static final String LOGOUT = "/logout";
    public static final String ON_ERROR = "/onerror";
    public static final String ON_EULA = "/eula";

    /**
     * These labels are stored by reference and compared with == and !=, which holds because
     * foundState and nextState only ever receive these same constants.
     */
    private static final String LOGIN_FAILED = "login.failed";
    private static final String LOGIN_MAIN_FRAME = "login.main";
    private static final String LOGIN_EULA_FRAME = "login.eula";

    /**
     * Stays null until waitForLoggedInConfirmation finds a login outcome; login and onEula return
     * it from finally blocks, so even failed requests report it.
     */
    private String nextState;

    public StartupRoute(IHTTPSession session, Matcher routeMatcher)
    {
        super(session, routeMatcher);
    }

    @Override
    public Response processGet()
    {
        // Only the default branch leaves this in place, so an unknown suffix is answered with
        // NOT_FOUND and the text "Invalid URI".
        IStatus returnCode = Status.NOT_FOUND;

        String group = routeMatcher.group( 2 );

        // Later steps add lines to message, so a response can read "/startup/login", then "Submit
        // Login info", then "LoginError: ...".
        message = "/startup" + group;

        switch( group )
        {
            case StartupRoute.BYPASS_PROMPT:
            {
                message = message + "\nBypass login link prompt";

                returnCode = bypassLoginLinkPrompt();

                break;
            }

            case StartupRoute.CDAP:
            {
                message = message + "\nSelect CDAP Service Provider";

                returnCode = selectCDAPProvider();

                break;
            }

            case StartupRoute.LOGIN:
            {
                message = message + "\nSubmit Login info";

                returnCode = login();

                break;
            }

            case StartupRoute.LOGOUT:
            {
                message = message + "\nLog out";

                returnCode = logout();

                break;
            }

            case StartupRoute.ON_ERROR:
            {
                message = message + "\nOn Login error";

                returnCode = onError();

                break;
            }

            case StartupRoute.ON_EULA:
            {
                message = message + "\nOn EULA frame";

                returnCode = onEula();

                break;
            }

            default:
            {
                message = message + "\nInvalid URI";

                break;
            }
        }

        logger.info( "Server answered with status: " + returnCode.getRequestStatus() );

        return createResponse( returnCode );
    }

    /**
     * The logout click is only scheduled here, so success means it was queued, not that logout has
     * finished.
     */
    private Status logout()
    {
        Status status;

        try
        {
            logoutFromAccession();

            status = handleSuccess( "Logged out successfully", logger );
        }
        catch( ForbiddenStateException e )
        {
            status = handleForbiddenState( e, logger );
        }
        catch( Exception e )
        {
            status = handleUnexpectedErrorState( e, logger );
        }

        return status;
    }

    private Status onEula()
    {
        Status status;

        try
        {
            // Only the presence of the parameter counts, so "?rejected=false" still rejects the
            // EULA.
            boolean rejected = params.get( "rejected" ) != null;

            String info = (rejected) ? "rejected" : "accepted";
            // Names of the private JButton fields of EULAFrame, which performEulaAction reads by
            // reflection.
            String button = (rejected) ? "mCancelButton" : "mAcceptButton";

            performEulaAction( button );

            status = handleSuccess( "Eula Frame was " + info + " successfully", logger );
        }
        catch( ForbiddenStateException e )
        {
            status = handleForbiddenState( e, logger );
        }
        catch( Exception e )
        {
            status = handleUnexpectedErrorState( e, logger );
        }
        finally
        {
            // Rejecting never sets nextState, so the object sent back is whatever an earlier wait
            // left, or null.
            setResponseObject( nextState );
        }

        return status;
    }

    private Status onError()
    {
        Status status;

        try
        {
            closeErrorDialog();

            status = handleSuccess( "Error window closed", logger );
        }
        catch( ForbiddenStateException e )
        {
            status = handleForbiddenState( e, logger );
        }
        catch( Exception e )
        {
            status = handleUnexpectedErrorState( e, logger );
        }

        return status;
    }

    private Status bypassLoginLinkPrompt()
    {
        Status status = Status.BAD_REQUEST;

        try
        {
            // The CDAP service is held in a private static field of CDAPActivator, and the prompt
            // window in a private field of that service.
            CDAPService cdapService = (CDAPService) getStaticField( CDAPActivator.class, "cdapService" );
            PromptForLinkWindow promptWindow = (PromptForLinkWindow) getField( cdapService, "mPromptWindow" );

            // A hidden prompt raises a ForbiddenStateException subclass, which
            // handleForbiddenState reports, and exitWindowAndContinue is then not called.
            if( !isComponentVisible( promptWindow ) )
            {
                throw new PromptForLinkWindowNotFoundException();
            }

            // The prompt's own private continue method is invoked instead of a button being
            // clicked.
            Method bypassPrompt = getMethod( PromptForLinkWindow.class, "exitWindowAndContinue" );
            bypassPrompt.invoke( promptWindow );

            status = handleSuccess( "Login Link Prompt was bypassed", logger );
        }
        catch( ForbiddenStateException e )
        {
            status = handleForbiddenState( e, logger );
        }
        catch( Exception e )
        {
            status = handleUnexpectedErrorState( e, logger );
        }

        return status;
    }

    private Status selectCDAPProvider()
    {
        Status status = Status.BAD_REQUEST;

        List<String> names = params.get( "name" );

        // The name is recorded as required before the check, so it is listed whether or not
        // validation passes.
        requiredParams.add( "name" );

        // If the parameter fails validation, nothing runs and BAD_REQUEST is returned.
        if( isParameterValid( names ) )
        {
            try
            {
                // Only the first value is used, so "name=A&name=B" selects provider A.
                String providerName = decodeURI( names.get( 0 ) );

                String info = "CDAP Service " + providerName + " was selected";

                // The provider id this returns is not used; the response object is the decoded
                // name.
                selectCDAPProvider( providerName );

                // Picking a provider should bring up the login window for that name, so success is
                // reported only once that window is visible.
                waitForLoginWindow( providerName );

                status = handleSuccess( info, logger, providerName );

                setResponseObject( providerName );
            }
            catch( ForbiddenStateException e )
            {
                status = handleForbiddenState( e, logger );
            }
            catch( Exception e )
            {
                status = handleUnexpectedErrorState( e, logger );
            }
        }

        return status;
    }

    private Status login()
    {
        Status status = Status.BAD_REQUEST;

        List<String> users = params.get( "user" );
        List<String> passwords = params.get( "password" );

        requiredParams.add( "user" );
        requiredParams.add( "password" );

        if( isParameterValid( users ) && isParameterValid( passwords ) )
        {
            try
            {
                // replaceAll deletes every match of the configured pattern from the user name, not
                // only the first match.
                String numberRegex = ConfigurationUtils.getPhoneNumberLoginRegex();
                String user = decodeURI( users.get( 0 ) ).replaceAll( numberRegex, "" );
                String password = decodeURI( passwords.get( 0 ) );

                // The login window is looked up by the configured provider name, the same key
                // getLoginWindow uses in windowMap.
                String server = FVUIServerActivator.getConfigurationService().global()
                    .getString( "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME" );

                submitLogin( server, user, password );

                // Blocks until an error dialog, the EULA frame or the main frame appears, or
                // throws TimeoutStateException.
                waitForLoggedInConfirmation();

                // Any state other than LOGIN_FAILED counts as success, including the EULA frame
                // and a nextState still null.
                if( nextState != LOGIN_FAILED )
                {
                    status = handleSuccess( "Login successful", logger );
                }
                else
                {
                    // The error text itself was already added to message by
                    // waitForLoggedInConfirmation.
                    status = Status.UNAUTHORIZED;
                    message += "\nLogin failed";
                }

            }
            catch( ForbiddenStateException e )
            {
                status = handleForbiddenState( e, logger );
            }
            catch( Exception e )
            {
                status = handleUnexpectedErrorState( e, logger );
            }
            finally
            {
                setResponseObject( nextState );
            }
        }

        return status;
    }

    private void logoutFromAccession() throws MainFrameNotVisibleException
    {
        final AbstractMainFrame mainFrame = FVUIServerActivator.getMainFrame();

        if( isComponentVisible( mainFrame ) )
        {
            // The click runs through DelayedTaskRunner, so this request returns first; a failure
            // inside the task is only printed and never reaches the response.
            DelayedTaskRunner.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The first menu of the main menu is cast to FileMenu; any other type
                        // throws ClassCastException, which the catch below prints.
                        FileMenu menu = (FileMenu) mainFrame.getMainMenu().getMenu( 0 );
                        JMenuItem logOutMenuItem = (JMenuItem) getField( menu, "closeMenuItem" );

                        performClickAction( logOutMenuItem, menu );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            } );
        }
        else
        {
            throw new MainFrameNotVisibleException();
        }
    }

    private void performEulaAction( String buttonFieldName ) throws NoSuchFieldException,
        EulaFrameNotVisibleException, TimeoutStateException
    {
        // The open EULA frame is held in a private static field of EULAFrame.
        EULAFrame eulaFrame = (EULAFrame) getStaticField( EULAFrame.class, "sCurrentFrame" );

        if( isComponentVisible( eulaFrame ) )
        {
            final JButton button = (JButton) getField( eulaFrame, buttonFieldName );

            // Chosen by field name: only "mCancelButton" is deferred, and any other name is
            // clicked at once.
            if( buttonFieldName.equals( "mCancelButton" ) )
            {
                // Rejecting is clicked later so the request can still be answered
                DelayedTaskRunner.execute( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        performClickAction( button );
                    }
                } );
            }
            else
            {
                performClickAction( button );

                // Accepting continues the login, so the wait sets the nextState that onEula
                // returns.
                waitForLoggedInConfirmation();
            }
        }
        else
        {
            throw new EulaFrameNotVisibleException();
        }
    }

    /**
     * windowMap is a private static map of AuthenticationWindow keyed by server name; get returns
     * null when no window exists for that server.
     */
    private AuthenticationWindow getLoginWindow( final String server ) throws NoSuchFieldException
    {
        Map<String, AuthenticationWindow> windowMap = (Map<String, AuthenticationWindow>) getStaticField(
            AuthenticationWindow.class, "windowMap" );

        return windowMap.get( server );
    }

    private void closeErrorDialog() throws NoSuchFieldException, TimeoutStateException,
        ErrorDialogNotVisibleException
    {
        final String server = FVUIServerActivator.getConfigurationService().global()
            .getString( "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME" );

        ErrorDialog loginErrorDialog = (ErrorDialog) getStaticField( ProvisioningServiceImpl.class, "sLoginErrorDialog" );

        if( isComponentVisible( loginErrorDialog ) )
        {
            JButton okButton = (JButton) getField( loginErrorDialog, "okButton" );
            // A synthetic ACTION_PERFORMED event sent straight to the dialog's actionPerformed
            // runs its OK handling on the calling thread.
            ActionEvent click = new ActionEvent( okButton, ActionEvent.ACTION_PERFORMED, "ok_click" );

            loginErrorDialog.actionPerformed( click );

            // Once the error is closed the login window should show again, so the call waits for
            // it before reporting success.
            waitForLoginWindow( server );
        }
        else
        {
            throw new ErrorDialogNotVisibleException();
        }
    }

    private void waitForLoginWindow( final String server ) throws TimeoutStateException
    {
        // timeout is in milliseconds and integer division drops the remainder, so 15500 shows as
        // "15 seconds".
        String errorMessage = "Login Window isn't visible after " + this.timeout / 1000 + " seconds";

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AuthenticationWindow loginWindow = null;

                    // Reads windowMap again on each pass, with no pause, until the window for this
                    // server is visible; any exception ends the loop and is only printed.
                    while( !isComponentVisible( loginWindow ) )
                    {
                        loginWindow = getLoginWindow( server );
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };

        TimeoutTaskRunner.execute( task, this.timeout, errorMessage );
    }

    private void waitForCDAPWindow( final CDAPService cdapService ) throws TimeoutStateException
    {
        String errorMessage = "CDAP Window isn't visible after " + this.timeout / 1000 + " seconds";

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CDAPWindow cdapWindow = null;

                    // mWindow is read again on each pass, because the service may not have created
                    // the window yet.
                    while( !isComponentVisible( cdapWindow ) )
                    {
                        cdapWindow = (CDAPWindow) getField( cdapService, "mWindow" );
                    }
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };

        TimeoutTaskRunner.execute( task, this.timeout, errorMessage );
    }

    private void waitForLoggedInConfirmation() throws TimeoutStateException
    {
        String errorMessage = "Couldn't confirm the login state before";

        // The task runs apart from the caller, so its results come back through these atomics;
        // cancelled tells the loop to stop after a timeout.
        final AtomicReference<String> foundState = new AtomicReference<String>();
        final AtomicReference<String> foundError = new AtomicReference<String>();
        final AtomicBoolean cancelled = new AtomicBoolean( false );

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                boolean stop = false;

                try
                {
                    ErrorDialog loginErrorDialog = null;

                    // Poll until an error dialog, the EULA frame or the main frame shows up
                    do
                    {
                        StandardUIServiceImpl uiService = FVUIServerActivator.getUIService();
                        loginErrorDialog = (ErrorDialog) getStaticField( ProvisioningServiceImpl.class, "sLoginErrorDialog" );
                        EULAFrame eulaFrame = (EULAFrame) getStaticField( EULAFrame.class, "sCurrentFrame" );

                        AbstractMainFrame mainFrame = null;

                        if( uiService != null )
                        {
                            mainFrame = uiService.getMainFrame();
                        }

                        // Checks run in order: if an error dialog and the main frame are both
                        // visible, LOGIN_FAILED wins.
                        if( isComponentVisible( loginErrorDialog ) )
                        {
                            // This local hides the outer errorMessage; it holds the text of the
                            // dialog's private message field.
                            String errorMessage = (String) getField( loginErrorDialog, "message" );

                            foundError.set( errorMessage );
                            foundState.set( LOGIN_FAILED );

                            stop = true;
                        }
                        else if( isComponentVisible( eulaFrame ) )
                        {
                            foundState.set( LOGIN_EULA_FRAME );

                            stop = true;
                        }
                        else if( isComponentVisible( mainFrame ) )
                        {
                            foundState.set( LOGIN_MAIN_FRAME );

                            stop = true;
                        }
                    }
                    while( !stop && !cancelled.get() );

                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        };

        try
        {
            TimeoutTaskRunner.execute( task, this.timeout, errorMessage );
        }
        catch( TimeoutStateException e )
        {
            // Without this flag the polling task would go on after the caller has given up.
            cancelled.set( true );
            throw e;
        }

        String state = foundState.get();

        // foundState stays null if the task ended through an exception, and nextState then keeps
        // its earlier value.
        if( state != null )
        {
            if( state == LOGIN_FAILED )
            {
                message += "\nLoginError: " + foundError.get();
            }

            nextState = state;
        }
    }

    private void submitLogin( String server, String user, String password )
        throws NoSuchFieldException, IllegalAccessException, LoginWindowNotVisibleException
    {
        // The login window is taken from windowMap by server name; a missing or hidden window
        // raises LoginWindowNotVisibleException.
        AuthenticationWindow loginWindow = getLoginWindow( server );

        if( isComponentVisible( loginWindow ) )
        {
            JButton loginButton = (JButton) getField( loginWindow, "loginButton" );
            JTextField userField = (JTextField) getField( loginWindow, "uinValue" );
            JPasswordField passwordField = (JPasswordField) getField( loginWindow, "passwdField" );

            // Both fields are filled before the click, so the window's login handler reads the new
            // values.
            userField.setText( user );
            passwordField.setText( password );

            performClickAction( loginButton );
        }
        else
        {
            throw new LoginWindowNotVisibleException();
        }
    }

    private String selectCDAPProvider( String providerName )
        throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
        CDAPServiceProviderNotFoundException, CDAPWindowNotVisibleException, NoSuchFieldException
    {
        CDAPService cdapService = (CDAPService) getStaticField( CDAPActivator.class, "cdapService" );

        try
        {
            // A timeout becomes CDAPWindowNotVisibleException, so the caller reports a forbidden
            // state and not the raw timeout.
            waitForCDAPWindow( cdapService );
        }
        catch( TimeoutStateException e )
        {
            throw new CDAPWindowNotVisibleException();
        }

        CDAPWindow window = (CDAPWindow) getField( cdapService, "mWindow" );
        @SuppressWarnings( "unchecked" )
        JComboBox<String> providerList = (JComboBox<String>) getField( window, "mProviderList" );
        JButton okButton = (JButton) getField( window, "mOkButton" );

        // fetchServiceProviders is private, so it is invoked by reflection to get the provider map
        // keyed by display name.
        Method fetchServiceProviders = getMethod( CDAPService.class, "fetchServiceProviders" );
        @SuppressWarnings( "unchecked" )
        HashMap<String, ServiceProviderDetails> providers = (HashMap<String, ServiceProviderDetails>) fetchServiceProviders
            .invoke( cdapService );

        // A null map or an unknown name throws before anything is selected, so the window is left
        // untouched.
        if( providers != null && providers.get( providerName ) != null )
        {
            // The selection must be set before OK is clicked, since clicking confirms whatever
            // item the combo box holds.
            providerList.setSelectedItem( providerName );

            performClickAction( okButton );

            // The id comes from the entry the name selected; for an entry "Acme", the id stored
            // with "Acme" is returned.
            return providers.get( providerName ).getId();
        }
        else
        {
            throw new CDAPServiceProviderNotFoundException();
        }
    }

    /**
     * Each of these exceptions carries a fixed text that handleForbiddenState turns into the
     * response; all are inner classes, so they can only be built from inside an instance.
     */
    private class PromptForLinkWindowNotFoundException extends ForbiddenStateException
    {
        PromptForLinkWindowNotFoundException()
        {
            super( "Prompt For Link window is not visible" );
        }
    }

    private class EulaFrameNotVisibleException extends ForbiddenStateException
    {
        EulaFrameNotVisibleException()
        {
            super( "Eula frame isn't visible." );
        }
    }

    private class ErrorDialogNotVisibleException extends ForbiddenStateException
    {
        ErrorDialogNotVisibleException()
        {
            super( "Error Dialog isn't visible." );
        }
    }

    private class LoginWindowNotVisibleException extends ForbiddenStateException
    {
        LoginWindowNotVisibleException()
        {
            super( "Login Window isn't visible." );
        }
    }

    private class CDAPWindowNotVisibleException extends ForbiddenStateException
    {
        CDAPWindowNotVisibleException()
        {
            super( "CDAP Service Provider Selection Window isn't visible." );
        }
    }

    private class CDAPServiceProviderNotFoundException extends ForbiddenStateException
    {
        CDAPServiceProviderNotFoundException()
        {
            super( "CDAP Service Provider doesn't exist." );
        }
    }

}
