package net.java.dalvinix.communicator.service.contactsource;

import java.util.*;

/**
 * A detail of a source contact (a number, an address...), with its category
 * and sub-categories.
 */
public class ContactDetail
{
    /**
     * The categories of details.
     */
    public enum Category
    {
        /** A phone number. */
        Phone,

        /** An e-mail address. */
        Email,

        /** An instant messaging address. */
        InstantMessaging,

        /** A postal address. */
        Address,

        /** A name. */
        Personal,

        /** An organisation. */
        Organization
    }

    /**
     * The sub-categories of details.
     */
    public enum SubCategory
    {
        /** Home. */
        Home,

        /** Work. */
        Work,

        /** Mobile. */
        Mobile,

        /** Fax. */
        Fax,

        /** Other. */
        Other
    }

    /** The value of the detail. */
    private final String contactDetailValue;

    /** The category of the detail, may be null. */
    private final Category category;

    /** The sub-categories of the detail. */
    private final Collection<SubCategory> subCategories = new LinkedList<>();

    /**
     * Creates a detail with no category.
     *
     * @param contactDetailValue the value
     */
    public ContactDetail(String contactDetailValue)
    {
        this(contactDetailValue, null, null);
    }

    /**
     * Creates a detail of a category.
     *
     * @param contactDetailValue the value
     * @param category the category
     */
    public ContactDetail(String contactDetailValue, Category category)
    {
        this(contactDetailValue, category, null);
    }

    /**
     * Creates a detail of a category and sub-categories.
     *
     * @param contactDetailValue the value
     * @param category the category
     * @param subCategories the sub-categories, may be null
     */
    public ContactDetail(String contactDetailValue, Category category,
                         SubCategory... subCategories)
    {
        this.contactDetailValue = contactDetailValue;
        this.category = category;
        if (subCategories != null)
        {
            for (SubCategory subCategory : subCategories)
            {
                if (subCategory != null && !this.subCategories.contains(subCategory))
                    this.subCategories.add(subCategory);
            }
        }
    }

    /**
     * Returns the value of the detail.
     *
     * @return the value
     */
    public String getDetail()
    {
        return contactDetailValue;
    }

    /**
     * Returns the category of the detail.
     *
     * @return the category, may be null
     */
    public Category getCategory()
    {
        return category;
    }

    /**
     * Returns the sub-categories of the detail.
     *
     * @return the sub-categories
     */
    public Iterator<SubCategory> getSubCategories()
    {
        return Collections.unmodifiableCollection(subCategories).iterator();
    }

    /**
     * Whether the detail has a sub-category.
     *
     * @param subCategory the sub-category
     * @return whether it has
     */
    public boolean containsSubCategory(SubCategory subCategory)
    {
        return subCategories.contains(subCategory);
    }

    @Override
    public String toString()
    {
        return contactDetailValue;
    }
}
