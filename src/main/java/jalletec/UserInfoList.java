/*
 * Builds, from a JSON reply keyed by screen name, a map from contact ID to UserInfo for each
 * contact whose screen name has an entry. The caller supplies contact ID to screen name pairs.
 * Each matching entry is parsed into a UserInfo and tagged with its contact ID, and it is kept
 * only if it yields a screen name.
 */
package jalletec;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoList
{
    public class UserInfo
    {
        private String avatarURL_ = null;
        private String screen_name_ = null;
        private String userID_ = null;

        /**
         * If screen_name is null or empty, every field stays null. Otherwise the name is
         * lower-cased, profile and avatars must exist or JSONException is thrown, and
         * avatar_large_url is read only when avatars is not empty.
         */
        public UserInfo(JSONObject json) throws JSONException
        {
            if ((!json.isNull("screen_name"))
                    && (!json.getString("screen_name").equals("")))
                screen_name_ = json.getString("screen_name").toLowerCase();
            if (screen_name_ == null)
                return;
            JSONObject profile = json.getJSONObject("profile");
            JSONObject avatars = profile.getJSONObject("avatars");

            avatarURL_ = avatars.length() > 0 ? avatars
                    .getString("avatar_large_url") : null;
        }

        public String getAvatarURL()
        {
            return avatarURL_;
        }

        public String getScreenName()
        {
            return screen_name_;
        }

        public void setContactID(String userid)
        {
            userID_ = userid;
        }

        public String getContactID()
        {
            return userID_;
        }
    }
    
    Map<String, UserInfo> userinfomap;

    public UserInfoList(String sjson, Map<String, String> useridsmap) throws JSONException
    {
        userinfomap = new HashMap<String, UserInfo>();
        
        
        JSONObject json = new JSONObject(sjson);
        JSONObject screen_name = null;
        if (!json.isNull("screen_name") 
                && !json.getString("screen_name").equals(""))
            screen_name = json.getJSONObject("screen_name");

        // The lookup uses each screen name exactly as given, while UserInfo stores it lower-cased;
        // e.g. {"c1":"Bob"} matches only a key "Bob" and maps c1 to a UserInfo named "bob".
        for (String cid : useridsmap.keySet())
        {
            String sn = useridsmap.get(cid);
            if (screen_name != null && screen_name.has(sn) && !screen_name.isNull(sn))
            {
                JSONObject userinfo = screen_name.getJSONObject(sn);
                UserInfo ui = new UserInfo(userinfo);
                String screenname = ui.getScreenName();
                ui.setContactID(cid);
                if (screenname != null)
                    userinfomap.put(cid, ui);
            }
        }
    }
    
    public Map<String, UserInfo> getUserInfos()
    {
        return userinfomap;
    }
}
