/*
 * Parses a request string of the form command?key=value&... into fields and stamps it with its
 * creation time. It then builds a JSONP reply that wraps a result and a message in the caller's
 * callback name, logging a summary. Equality and hashing use only the command and the request id.
 */
package jalletec;

import java.util.ArrayList;
import java.util.Date;

import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Command {

    String        request_  = null;
    String        command_  = "";
    String        id_       = null;
    String        key_      = "";
    String        jsonp_    = null;
    String        userid_   = null;
    String        to_       = "";
    String        text_     = "";
    String        what_     = "";
    String        screenName_ = "";
    int           delay_    = 0;
    boolean       postcard_ = false;
    long          ts_       = 0;

    private static final String KEY_REQUEST_ID_STRING = "request-id";
    private static final String KEY_SECRET_KEY_STRING = "secret-key";
    private static final String KEY_REQUEST_TYPE_STRING = "request-type";
    private static final String KEY_RESPONSE_STRING = "response";
    private static final String KEY_RESULT_STRING = "result";
    private static final String KEY_MESSAGE_STRING = "message";

    private static final String STRING_CONNECTION_ERROR = "connectionError";
    private static final String STRING_CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String STRING_CONNECTION_CLOSED = "connectionClosed";

    
    Command(String cmdstr)
    {
        String log = "";

        // Only the first '?' splits the command from its parameters. Without a '?', every field
        // keeps its default and command_ stays empty. Example: "send?request-id=7&to=12" gives
        // command_ "send", id_ "7" and to_ "12".
        int idx = cmdstr.indexOf("?");
        if (idx != -1) {
            command_ = cmdstr.substring(0, idx);
            log += command_ + ", ";
            String[] params = cmdstr.substring(idx + 1).split("\\&");
            for (String p : params) {
                // A pair without '=' is ignored. The key runs up to the first '=', so a value may
                // itself contain '='.
                idx = p.indexOf("=");
                if (idx != -1) {
                    String key = p.substring(0, idx);
                    String val = p.substring(idx + 1);
                    if (key.equals(KEY_REQUEST_ID_STRING)) {
                        id_ = val;
                    } else if (key.equals(KEY_SECRET_KEY_STRING)) {
                        key_ = val;
                    } else if (key.equals("jasonp")) {
                        jsonp_ = val;
                    } else if (key.contains("callback")) {
                        jsonp_ = val;
                    } else if (key.equals("userid")) {
                        // An empty userid leaves userid_ null rather than empty.
                        if(val.length() > 0)
                            userid_ = JalletecUtils.urlDecode(val);
                    } else if (key.equals("to")) {
                        to_ = JalletecUtils.urlDecode(val);
                        log += "to: " + JalletecUtils.cleanLogNumber(to_) + ", ";
                    } else if (key.equals("text")) {
                        text_ = JalletecUtils.urlDecode(val);
                    } else if (key.equals("postcard")) {
                        // Boolean.valueOf is true only for "true", in any case; any other value
                        // gives false.
                        postcard_ = Boolean.valueOf(val);
                    } else if (key.equals("what")) {
                        what_ = val;
                        log += "what: " + what_ + ", ";
                    } else if (key.equals("delay")) {
                        // A non-numeric delay throws NumberFormatException out of the constructor.
                        delay_ = Integer.valueOf(val);
                    } else if (key.equals("screenName")) {
                        screenName_ = JalletecUtils.urlDecode(val);
                        log += "scrname: " + screenName_ + ", ";
                    }
                }
            }
        }

        // Creation time in epoch milliseconds, which isOld compares against.
        Date d = new Date();
        ts_ = d.getTime();
    }

    boolean isOld(long delay)
    {
        Date d = new Date();
        // Strictly greater: with ts_ 1000 and delay 500, the result is false at 1500 and true at
        // 1501.
        if(d.getTime() > ts_ + delay)
            return true;
        return false;
    }

    boolean isGetStatus()
    {
        return command_.equals("getAppStatus");
    }

    String createResponse(String status, Object inputObject)
    {
        // Returns an empty string unless a callback name is present and made only of letters,
        // digits, '_', '$' and '.'. This limits what gets written in front of the JSON.
        if (jsonp_ == null || !jsonp_.matches("[A-Za-z0-9_$.]+")) {
            return "";
        }

        String log = "";

        JSONObject responseObject = new JSONObject();
        JSONObject resultObject = new JSONObject();
        try
        {
            if(inputObject instanceof String)
            {
                String inputString = (String)inputObject;
                // These three connection states override the caller's status with result "Error"
                // and message "Installed".
                if (inputString.equals(STRING_CONNECTION_ERROR)
                 || inputString.equals(STRING_CONNECTION_TIMEOUT)
                 || inputString.equals(STRING_CONNECTION_CLOSED))
                {
                    resultObject.put(KEY_RESULT_STRING, "Error");
                    resultObject.put(KEY_MESSAGE_STRING, "Installed");
                }
                else
                {
                    resultObject.put(KEY_RESULT_STRING, status);
                    resultObject.put(KEY_MESSAGE_STRING, inputString);
                }
            }
            else if (inputObject instanceof ArrayList)
            {
                @SuppressWarnings("unchecked")
				ArrayList<Object> inputArrayList = (ArrayList<Object>)inputObject;
                JSONArray inputJSONArray = new JSONArray(inputArrayList);
                resultObject.put(KEY_RESULT_STRING, status);
                resultObject.put(KEY_MESSAGE_STRING, inputJSONArray);
            }

            responseObject.put(KEY_RESPONSE_STRING, resultObject);
            responseObject.put(KEY_REQUEST_TYPE_STRING, command_);
            responseObject.put(KEY_SECRET_KEY_STRING, key_);
            // org.json drops a key whose value is null, so the reply has no request-id when none
            // was parsed.
            responseObject.put(KEY_REQUEST_ID_STRING, id_);

            log += "cmd: " + command_;
            if(screenName_.length() > 0)
                log += ", scrname: " + screenName_;
            if(to_.length() > 0)
                log += ", to: " + JalletecUtils.cleanLogNumber(to_);
            if(what_.length() > 0)
                log += ", what: " + what_;

            // Logs only the message part of the result JSON: from "message" up to ,"result" when
            // that comes later, otherwise to the end. If "message" is absent, the whole string is
            // logged.
            int stIdx = resultObject.toString().indexOf("\"" + KEY_MESSAGE_STRING + "\"");
            int enIdx = resultObject.toString().indexOf("," + "\"" + KEY_RESULT_STRING + "\"");
            log += ", resp: " +
                    JalletecUtils.cleanLogNumber(stIdx < 0 ? resultObject.toString()
                        : enIdx > stIdx ? resultObject.toString().substring(stIdx, enIdx)
                        : resultObject.toString().substring(stIdx));
    
            DaemonCommandHandler.logger.info(log);
        }
        catch(JSONException ex)
        {
            // After a JSON error, the reply is still produced from whatever was added before the
            // failure.
            DaemonCommandHandler.logger.error(ex);
        }

        String outputResponse = responseObject.toString();

        // Wraps the JSON in a call, for example cb({"response":{...},...}).
        String jsonpResponse = (String) String.format("%1$s(%2$s)", jsonp_,
                outputResponse);
        
        return jsonpResponse;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same class, so subclasses never compare equal.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Command other = (Command) obj;
        // Only command_ and id_ take part; two requests that differ just in other parameters are
        // equal.
        if ((this.command_ == null) ? (other.command_ != null) : !this.command_.equals(other.command_))
        {
            return false;
        }
        if ((this.id_ == null) ? (other.id_ != null) : !this.id_.equals(other.id_))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields as equals, keeping the two consistent.
        int hash = 7;
        hash = 41 * hash + (this.command_ != null ? this.command_.hashCode() : 0);
        hash = 41 * hash + (this.id_ != null ? this.id_.hashCode() : 0);
        return hash;
    }

    public String getID()
    {
        return id_;
    }

    public String getUserID()
    {
        return userid_;
    }

    public String getCommand()
    {
        return command_;
    }

    public String getTo()
    {
        return to_;
    }

    public String getText()
    {
        return text_;
    }

    public boolean openPostcard()
    {
        return postcard_;
    }

    @Override
    public String toString()
    {
        return "Command{" + "request_=" + request_ + ", command_=" + command_ + ", id_=" + id_ + ", key_=" + key_ + ", jsonp_=" + jsonp_ + ", userid_=" + userid_ + ", to_=" + to_ + '}';
    }

    String getScreenName()
    {
        return screenName_;
    }
    
    String getWhat()
    {
        return what_;
    }
}
