package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.JButton;

import net.java.dalvinix.communicator.impl.fvuiserver.ResponseCreator;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class AbstractRoute
{
	/** Default value for the timeout (ms) */
	public static final long DEFAULT_TIMEOUT = 30000;
	private static final Logger sLog = Logger.getLogger(AbstractRoute.class);
	protected final Map<String, String> files;
	protected Response response = null;
	protected String uri;
	protected String message = "";
	protected IHTTPSession session;
	protected Map<String, List<String>> params;
	protected Matcher routeMatcher;
	protected JSONObject jsonResponse;
	protected JSONObject payload;
	protected List<String> requiredParams;
	protected Object responseObject = null;
	protected long timeout;

	AbstractRoute(IHTTPSession session, Matcher routeMatcher) {
		this.timeout = DEFAULT_TIMEOUT;
		this.session = session;
		this.uri = session.getUri();
		this.params = session.getParameters();
		this.routeMatcher = routeMatcher;
		requiredParams = new ArrayList<>();
		files = new HashMap<>();
		jsonResponse = new JSONObject();

		//fill files and payload
		try
		{
			session.parseBody(files);
			parsePayload();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sLog.error("IOException occurred when parsing request body", e);
		}
		catch (ResponseException | ParseException e)
		{
			String info = e.getClass().getSimpleName() + " occurred when parsing request body";
			e.printStackTrace();
			sLog.error(info, e);
		}

		processURLParams();
	}

	/**
	 * Handle URL params
	 */
	private void processURLParams()
	{
		//HTTP URL parameters are case insensitive (I think), but NanoHTTPD converts the parameters to a
		//Map with case sensitive names. To fix this, the map is converted to have all parameter names as lowercase.
		//This way, it is easy to convert the key values to lower case and compare them to lowercase URL params.
		for (Map.Entry<String, List<String>> param : new HashMap<>(params).entrySet())
		{
			params.put(param.getKey().toLowerCase(), param.getValue());
		}

		//timeout parameter. convert to long
		if (isParameterValid(params.get("timeout")))
		{
			try
			{
				timeout = Long.parseLong(params.get("timeout").get(0));
			}
			catch (NumberFormatException e)
			{
				sLog.error("Invalid timeout parameter, using default timeout", e);
			}
		}

		//set the delay
		if (isParameterValid(params.get("delay")))
		{
			try
			{
				Thread.sleep(Long.parseLong(params.get("delay").get(0)));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void parsePayload() throws ParseException
	{
		if (files.containsKey("postData"))
		{
			JSONParser parser = new JSONParser();
			payload = (JSONObject) parser.parse(files.get("postData"));

		}
		else
		{
			payload = new JSONObject();
		}
	}

	public Response process()
	{
		switch (session.getMethod())
		{
		case GET:
			response = processGet();
			break;
		case PUT:
			response = processPut();
			break;
		case POST:
			response = processPost();
			break;
		case DELETE:
			response = processDelete();
			break;
		case OPTIONS:
			response = createResponse(Status.OK);
			break;
		default:
			response = defaultResponse();
		}
		return response;
	}

	public Response processGet()
	{
		return defaultResponse();
	}

	public Response processPost()
	{
		return defaultResponse();
	}

	public Response processPut()
	{
		return defaultResponse();
	}

	public Response processDelete()
	{
		return defaultResponse();
	}

	protected Response defaultResponse()
	{
		return ResponseCreator.createMethodNotAllowedResponse(session);
	}

	protected Response createResponse(Response.IStatus status)
	{
		jsonResponse.put("debug", message); //"error" is for HTTP errors. we can put messages and errors in "debug"
    	jsonResponse.put("return", responseObject);
        return ResponseCreator.createResponse(session, jsonResponse, status, requiredParams);
	}

	public String getBody()
	{
		return session.getQueryParameterString();
	}

	public Response getResponse()
	{
		return response;
	}

	/**
	 * Method to determine if a string list has anything inside of it. This is used to determine if a parameter is
	 * a valid URL parameter or not
	 * @param param The parameter list to match against
	 * @return Returns true if the parameter exists and has something in it. Otherwise, returns false.
	 */
	protected boolean isParameterValid(List<String> param)
	{
		return (param != null) && !param.isEmpty() && !param.get(0).equals("");
	}

	/**
	 * Overload the regular isParameterValid() method to take a string instead of a list
	 * @param paramName Name of the parameter
     * @return {@code true} if param provided by user is valid,
     * {@code false} otherwise
	 */
	protected boolean isParameterValid(String paramName)
	{
		return (paramName != null) && isParameterValid(params.get(paramName.toLowerCase()));
	}

    /**
     * Gets the specified method from the target class
     * @param classType Class to find the method in
     * @param methodName Name of the method to find
     * @return Returns the method, made accessible
     * @throws NoSuchMethodException Throws when the method doesn't exist
     */
	protected Method getMethod(Class classType, String methodName) throws NoSuchMethodException {
		return getMethod(classType, methodName, null);
	}

	/**
	 * Gets the specified method from the target class
	 * @param classType Class to find the method in
	 * @param methodName Name of the method to find
	 * @param paramTypes List of type classes of the parameters.
	 * @return Returns the method, made accessible
	 * @throws NoSuchMethodException Throws when the method doesn't exist
	 */
	protected Method getMethod(Class classType, String methodName, Class[] paramTypes) throws NoSuchMethodException {

		Method method = paramTypes != null ? classType.getDeclaredMethod(methodName, paramTypes) : classType.getDeclaredMethod(methodName);
		method.setAccessible(true);

		return method;
	}

	/**
	 * Get a specified field from the specified object
	 * @param classType The type of the class where the field is located
	 * @param object The instance of the object to get the field from
	 * @param fieldName Name of the field
	 * @param milliTimeout The timeout in ms for getting the field
	 * @return Returns the field from the object
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 * */
	protected Object getFieldWithTimeout(Class classType, Object object, String fieldName, int milliTimeout) throws NoSuchFieldException {
		Field field = classType.getDeclaredField(fieldName);
		field.setAccessible(true);

		Object fieldObj = null;

		do{
			try{
				if(milliTimeout > 0)
				{
					final int sleepIncrement = 250;
					milliTimeout -= sleepIncrement;
					Thread.sleep(sleepIncrement);
				}

				fieldObj = field.get(object);
			}
			catch(InterruptedException ignored){}
			catch(IllegalAccessException e){
				e.printStackTrace();
			}
		}
		while (fieldObj == null && milliTimeout > 0);

		return fieldObj;
	}

	/**
	 * Get a specified field from the specified object
	 * @param classType The type of the class where the field is located
	 * @param object The instance of the object to get the field from
	 * @param fieldName Name of the field
	 * @return Returns the field from the object
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 * */
	protected Object getField(Class classType, Object object, String fieldName) throws NoSuchFieldException {
		Field field = classType.getDeclaredField(fieldName);
		field.setAccessible(true);
		try{
			return field.get(object);
		}
		catch(IllegalAccessException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For easier, short hand method getting an object's instance field.
	 * Allows the field to be fetched without having to get an instance of classtype.
	 * @param object Object to get the field from
	 * @param fieldName Name of the privately declared field
	 * @return Returns the field from the object
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 */
	protected Object getField(Object object, String fieldName) throws NoSuchFieldException {
		return getField(object.getClass(), object, fieldName);
	}

	/**
	 * For easier, short hand method getting an object's instance field.
	 * Allows the field to be fetched without having to get an instance of classtype.
	 * @param object Object to get the field from
	 * @param fieldName Name of the privately declared field
	 * @param milliTimeout The timeout in ms for getting the field. Zero and lower values will cause it to only try once.
	 * @return Returns the field from the object
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 */
	protected Object getFieldWithTimeout(Object object, String fieldName, int milliTimeout) throws NoSuchFieldException {
		return getFieldWithTimeout(object.getClass(), object, fieldName, milliTimeout);
	}

	/**
	 * Get a Static Field
	 * @param classType Type of the class the static field is in
	 * @param fieldName Name of the field
	 * @return Returns the field value, or null if it could not be accessed
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 * */
	protected Object getStaticField(Class classType, String fieldName) throws NoSuchFieldException {
		return getField(classType, null, fieldName);
	}

	/**
	 * Get a Static Field
	 * @param classType Type of the class the static field is in
	 * @param fieldName Name of the field
	 * @param milliTimeout The timeout in ms for getting the field. Zero and lower values will cause it to only try once.
	 * @return Returns the field value, or null if it could not be fetched in time
	 * @throws NoSuchFieldException Throws when the field doesn't exist
	 * */
	protected Object getStaticFieldWithTimeout(Class classType, String fieldName, int milliTimeout) throws NoSuchFieldException {
		return getFieldWithTimeout(classType, null, fieldName, milliTimeout);
	}

	/**
	 * Sets the new value of a field
	 * @param object Object to set the field in
	 * @param fieldName Name of the field to set
	 * @param newValue Value to set the field to
	 */
	protected void setField(Object object, String fieldName, Object newValue) throws NoSuchFieldException, IllegalAccessException {
		Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(object, newValue);
	}

	/**
	 * Fetch an inner class from the specified outer class.<br><br>
	 *
	 * Note: only the instance of the objects should be exposed
	 * @param outerClass Outer class type with the inner class
	 * @param innerClassName Name of the inner class to fetch
	 * @return Returns the type of the class
	 * @throws ClassNotFoundException Throws if class doesn't exist.
	 */
	protected Class<?> getInnerClass(Class<?> outerClass, String innerClassName) throws ClassNotFoundException {
		Class<?>[] innerClasses = outerClass.getDeclaredClasses();
		Class<?> inner = null;

		for (Class<?> innerClass : innerClasses) {
			String fullInnerClassName = outerClass.getName() + "$" + innerClassName;
			if (fullInnerClassName.equals(innerClass.getName()))
			{
				inner = innerClass;
				break;
			}
		}

		if (inner == null)
		{
			throw new ClassNotFoundException(innerClassName);
		}

		return inner;
	}

	/**
	 * Fetch an inner class constructor from the specified outer class<br><br>
	 * This method assumes the provided inner class has a single constructor which requires an instance of the
	 * outer class as its parameter.<br><br>
	 *
	 * Note: only the instance of the objects should be exposed
	 * @param outerClass Outer class type with the inner class
	 * @param innerClassName Name of the inner class to fetch
	 * @return Returns the constructor, made accessible
	 * @throws NoSuchMethodException Throws if the constructor doesn't exist
	 * @throws ClassNotFoundException Throws if the inner class cannot be found
	 */
	protected Constructor getInnerClassConstructor(Class<?> outerClass, String innerClassName) throws NoSuchMethodException, ClassNotFoundException {
		return getInnerClassConstructor(outerClass, innerClassName, outerClass);
	}

	/**
	 * Fetch an inner class constructor from the specified outer class<br><br>
	 * For inner classes which require the instance of the outer class as the first constructor parameter,
	 * ensure the provided paramTypes array includes the instance of the outer class as the first index.
	 *
	 * Note: only the instance of the objects should be exposed
	 * @param outerClass Outer class type with the inner class
	 * @param innerClassName Name of the inner class to fetch
     * @param paramTypes Variable number of parameter types for specifying a particular constructor.
	 * @return Returns the constructor, made accessible
	 * @throws NoSuchMethodException Throws if the constructor doesn't exist
	 * @throws ClassNotFoundException Throws if the inner class cannot be found
	 */
	protected Constructor getInnerClassConstructor(Class<?> outerClass, String innerClassName, Class<?> ... paramTypes) throws NoSuchMethodException, ClassNotFoundException {
		Constructor<?> constructor = null;
		Class<?> innerClass = getInnerClass(outerClass, innerClassName);

		if (innerClass != null) {
			constructor = innerClass.getDeclaredConstructor(paramTypes);
			constructor.setAccessible(true);
		}

		return constructor;
	}


	/**
	 * Handle caught forbidden state exception
	 * @param e The caught exception
	 * @param logger The Logger to use to log. If null nothing is logged.
	 * @return Response Status
	 */
	protected Status handleForbiddenState(ForbiddenStateException e, Logger logger)
	{
		handleErrorMessage(e, e.getMessage(), logger);
		return Status.FORBIDDEN;
	}

	/**
	 * Handle caught unexpected exception
	 * @param e The caught exception
	 * @param logger The Logger to use to log. If null nothing is logged.
	 * @return Response Status
	 */
	protected Status handleUnexpectedErrorState(Exception e, Logger logger)
	{
		String info = "Unexpected Error: \n" + e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
		handleErrorMessage(e, info, logger);
		return Status.INTERNAL_ERROR;
	}

	/**
	 * Log error message
	 * @param e The caught exception info
	 * @param info The info to send
	 * @param logger The Logger to use to log. If null nothing is logged.
	 */
	protected void handleErrorMessage(Exception e, String info, Logger logger) {
		if (logger != null)
		{
			logger.error(info, e);
		}
		this.message += "\n" + info;
	}

	/**
	 * Log success message
	 * @param info The info to print
	 * @param logger The Logger to use to print. If null nothing is sent to the log.
	 * @param responseObject The Response object to send
	 * @return The OK status
	 */
	protected Status handleSuccess(String info, Logger logger, Object responseObject) {
		if (logger != null)
		{
			logger.info(info);
		}
		this.message += "\n" + info;

		setResponseObject(responseObject);

		return Status.OK;
	}

	/**
	 * Sets the response object
	 */
	protected void setResponseObject(Object responseObject)
	{
		this.responseObject = responseObject; //send back some info
		if(responseObject != null) { //append the toString of the return object to the message
			this.message += "\nReturn Object: " + responseObject.toString();
		}
	}

	/**
	 * Log success message
	 * @param info The info to print
	 * @param logger The Logger to use to print. If null nothing is sent to the log.
	 * @return The OK status
	 */
	protected Status handleSuccess(String info, Logger logger) {
		return handleSuccess(info, logger, Status.OK.getDescription());
	}

	/**
	 * Decode the string uri
	 * @param uri The URI String to decode
	 * @return The decoded URI string
	 * @throws UnsupportedEncodingException
	 */
	protected static String decodeURI(String uri) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8").replace("%2B", "+"); //replace before and after to handle + sign in link
	}

	/**
	 * Determine if a Component is non-null and visible
	 * @param mainFrame The component to check
	 * @return true if it's non-null and visible. false otherwise
	 */
	protected static boolean isComponentVisible(Component mainFrame)
	{
		return (mainFrame != null) && mainFrame.isVisible();
	}

	/**
	 * Perform the standard click action associated with the button
	 * @param button The JButton to click
	 */
	protected static void performClickAction(JButton button)
	{
		ActionListener[] listeners = button.getActionListeners();
		ActionEvent event = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "click action");

		//run through the listeners and simulate the click
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(event);
		}
	}

	/**
	 * Perform a click action on the given listener
	 * @param button The source of the click event
	 * @param listener The listener to notify
	 */
	protected static void performClickAction(Object button, ActionListener listener)
	{
		listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "click action"));
	}

	/**
	 * A general exception that's thrown when the route is accessed inappropriately (likely a precondition isn't met
	 * yet and the method is being called prematurely).
	 */
	protected class ForbiddenStateException extends Exception
	{
		ForbiddenStateException(String message)
		{
			super("ForbiddenStateException: " + message);
		}
	}

	/**
	 * Exception that occurs when the main frame isn't visible
	 */
	protected class MainFrameNotVisibleException extends ForbiddenStateException {
		MainFrameNotVisibleException()
		{
			super("MainFrame isn't visible or the GUI bundle context isn't initialized yet.");
		}
	}
}
