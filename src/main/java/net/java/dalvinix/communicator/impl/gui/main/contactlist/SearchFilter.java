package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * The filter of the contact list search field. Its pattern finds the first
 * word typed anywhere in a name, and each further word at the start of a
 * later word of the name, ignoring case, accents and apostrophes; what is
 * typed is taken literally.
 */
public class SearchFilter
{
    /**
     * The text typed in the search field.
     */
    private String filterString = "";

    /**
     * The pattern names are matched against.
     */
    private Pattern metaContactPattern = Pattern.compile("");

    /**
     * Sets the text to search for and makes its pattern.
     *
     * @param filterString the text typed in the search field
     */
    public void setFilterString(String filterString)
    {
        this.filterString = filterString == null ? "" : filterString.trim();

        StringBuilder regex = new StringBuilder();
        String[] words = normalize(this.filterString).split("\\s+");
        for (int i = 0; i < words.length; i++)
        {
            if (i > 0)
            {
                regex.append(".*\\s");
            }
            regex.append(Pattern.quote(words[i]));
        }
        metaContactPattern = Pattern.compile(regex.toString(),
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * @return the text searched for
     */
    public String getFilterString()
    {
        return filterString;
    }

    /**
     * @return the pattern (normalized) names are searched with
     */
    public Pattern getMetaContactPattern()
    {
        return metaContactPattern;
    }

    /**
     * @param text a name or a search text
     * @return the text without accents and apostrophes, as searches compare
     * it
     */
    public static String normalize(String text)
    {
        if (text == null)
            return "";
        return Normalizer.normalize(text, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .replaceAll("['\u2019]", "");
    }

    /**
     * @param text a name, number or address
     * @return whether the search finds it
     */
    public boolean matches(String text)
    {
        return text != null && metaContactPattern.matcher(normalize(text)).find();
    }
}
