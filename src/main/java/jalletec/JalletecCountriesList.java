/*
 * Downloads a country list when getInstance is first called, from the URL given by the main
 * configuration, and keeps the entries in a map keyed by two-letter ISO code. Lookups by ISO
 * return the country or its name or prefix. getCountriesList renders every entry through a format
 * string and sorts the result.
 */
package jalletec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Singleton
 */
public class JalletecCountriesList
{

    private HashMap<String,Country> ISO2Country = new HashMap<String,Country>();
    private int count = 0;
    private int maxPrefixLen = 0;
	private String localCountryCode = null;
    private static JalletecCountriesList instance_ = null;
	private static final Logger logger = Logger.getLogger(JalletecCountriesList.class.getName());
   

	/**
	 * If construction throws, the error is logged and null is returned; instance_ stays null, so
	 * the next call tries the download again.
	 */
	public static synchronized JalletecCountriesList getInstance(){
		if (instance_ == null){
			try {
				instance_ = new JalletecCountriesList();
			}
			catch(Exception ex){
				logger.error(ex);
			}
		}
        
		return instance_;
	}
	
	
	private JalletecCountriesList()throws IOException {
		String language = null;

		// The default locale's language, e.g. "it", is passed to getPage, which sends it as the l
		// query parameter.
		language = Locale.getDefault().getLanguage();		

		// A null URL here, as when the configuration has no country list block, makes getPage
		// throw, so getInstance returns null.
		String countryListURL = JalletecMainConfiguration.getInstance().getCountryListURL();
		
		getPage(countryListURL, language);
	}

	/**
     * Downloads and parses the country list, one "ISO;prefix;name" entry per line.
     *
     * @param urlstr The url to the file containing the response.
     * @param lang language code to be used to obtain the page 
     * @throws IOException if there is a problem while getting the response
     */
	private void getPage(String urlstr,String lang)throws IOException {
		if (urlstr == null || lang == null)
			throw new IOException("[getPage] null parameters");

		URL url = new URL(urlstr+"?l="+lang);
		if (url == null)
			throw new IOException("[getPage] null parameters");
		// Only plain http is accepted; an https URL is rejected with an IOException.
		if (!(url.getProtocol() != null && url.getProtocol().equalsIgnoreCase("http")))
			throw new IOException("[getPage] invalid protocol in url "+urlstr);
		if (url.getHost() == null || url.getHost().length() == 0)
			throw new IOException("[getPage] invalid host in url "+urlstr);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("User-Agent", System.getProperty("sip-communicator.useragent"));
		conn.connect();
		
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8" ));
			try {
			
			String inLine;	
			while ((inLine = in.readLine()) != null){
				inLine = inLine.replaceAll("\r?\n$", ""); // remove newline
				inLine = inLine.trim();
				String[] parts = inLine.split(";");

				// Lines with fewer than three fields are skipped and any fields after the third
				// are ignored; e.g. "IT;39;Italy" gives ISO "IT", prefix "+39" and name "Italy".
				if (parts.length >= 3){
					String isoCode = parts[0].trim();
					String prefix = "+"+parts[1].trim();
					String name = parts[2].trim();

					Country c = new Country(isoCode, prefix, name);
					// An entry is kept only if its ISO is two upper-case letters, its prefix is a
					// plus followed by digits and its name is not empty. The first line for an ISO
					// wins, and later duplicates are dropped.
					if (isoCode.matches("[A-Z][A-Z]")
							&& prefix.matches("^\\+\\d+")
							&& name.length() > 0
							&& !ISO2Country.containsKey(isoCode)){
						ISO2Country.put(isoCode,c);
						// The length includes the plus sign, so "+39" records 3.
						if (prefix.length() > maxPrefixLen) maxPrefixLen = prefix.length();
						count = ISO2Country.size();
					}
				}
			}
			} finally {
				in.close();
				conn.disconnect();
			}
		}
		else
			throw new IOException ("Cannot load page '"+urlstr+"' response = "+Integer.toString(conn.getResponseCode())+" - "+conn.getResponseMessage());	
	}
    
	public int getCount(){return count;}
    

    /**
     * Stored keys are upper case, so a code such as "it" finds nothing and the name and prefix
     * helpers return null.
     */
    public Country getCountryByISO(String iso){
        return ISO2Country.get(iso);
    }

    public String getNameByISO(String iso){
        Country c = getCountryByISO(iso);
        return (c!=null)?c.name:null;
    }
    public String getPrefixByISO(String iso){
        Country c = getCountryByISO(iso);
        return (c!=null)?c.prefix:null;
    }

	/**
	 * format receives ISO, prefix and name as arguments 1 to 3; sorting is on the formatted text,
	 * so the default format orders the list by country name.
	 */
	public String[] getCountriesList(String format){
		ArrayList<String> rl =  new ArrayList<String>(count);
		if (format == null)
		    format = "%3$s (%2$s)"; // E.g. "Italy (+39)"


		Iterator it = ISO2Country.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry pair = (Map.Entry)it.next();
			Country c = (Country) pair.getValue();
			String fs = String.format(format, c.ISO,c.prefix,c.name);		    
			rl.add(fs);
		}

		Collections.sort(rl);

		return rl.toArray(new String[rl.size()]);
	}
}
