/*
 * Parses chat messages whose content type is indoona/messagingplus, where the body wraps a JSON
 * object in indoona tags, into a typed record, and renders that record as plain text or HTML for
 * the chat window. Each constructor stores the raw content and calls parseMessage, which sets the
 * type, the type-specific fields and the _valid and _ready flags. toString later reads those
 * flags, fetches a preview from MessagingPlusCache for pictures and movies, picks one format
 * method and caches the string. getOutputContentType depends on toString having set the output
 * type and calls it when needed. Postcard preview icons are stored and read back as PNG files
 * under a per-account, per-contact directory.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatMessage;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.OSUtils;

import org.json.JSONObject;

import jalletec.MessagingPlusCache;
import jalletec.JalletecAuthenticationClient;

/**
 * Utility class that parses Indoona messages 
 *
 */
public class IndoonaMessage {
	
	/**
	 * Used only to log failures from building preview URLs and from writing or reading cached
	 * postcard icons.
	 */
	private final Logger        logger                     = Logger.getLogger(IndoonaMessage.class);
	
	/**
	 * Only messages with exactly this content type are parsed; the comparison is case-sensitive.
	 */
	public static final String  INDOONA_CONTENT_TYPE       = "indoona/messagingplus";
	/**
	 * Shown in place of a picture preview when the cache has none; used as an img src in
	 * formatPicture.
	 */
	private final String        BROKEN_PREVIEW_PICTURE     = "bundle://4.0:1/resources/images/jalletec/CHAT/NO_PICTURE.png";
	private final String 	    BROKEN_PREVIEW_VIDEO       = "bundle://4.0:1/resources/images/jalletec/CHAT/NO_VIDEO.png";
	
	/**
	 * Message type
	 */
	public enum IndoonaType {
		/**
		 * Set before parsing starts, and kept when the content type does not match or the JSON
		 * fails before a type is chosen.
		 */
		MSGTYPE_UNDEFINED,
		/**
		 * Used for unknown ct values, internal messages and postcards whose cs is not flickr.
		 */
		MSGTYPE_UNSUPPORTED,
		MSGTYPE_TEXTMESSAGE,
		MSGTYPE_GEOPOSITIONING,
		MSGTYPE_PICTURE,
		MSGTYPE_MOVIE,
		MSGTYPE_SOUND,
		MSGTYPE_FILE,
		MSGTYPE_PCARD,
		MSGTYPE_INTERNAL
	}
	
	private String				_contactName               = null;
	private String              _contactAddress            = null;
	private String				_contentType               = null;
	/**
	 * Set by toString to text/plain or text/html to match the rendered string.
	 */
	private String              _outputContentType         = null;
	private Date				_msgDate                   = null;
	private String 				_message                   = null;
	private ChatMessage			_chatMessage               = null;
	private String              _avatarFile                = null;
	/**
	 * True once toString has all it needs; picture and movie messages leave it false so toString
	 * fetches their preview first, once.
	 */
	private boolean				_ready                     = false;
	/**
	 * True only when the JSON parsed and ct was one of the handled values other than internal;
	 * toString renders nothing while it is false.
	 */
	private boolean				_valid                     = false;
	private IndoonaType			_msgType                   = IndoonaType.MSGTYPE_UNDEFINED;
	private JSONObject			_jsonData                  = null;
	private String				_previewPath               = null;
	/**
	 * Result cache of toString; a null result is stored as null and so does not stop rendering
	 * from running again.
	 */
	private String				_generatedString           = null;
	/**
	 * Set only when the JSON carries submitDate.
	 */
	private String				_msgDateString             = null;
	
	/**
	 * Text body for text and postcard messages; the Message constructor starts it as the raw
	 * content.
	 */
	private String              _textmsg                   = null;
		
	// GPS
	private double				_latitude                  = 0;
	private double				_longitude                 = 0;
	// PICTURE and MOVIE
	private String              _previewID                 = null;
	private String              _fileID                    = null;
	private String              _fileName                  = null;
	private long                _fileSize                  = 0;
	/**
	 * Read from the optional d key for movies and sounds and passed to GuiUtils.formatTime; zero
	 * when absent.
	 */
	private int					_fileDuration              = 0;
	// PostCard
	private String              _cardID                    = null;
	private String              _author                    = null;
	/**
	 * Card source; only flickr counts as supported.
	 */
	private String              _cs                        = null;
	private boolean             _cc                        = false;
	private String              _audioFileID               = null;
	
	/**
	 * Class constructor for ChatMessage instance
	 */
	public IndoonaMessage(String contactName, String contactAddress, ChatMessage message) {
		// Delegates with no avatar icon.
		this(contactName, contactAddress, null, message);
	}
	
	/**
	 * Class constructor
	 */
	public IndoonaMessage(String contactName, String contactAddress, String icon, ChatMessage message) {
		_contactName = contactName;
		_contactAddress = contactAddress;
		_avatarFile = icon;
		_contentType = message.getContentType();
		_message = message.getMessage();
		// The chat message's time is the default; parseMessage replaces it with submitDate when
		// the JSON has one.
		_msgDate = new Date(message.getDate());
		_chatMessage = message;
		// Without both a content type and a body there is nothing to parse, and the message stays
		// undefined and invalid.
		if(_contentType != null && _message != null) {
		    parseMessage(); // parse indoona provided data
		}
	}
	
	/**
	 * Class constructor for Message instance
	 */
	public IndoonaMessage(Message message) {
		_contentType = message.getContentType();
		_message = message.getContent();
		_textmsg = _message;
		// Preset as plain text, so a null content type leaves the raw content reported as text;
		// once parseMessage runs it resets the type to undefined, even for non-indoona content.
		_msgType = IndoonaType.MSGTYPE_TEXTMESSAGE;
		if(_contentType != null && _message != null) {
		    parseMessage(); // parse indoona provided data
		}
	}
	
	/**
	 * This indoona message should be notified to chat?
	 * @return true if publishable, false otherwise
	 */
	public boolean isPublishable() {
		// Geopositioning, file, postcard and unsupported messages are not published; undefined
		// ones are, which covers plain non-indoona text.
		return (_msgType == IndoonaType.MSGTYPE_UNDEFINED 
			|| _msgType == IndoonaType.MSGTYPE_PICTURE
			|| _msgType == IndoonaType.MSGTYPE_TEXTMESSAGE 
			|| _msgType == IndoonaType.MSGTYPE_SOUND
			|| _msgType == IndoonaType.MSGTYPE_MOVIE); 
	}
	
	/**
	 * Decode the message and fill the type specific fields
	 */
	private void parseMessage() {
		// Reset first so a failed or foreign parse leaves the message undefined, invalid and not
		// ready.
		_msgType = IndoonaType.MSGTYPE_UNDEFINED;
		_valid = false;
		_ready = false;
		
		// is indoona message?
		if(!_contentType.equals(INDOONA_CONTENT_TYPE))
			return;
		
		String ct = null;
		// Cleared only after the content type matched, so non-indoona messages keep any text set
		// by the constructor.
		_textmsg = null;
		
		// strip <indoona></indoona> tag
		Matcher ret = Pattern.compile("^<indoona>(?s)(\\{.*\\})</indoona>").matcher(_message);
		if(ret.find()) {
			String jsonContent = ret.group(1);
			try {
				_jsonData = new JSONObject(jsonContent);
				// A missing ct, like any other missing required key below, throws into the empty
				// catch, so _valid stays false while fields read before the failure keep their
				// values.
				ct = _jsonData.getString("ct");
				if(_jsonData.has("submitDate")) {
					// Read as epoch milliseconds, e.g. 1000 gives one second after the epoch; the
					// formatted time string exists only in this case.
					long etime = _jsonData.getLong("submitDate");
					_msgDate = new Date(etime);
					_msgDateString = GuiUtils.formatChatTime(_msgDate.getTime());
				}
				
				if(ct != null)
				{
					if(ct.equalsIgnoreCase("text")) {
						_msgType = IndoonaType.MSGTYPE_TEXTMESSAGE;
						_textmsg = _jsonData.getString("msg");
						_ready = true;
					}
					else if(ct.equalsIgnoreCase("loc")) {
						_latitude = _jsonData.getDouble("lt");
						_longitude = _jsonData.getDouble("lg");
						_msgType = IndoonaType.MSGTYPE_GEOPOSITIONING;
						_ready = true;
					}
					else if(ct.equalsIgnoreCase("pic")) {
						_previewID = _jsonData.getString("p");
						_fileID = _jsonData.getString("f");
						_fileSize = _jsonData.getLong("s");
						_fileName = _jsonData.getString("e");
						// Picture and movie messages leave _ready false so toString downloads
						// their preview on first render.
						_msgType = IndoonaType.MSGTYPE_PICTURE;
					}
					else if(ct.equalsIgnoreCase("mov")) {
						_previewID = _jsonData.getString("p");
						_fileID = _jsonData.getString("f");
						_fileSize = _jsonData.getLong("s");
						if(_jsonData.has("d"))
							_fileDuration = _jsonData.getInt("d");
						_fileName = _jsonData.getString("e");
						_msgType = IndoonaType.MSGTYPE_MOVIE;
					}
					else if(ct.equalsIgnoreCase("file")) {
						_fileID = _jsonData.getString("f");
						_fileName = _jsonData.getString("e");
						_fileSize = _jsonData.getLong("s");
						_msgType = IndoonaType.MSGTYPE_FILE;
						_ready = true;
					}
					else if(ct.equalsIgnoreCase("snd")) {
						_fileID = _jsonData.getString("f");
						_fileName = _jsonData.getString("e");
						// On Windows a .caf sound name gets .aiff appended, e.g. voice.caf becomes
						// voice.caf.aiff; the extension test ignores case.
						if(FileUtils.getExtension(_fileName).equalsIgnoreCase("caf") && OSUtils.IS_WINDOWS)
							_fileName += ".aiff";
						_fileSize = _jsonData.getLong("s");
						_msgType = IndoonaType.MSGTYPE_SOUND;
						if(_jsonData.has("d"))
							_fileDuration = _jsonData.getInt("d");
						_ready = true;
					}
					else if(ct.equalsIgnoreCase("pcard")) {
						_msgType = IndoonaType.MSGTYPE_PCARD;
						// Every postcard key is optional, so a postcard with none of them is still
						// valid.
						if(_jsonData.has("msg"))
							_textmsg = _jsonData.getString("msg");
						if(_jsonData.has("a"))
							_audioFileID = _jsonData.getString("a");
						if(_jsonData.has("c"))
							_cardID = _jsonData.getString("c");
						if(_jsonData.has("o"))
							_author = _jsonData.getString("o");
						if(_jsonData.has("cc")) {
							String tmp = _jsonData.getString("cc");
							// A cc of "1" means true; otherwise Boolean.parseBoolean applies, so
							// "true" in any case is true and "0" or "yes" are false.
							if(tmp.equals("1"))
								_cc = true;
							else
								_cc = Boolean.parseBoolean(tmp);
						}
						if(_jsonData.has("cs")) {
							_cs = _jsonData.getString("cs");
							// Any card source other than flickr keeps the message valid but marks
							// it unsupported.
							if(!_cs.equals("flickr"))
								_msgType = IndoonaType.MSGTYPE_UNSUPPORTED;
						}
					}
					else if(ct.equalsIgnoreCase("internal")) {
						_msgType = IndoonaType.MSGTYPE_UNSUPPORTED;
						_ready = true;
						// Returning here skips the _valid assignment below.
						return; // internal messages are never marked valid
					}
					else {
						_msgType = IndoonaType.MSGTYPE_UNSUPPORTED;
						_ready = true;
					}				
					// Reached by every recognized ct except internal, including the catch-all
					// unsupported branch.
					_valid = true; // this is an indoona message that we can parse
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Return the html representation of the message
	 * @return null in case of invalid result
	 */
	@Override
    public String toString() {
        // Later calls return the first non-null rendering; changing fields after that does not
        // change the output.
        if(_generatedString != null)
            return _generatedString;

		String res = null;
		
		if(_valid) {
			// Runs once, because _ready is set even when the cache has no preview, so a missing
			// preview is not retried and the broken-image fallback is used instead.
			if(!_ready && _previewID != null) {
			    _previewPath = downloadPreview(_previewID, _msgType); // try to download preview
			    _ready = true;
			}
			
			// Postcards and any other type without a case leave res null; that null is stored, so
			// the next call renders again.
			switch(_msgType) {
			    case MSGTYPE_TEXTMESSAGE:
			        res = _textmsg;
			        _outputContentType = "text/plain";
			        break;
				case MSGTYPE_GEOPOSITIONING:
					res = formatGeopositioning();
			        _outputContentType = "text/html";
					break;
				case MSGTYPE_PICTURE:
					if(_previewPath == null)
						_previewPath = BROKEN_PREVIEW_PICTURE;
					res = formatPicture();
                    _outputContentType = "text/html";
					break;
				case MSGTYPE_MOVIE:
					if(_previewPath == null)
						_previewPath = BROKEN_PREVIEW_VIDEO;
					res = formatMovie();
                    _outputContentType = "text/html";
					break;
				case MSGTYPE_FILE:
					res = formatFile();
                    _outputContentType = "text/html";
					break;
				case MSGTYPE_SOUND:
					res = formatSound();
                    _outputContentType = "text/html";
					break;
				case MSGTYPE_UNSUPPORTED:
					res = formatUnsupported();
                    _outputContentType = "text/plain";
					break;
				// not optimal: str data is not generated at parse time
			}
			_generatedString = res;
		}
		
		return res;
    }
	
	/**
	 * Return an html representation of the gps position
	 */
	private String formatGeopositioning() {		
		String res = "GEOPOSITIONING";
		
		// Create a valid position string with '.' as decimal separator
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
	    DecimalFormat df = new DecimalFormat("#.####", dfs);
		String position = df.format(_latitude) + "," + df.format(_longitude); // lat,lon string

		// building the script string
		String googleMapsThumb = "http://maps.googleapis.com/maps/api/staticmap?center=" + position + 
			"&zoom=13&size=50x50&maptype=roadmap&markers=size:small|color:0xff0000|" + position + "&sensor=false";
		// The rounded position string is also the cache key that getPreviewIcon uses; a cached
		// file replaces the remote static map image.
		File mapPreview = MessagingPlusCache.getGMapsPreview(position);
		if(mapPreview != null)
		    googleMapsThumb = "file:///" + mapPreview.getAbsolutePath();
		
		String sender = "(A)";
		try {
			// The contact name is URL-encoded, e.g. a space becomes +, and (A) is used when there
			// is no name.
			if(_contactName != null)
				sender = URLEncoder.encode(_contactName, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			/* This should not happen, as we just specified the UTF-8 charset */
		}
		// Unlike the thumbnail, this link uses the unrounded coordinates and the default locale's
		// language code.
		String googleMaps = "http://maps.google.com/maps?q=" + sender + "@" + _latitude + "," + _longitude +
			"&mrt=loc&z=15&hl=" + Locale.getDefault().getLanguage();
		
		String previewAsImage = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" background=\""
			+ "bundle://4.0:1/resources/images/jalletec/CHAT/PREVIEWBACKGROUND.png\"><tr><td height=\"60\" width=\"60\" align=\"center\" valign=\"middle\">"
			+ "<a href=\"" + googleMaps + "\"><img alt=\"" + GuiActivator.getResources().getI18NString("service.gui.OPEN_IN_BROWSER") +
			"\" border=\"0\" src=\"" + googleMapsThumb + "\"></img></a></td></tr></table>";
		
		// The same link serves as both the image anchor and the button's form action.
		String showButton = "<form action=\"" + googleMaps + "\"><input type=\"submit\" value=\""
			+ GuiActivator.getResources().getI18NString("jalletec.messagingplus.SHOWLOC") + "\"></form>";
		
		res = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td>" + previewAsImage + "</td>"
			+ "<td width=\"10\"></td>"
			+ "<td>" + showButton + "</td>" 
			+ "</tr>"
			+ "</table>";
		
		return res;
	}
	
	/**
	 * Generate html for picture messages
	 */
	private String formatPicture() {
		
		String res = "PICTURE";
		
		// Builds an indoona: pseudo-URL carrying file ID, size, preview ID and file name. String
		// arguments are HTML-escaped so quotes cannot close the href, and the name is URL-encoded
		// before that; the size is numeric and needs no escaping.
		String action = "indoona:openpicture('" + escapeHtml(_fileID) + "','" + _fileSize + "','" + escapeHtml(_previewID) + "','" 
					+ escapeHtml(JalletecUtils.urlEncode(_fileName)) + "')";
		
		// _previewPath is either the escaped cached file URL or the broken-picture constant set by
		// toString.
		String previewAsImage = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" background=\""
			+ "bundle://4.0:1/resources/images/jalletec/CHAT/PREVIEWBACKGROUND.png\"><tr><td height=\"60\" width=\"60\" align=\"center\" valign=\"middle\">"
			+ "<a href=\"" + action
			+ "\"><img border=\"0\" src=\"" + _previewPath
			+ "\"></img></a></td></tr></table>";
		
		String showButton = "<form action=\"" + action + "\"><input type=\"submit\" value=\"" 
			+ GuiActivator.getResources().getI18NString("jalletec.messagingplus.SHOWPIC") + "\"></form>";
		
		// The file size is shown under the button via GuiUtils.formatFileSize.
		res = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td>" + previewAsImage + "</td>"
			+ "<td width=\"10\"></td>"
			+ "<td>&nbsp;<br>" + showButton + "<br><i><font size=\"-1\">" + GuiUtils.formatFileSize(_fileSize) + "</font></i></td>" 
			+ "</tr>"
			+ "</table>";
		
		return res;
	}
	
	/**
	 * Generate html for video messages
	 */
	private String formatMovie() {
		
		String res = "MOVIE";
		
		// Same argument layout as the picture action plus the duration, appended as a number.
		String action = "indoona:openmovie('" + escapeHtml(_fileID) + "','" + _fileSize 
			+ "','" + escapeHtml(_previewID) + "','" + escapeHtml(JalletecUtils.urlEncode(_fileName)) + "','" + _fileDuration + "')";
		
		String previewAsImage = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" background=\""
				+ "bundle://4.0:1/resources/images/jalletec/CHAT/PREVIEWBACKGROUND.png\"><tr><td height=\"60\" width=\"60\" align=\"center\" valign=\"middle\">"
				+ "<a href=\"" + action
				+ "\"><img border=\"0\" src=\"" + _previewPath
				+ "\"></img></a></td></tr></table>";
		
		String showButton = "<form action=\"" + action + "\"><input type=\"submit\" value=\"" 
			+ GuiActivator.getResources().getI18NString("jalletec.messagingplus.SHOWMOV") + "\"></form>";
		
		// The caption combines the localized duration label, the formatted duration and the file
		// size.
		res = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td>" + previewAsImage + "</td>"
			+ "<td width=\"10\"></td>"
			+ "<td>&nbsp;<br>" + showButton + "<br><i>"
			+ "<font size=\"-1\">" + GuiActivator.getResources().getI18NString("service.gui.DURATION")
			+ ": " + GuiUtils.formatTime(_fileDuration)
			+ " - " + GuiUtils.formatFileSize(_fileSize) + "</font></i></td>" 
			+ "</tr>"
			+ "</table>";
		
		return res;
	}
	
	/**
	 * Generate html for file messages
	 */
	private String formatFile() {
		
		String res = "FILE";
		
		// Default icon used when the cache has no type icon for this file.
		String previewPath = "bundle://4.0:1/resources/images/impl/gui/common/defaultFileIcon.png";
		File f = MessagingPlusCache.getDefaultIcon(_fileID, _fileName);
		if(f != null) {
		    // Escaped here because the path goes into the action and the img src without further
		    // escaping.
		    previewPath = escapeHtml("file:///" + f.getAbsolutePath());
		}
		
		// Unlike pictures, the third argument is the icon path rather than a preview ID.
		String action = "indoona:openfile('" + escapeHtml(_fileID) + "','" + _fileSize 
						+ "','" + previewPath + "','" + escapeHtml(JalletecUtils.urlEncode(_fileName)) + "')";
		
		String previewAsImage = "<table cellpadding=\"1\" cellspacing=\"0\" border=\"0\" ><tr><td><a href=\"" 
			+ action + "\"><img border=\"0\" src=\"" + previewPath + "\"></img></a></td></tr></table>";
		
		String showButton = "<form action=\"" + action + "\"><input type=\"submit\" value=\"" 
			+ GuiActivator.getResources().getI18NString("jalletec.messagingplus.SHOWFILE") + "\"></form>";
		
		// A second row shows the escaped file name and size under the button.
		res = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td>" + previewAsImage + "</td>"
			+ "<td width=\"10\"></td>"
			+ "<td>" + showButton + "</td></tr>"
			+ "<tr><td colspan=\"2\"></td><td><i><font size=\"-1\">" + escapeHtml(_fileName) + " " + GuiUtils.formatFileSize(_fileSize) + "</font></i></td></tr>"
			+ "</table>";
		
		return res;
	}
	
	/**
	 * Generate html for sound messages
	 */
	private String formatSound() {
		
		String res = "SOUND";
		
		// Sounds always use a fixed speaker icon; no preview is looked up.
		String previewPath = "bundle://4.0:1/resources/images/jalletec/CHAT/altoparlante.png";
		
		// Carries the duration as a fifth argument, as movie actions do.
		String action = "indoona:opensound('" + escapeHtml(_fileID) + "','" + _fileSize 
			+ "','" + previewPath + "','" + escapeHtml(JalletecUtils.urlEncode(_fileName)) + "','" + _fileDuration + "')";
		
		String previewAsImage = "<table cellpadding=\"1\" cellspacing=\"0\" border=\"0\" ><tr><td><a href=\"" 
			+ action + "\"><img border=\"0\" src=\"" + previewPath + "\"></img></a></td></tr></table>";
		
		String showButton = "<form action=\"" + action + "\"><input type=\"submit\" value=\"" 
			+ GuiActivator.getResources().getI18NString("jalletec.messagingplus.SHOWSOUND") + "\"></form>";
		
		res = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr><td>" + previewAsImage + "</td>"
			+ "<td width=\"10\"></td>"
			+ "<td>" + showButton + "</td></tr>"
			+ "<tr><td colspan=\"2\"></td><td><i><font size=\"-1\">" + GuiActivator.getResources().getI18NString("service.gui.DURATION")
			+ ": " + GuiUtils.formatTime(_fileDuration)
			+ " - " + GuiUtils.formatFileSize(_fileSize) + "</font></i></td></tr>"
			+ "</table>";
		
		return res;		
	}
	
	/**
	 * Generate text for unsupported messages
	 */
	private String formatUnsupported() {

		String res;
		
		// toString pairs this text with the text/plain output type.
		res = "UNSUPPORTED";
		
		return res;
	}
	
	/**
	 * Encode text for use inside html content or attribute values
	 */
	private static String escapeHtml(String s) {
		// A null input yields null, which string concatenation in the callers renders as the text
		// null.
		if(s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Escapes the five characters that matter in element text and quoted attributes, e.g.
			// a'b&c becomes a&#39;b&amp;c; every other character passes through.
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Return the local html path of the preview
	 * @param previewID
	 * @param type
	 * @return null in case of error
	 */
	private String downloadPreview(String previewID, IndoonaType type) {
		
		// Null means the cache returned no file, and toString then falls back to a broken-preview
		// image.
		File f = MessagingPlusCache.getPreview(previewID);
		if(f == null)
		    return null;
		
		// Returned escaped because callers put it straight into an img src attribute.
		return escapeHtml("file:///" + f.getAbsolutePath());
	}
	
	/**
	 * Return the message type
	 * @return undefined if the message contentType is wrong or can't be parsed
	 */
	public IndoonaType getMsgType() {
		return _msgType;
	}
	
	public String getOutputContentType() {
	    // The output type is set only by toString, so rendering happens here on demand; it stays
	    // null for messages that render null.
	    if(_outputContentType == null)
	        toString();
	    return _outputContentType;
	}
	
	/**
	 * Check if the message is an indoona valid message.
	 * This doesn't involve if the message type is supported or not.
	 */
	public boolean isValid() {
		return _valid;
	}
	
	/**
	 * Is the message supported?
	 */
	public boolean isSupported() {
		// Since parseMessage sets a concrete type for every valid message, an undefined type never
		// passes this check.
		return _valid && !_msgType.equals(IndoonaType.MSGTYPE_UNSUPPORTED);
	}
	
	/**
	 * Is this message a file data?
	 */
	public boolean viewAsComponent() {
		// True for supported geopositioning, picture, movie, file, sound and postcard messages.
		return isSupported() && !_msgType.equals(IndoonaType.MSGTYPE_TEXTMESSAGE);
	}
	
	public Date getMsgDate() {
		return _msgDate;
	}
	
	public String getMsgDateString() {
		return _msgDateString;
	}
	
	public String getFileID() {
		return _fileID;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public String getPreviewID() {
		return _previewID;
	}
	
	public int getDuration() {
		return _fileDuration;
	}
	
	public long getSize() {
		return _fileSize;
	}
	
	public String getContactName() {
		return _contactName;
	}
	
	public boolean hasBackgroundPreview() {
		// Types whose UI shows an image beside them; text, undefined and unsupported messages have
		// none.
		return (_msgType == IndoonaType.MSGTYPE_MOVIE 
			|| _msgType == IndoonaType.MSGTYPE_PICTURE
			|| _msgType == IndoonaType.MSGTYPE_GEOPOSITIONING
			|| _msgType == IndoonaType.MSGTYPE_SOUND
			|| _msgType == IndoonaType.MSGTYPE_FILE
			|| _msgType == IndoonaType.MSGTYPE_PCARD);
	}

	// retrieves an image preview for the message
	public ImageIcon getPreviewIcon() {
		// Branch order matters: a preview ID wins over the type, so pictures and movies use their
		// cached preview.
		File f = null;
		if(_previewID != null) {
		    f = MessagingPlusCache.getPreview(_previewID);
		} else if(_msgType == IndoonaType.MSGTYPE_FILE) {
		    f = MessagingPlusCache.getDefaultIcon(_fileID, _fileName);
		    if(f == null) {
		        // Files without a cached type icon fall back to the default file icon instead of
		        // null.
		        return new ImageIcon(ImageLoader.getImage(ImageLoader.DEFAULT_FILE_ICON));
		    }
		} else if(_msgType == IndoonaType.MSGTYPE_SOUND) {
		    return new ImageIcon(ImageLoader.getImage(ImageLoader.CHAT_SPEAKER_ICON));
		} else if(_msgType == IndoonaType.MSGTYPE_PCARD) {
		    // Postcards first try the PNG stored by cachePostcardPreviewIco, then a generic
		    // postcard icon.
		    ImageIcon ico = getPreviewCacheIco();
		    if(ico != null)
		        return ico;
		    
		    return new ImageIcon(ImageLoader.getImage(ImageLoader.CHAT_PCARD_ICON));
		} else if(_msgType == IndoonaType.MSGTYPE_GEOPOSITIONING) {
		    // Create a valid position string with '.' as decimal separator
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            // Must format the position exactly as formatGeopositioning does, since the string is
            // the cache key.
            DecimalFormat df = new DecimalFormat("#.####", dfs);
            String position = df.format(_latitude) + "," + df.format(_longitude); // lat,lon string
            f = MessagingPlusCache.getGMapsPreview(position);
		}
		
		// Reached with null when the cache holds no preview or map image, and for text and
		// unsupported messages.
		if(f == null) // not found
		    return null;
		
        try {
            return new ImageIcon(f.toURI().toURL());
        } catch(MalformedURLException e) {
            logger.error(e);
        }
		
		return null;
	}
	
	public String getGoogleMapsLink() {
		// Kept only if UTF-8 encoding throws; otherwise the contact name is used encoded.
		String sender = "a";
		try {
			sender = URLEncoder.encode(_contactName, "UTF-8");
		} catch(UnsupportedEncodingException e) { 
			/* This should not happen, as we just specified the UTF-8 charset */ }
		// Same link shape as the one built in formatGeopositioning.
		return "http://maps.google.com/maps?q=" + sender + "@" + _latitude + "," + _longitude 
			+ "&mrt=loc&z=15&hl=" + Locale.getDefault().getLanguage();
	}
	
	public String getTypeString() {
		// Only picture, movie and sound map to their own constants; every other type, including
		// text, maps to FILE.
		switch(_msgType) {
			case MSGTYPE_PICTURE :
				return SendFileDialog.FOTO;
			case MSGTYPE_MOVIE :
				return SendFileDialog.VIDEO;
			case MSGTYPE_SOUND :
				return SendFileDialog.AUDIO;
			default :
				return SendFileDialog.FILE;
		}
	}
	
	public String getPostcardID() {
		return _cardID;
	}
	
	public String getPCAuthor() {
		return _author;
	}
	
	public boolean getCC() {
		return _cc;
	}
	
	public String getPostcardAudioID() {
		return _audioFileID;
	}
	
	public String getTextMessage() {
		return _textmsg;
	}
	
	/**
	 * Evaluated once when the class is initialized, so the history service and provider account it
	 * calls into must be available before the class is first used. The path ends with a separator
	 * so a contact address can be appended.
	 */
	private static String msgDirPath = JalletecAuthenticationClient.HOME_DIR_PATH + "history_ver1.0"
		+ File.separator + "messages" + File.separator + "default" + File.separator 
		+ GuiActivator.getMetaHistoryService().readableHash(WiphoneVCard.getWiphoneProvider().getAccountID().getAccountUniqueID())
		+ File.separator;
	
	private File getPreviewPostCardName() {
		
		// One directory per contact address, created on demand.
		String cacheDirPath = msgDirPath + _contactAddress;
		File f = new File(cacheDirPath);
		if(!f.exists())
    		f.mkdirs();
		
		// The name is the hash of the date's toString text followed by the raw message, so names
		// are decimal integers, possibly negative; the same date text and message are needed to
		// find a stored icon again.
		f = new File(cacheDirPath, Integer.toString((_msgDate + _message).hashCode()));
		return f;
	}
	
	public void cachePostcardPreviewIco(ImageIcon ico) {
		File f = getPreviewPostCardName();
		// Scaled to fit within 50 by 50 before being written as PNG.
		Image i = ImageUtils.scaleImageWithinBounds(ico.getImage(), 50, 50);
		BufferedImage img = ImageUtils.getBufferedImage(i);
		try {
			// Write failures are logged and not rethrown, so getPreviewIcon then finds no cached
			// file and uses the generic postcard icon.
			ImageIO.write(img, "png", f);
		} catch(IOException e) {
		    logger.error(e);
		}
	}
	
	private ImageIcon getPreviewCacheIco() {
		File f = getPreviewPostCardName();
		// Null when nothing has been cached for this message, letting the caller choose a
		// fallback.
		if(f.exists()) {
			try {
				return new ImageIcon(ImageUtils.getBufferedImage(f.toURI().toURL()));
			} catch (MalformedURLException e) {
			    logger.error(e);
			}
		}
		return null;
	}
	
	public ChatMessage getChatMessage() {
		return _chatMessage;
	}
}
