package org.jitsi.impl.unittest;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;

/**
 * Checks of the SQL that code under test builds.
 */
public class StringAssertUtils
{
    /**
     * @param query an "INSERT INTO table (col, ...) VALUES (...)" statement
     * @return its columns, in order
     */
    public static Vector<String> getSQLInsertQueryColumns(String query)
    {
        Matcher m = Pattern.compile("(?is)^\\s*INSERT\\s+INTO\\s+\\w+\\s*\\(([^)]*)\\)\\s*VALUES")
                           .matcher(query);
        Assert.assertTrue("Not an insert: " + query, m.find());
        Vector<String> columns = new Vector<>();
        for (String column : m.group(1).split(","))
        {
            columns.add(column.trim());
        }
        return columns;
    }

    /**
     * Checks that a statement deletes from a table.
     *
     * @param query the statement
     * @param table the table
     */
    public static void assertDeleteQuery(String query, String table)
    {
        Assert.assertTrue("Not a delete from " + table + ": " + query,
            Pattern.compile("(?is)^\\s*DELETE\\s+FROM\\s+" + Pattern.quote(table) + "\\b")
                   .matcher(query).find());
    }

    /**
     * Whether the text holds the entry "key: value" (or "key:value"), the key
     * and value each standing whole, ignoring case.
     *
     * @param text the text
     * @param key the key of the entry
     * @param value the value of the entry
     * @return whether the entry is there
     */
    public static boolean menuEntryCheckCaseInsensitive(String text, String key, String value)
    {
        java.util.regex.Pattern entry = java.util.regex.Pattern.compile(
            "(^|[\\s|])" + java.util.regex.Pattern.quote(key) + ":\\s*"
            + java.util.regex.Pattern.quote(value) + "($|[\\s|])",
            java.util.regex.Pattern.CASE_INSENSITIVE);
        return text != null && entry.matcher(text).find();
    }
}
