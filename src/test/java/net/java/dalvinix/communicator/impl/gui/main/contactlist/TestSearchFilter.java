package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.MetaContactListSource;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactSkeleton;
import net.java.dalvinix.communicator.service.protocol.Contact;

import org.junit.Assert;
import org.junit.Test;

public class TestSearchFilter {
	private Pattern mFilterPattern;
	private MetaContact metaContact;
	SearchFilter testSearchFilter = new SearchFilter();
	/**
	 * No contact list is wrapped; these tests only call isMatching on this source.
	 */
	MetaContactListSource metaContactListSource = new MockMetaContactListSource(null);

	//Test partial match functionality
	/**
	 * Test single character contact search
	 * 
	 */
	@Test
	public void testFirstCharacter() {
		Assert.assertTrue(searchStringMatchesContact("C", "Contact Name"));
	}
	/**
	 * Test single character contact search
	 * 
	 */
	@Test
	public void testSecondCharacter() {
		Assert.assertTrue(searchStringMatchesContact("o", "Contact Name"));
	}
	/**
	 * Test the full contact name
	 * 
	 */
	@Test
	public void testFullName() {
		Assert.assertTrue(searchStringMatchesContact("Contact Name", "Contact Name"));
	}
	/**
	 * Test that the search ignores case
	 * 
	 */
	@Test
	public void testLowerCase() {
		Assert.assertTrue(searchStringMatchesContact("contact name", "Contact Name"));
	}
	/**
	 * Test partial match at beginning of contact name
	 * 
	 */
	@Test
	public void testStartOfNames() {
		Assert.assertTrue(searchStringMatchesContact("C Na", "Contact Name"));
	}
	/**
	 * Test partial match at any point in contact name
	 * 
	 */
	@Test
	public void testPartialNames() {
		// "o" sits mid-word in "Contact", so a match need not start at a word boundary.
		Assert.assertTrue(searchStringMatchesContact("o Name", "Contact Name"));
	}
	/**
	 * Test name with apostrophe
	 * 
	 */
	@Test
	public void testApostrophe() {
		// The apostrophe in the display name must be ignored so that "name" matches "n'ame".
		Assert.assertTrue(searchStringMatchesContact("name", "Contact n'ame"));
	}
	/**
	 * Test name with accents
	 * 
	 */
	@Test
	public void testAccents() {
		// The accent must be ignored so that "name" matches "namé".
		Assert.assertTrue(searchStringMatchesContact("name", "Contact namé"));
	}
	/**
	 * Test number alias
	 * 
	 */
	@Test
	public void testNumbers() {
		Assert.assertTrue(searchStringMatchesContact("234", "12345"));
	}
	/**
	 * Test symbol alias
	 * 
	 */
	@Test
	public void testSymbols() {
		// The filter contains regex metacharacters such as ^, so this passes only if the filter
		// string is matched as literal text rather than as a pattern.
		Assert.assertTrue(searchStringMatchesContact("%^&", "$%^&*"));
	}
	/**
	 * Test matching Chinese characters
	 * 
	 */
	@Test
	public void testChineseCharacters() {
		Assert.assertTrue(searchStringMatchesContact("二三", "一二三四五"));
	}

	//Test filter failure
	/**
	 * Test wrong letter
	 * 
	 */
	@Test
	public void testWrongLetterFails() {
		Assert.assertFalse(searchStringMatchesContact("Z", "Contact Name"));
	}
	/**
	 * Test one wrong letter
	 * 
	 */
	@Test
	public void testOneWrongLetterFails() {
		// A single wrong character must fail; matching is not fuzzy.
		Assert.assertFalse(searchStringMatchesContact("Conzact Name", "Contact Name"));
	}
	/**
	 * Test missing space
	 * 
	 */
	@Test
	public void testFullNameNoSpaceFails() {
		// The space is significant, so dropping it must stop the match.
		Assert.assertFalse(searchStringMatchesContact("ContactName", "Contact Name"));
	}
	
	//Helper functions
	/**
	 * Quicker way to set up test and search for string in MetaContact
	 * 
	 */
	public boolean searchStringMatchesContact(String filterString, String displayName) {
		// construct the regular expression to match against
		testSearchFilter.setFilterString(filterString);
		
		// A new contact is built on each call, so no state carries over between searches.
		metaContact = new MockMetaContact(displayName);
		// The pattern is read after setFilterString, so it reflects this call's filter.
		mFilterPattern = testSearchFilter.getMetaContactPattern();

		return metaContactListSource.isMatching(mFilterPattern, metaContact);
	}
	
	private class MockMetaContactListSource extends MetaContactListSource {
		/**
	     * Creates an instance of <tt>ContactSourceService</tt> to wrap the given
	     * <tt>contactList</tt>.
	     *
	     * @param contactList the <tt>ContactList</tt> to wrap
	     */
		public MockMetaContactListSource(TreeContactList contactList) {
			super(contactList);
		}
		/**
	     * Initializes QA mode functionality
	     *
	     */
		@Override
		protected void getQAMode() {
        	// Forces QA mode off so every test runs in the same mode.
        	mQAMode = false;
        }
    }

    /**
     * Mock MetaContact that only returns a contact display name
     */
    private class MockMetaContact extends MetaContactSkeleton {
    	private String mDisplayName;
		private MockMetaContact(String displayName) {
			mDisplayName = displayName;
		}
		/**
	     * Return the display name of this contact.
	     * @return the display name of this contact.
	     */
	    @Override
		public String getDisplayName() {
	    	return mDisplayName;
	    }
	    //TODO: Figure out how to implement these methods
	    /**
	     * Returns an <tt>Iterator</tt> over all <tt>Contact</tt>s merged in this
	     * <tt>MetaContact</tt>.
	     *
	     * @return an <tt>Iterator</tt> over all <tt>Contact</tt>s merged in this
	     * <tt>MetaContact</tt>.
	     */
	    @Override
		public Iterator<Contact> getContacts() {
			// No protocol contacts are merged, so only the display name can produce a match.
			Iterator<Contact> contacts = new Iterator<Contact>() {
				   @Override
				   public Contact next() {
				       return null;
				   }
				   @Override
				   public boolean hasNext() {
				       return false;
				   }
				};
				return contacts;
		}

	    /**
	     * Returns a <tt>List</tt> containing all details of the specified class among
	     * all details for this <tt>MetaContact</tt>. This method is meant as a convenient
	     * accessor to all search (i.e. phone numbers, addresses, etc.).
	     *
	     * @param name the <tt>String</tt> that should be contained by the the detail string.
	     * @return a <tt>List</tt> containing all details containing candidate.
	     */
	    @Override
		public List<String> getDetails(String name){
	    	// An empty details list means no detail can produce a match.
	    	return new ArrayList<String>();
	    }
    }
}
