/*
 * Keeps a static, file-backed set of hashes of contacts that have been imported, used to spot
 * duplicates across imports. The file is loaded once when the class is first used.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;

public class ImportedContactsHashes {
	private static HashMap<String, String> importedContacts = new HashMap<String, String>();
	
	static
	{
		// Runs when the class is initialized. A missing or unreadable file leaves the set empty.
		loadImportedContacts();
	}
	
	private static synchronized void loadImportedContacts()
	{
		importedContacts.clear();

		String f = JalletecUtils.getImportedContactsFileName();
		
		BufferedReader br = null;
 
		try
		{
			String thisLine;
	 
			br = new BufferedReader(new FileReader(f));
			while ((thisLine = br.readLine()) != null)
			{
				// Each line is split at the first comma only. "abc,1" gives key "abc" and value
				// "1", while "a,b,c" gives key "a" and value "b,c". Lines with no comma are
				// ignored.
				String[] kv = thisLine.trim().split(",", 2);
				if (kv.length == 2) {
					importedContacts.put(kv[0], kv[1]);
				}
			}
		} catch (IOException ioe)
		{
		} finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Marks unsaved changes. saveImportedContacts skips writing while this flag is false.
	 */
	static boolean changed = false;
	public static synchronized void Reset()
	{
		// Reset and Remove save at once, while Add only sets the flag.
		importedContacts.clear();
		changed = true;
		saveImportedContacts();
	}

	public static boolean Contains(String hash)
	{
		return importedContacts.containsKey(hash);
	}
	public static synchronized void Add(String hash)
	{
		importedContacts.put(hash,"1");
		changed = true;
	}
	public static synchronized void Remove(String uid)
	{
		importedContacts.remove(uid);
		changed = true;
		saveImportedContacts();
	}
	
	public static synchronized void saveImportedContacts()
	{

		if(changed == false)
			return;
		
		String f = JalletecUtils.getImportedContactsFileName();
		BufferedWriter br = null;
		try
		{
			String thisLine;
			// FileWriter replaces the whole file, writing one "key,value" line per entry with CRLF
			// endings.
			br = new BufferedWriter(new FileWriter(f));
			for(String k : importedContacts.keySet())
			{
				thisLine = k + "," + importedContacts.get(k) + "\r\n";
				br.write(thisLine);
			}
		} catch (IOException ioe)
		{
		} finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				} catch (IOException e) { }
			}
		}
	}
}
