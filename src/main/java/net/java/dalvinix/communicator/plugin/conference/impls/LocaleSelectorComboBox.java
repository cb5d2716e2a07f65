package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Combobox to allow a user to select a language for the invite email.
 */
class LocaleSelectorComboBox extends JComboBox<String>
{
    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The {@link Logger} used by the {@link LocaleSelectorComboBox} class for
     * logging output.
     */
    private static final Logger sLog =
            Logger.getLogger(LocaleSelectorComboBox.class);

    /**
     * List of selectable locales. This list is the same order that the
     * locales appear in the combobox.
     */
    private final ArrayList<Locale> mLocales;

    /**
     * Invitation locale that's currently selected.
     */
    private Locale mCurrentLocale = null;

    /**
     * The name of a "fake" locale that we want to filter out of the list of
     * possible languages.
     */
    private final String INVALID_LOCALE_NAME = "plain";

    /**
     * Construct a new locale selector combobox.
     *
     * @param allLocales list of possible locales
     */
    LocaleSelectorComboBox(Iterator<Locale> allLocales)
    {
        mLocales = new ArrayList<>();

        while (allLocales.hasNext())
        {
            Locale locale = allLocales.next();
            // Locales are compared by toString(), so only one whose string is exactly "plain" is
            // dropped.
            if (!locale.toString().equals(INVALID_LOCALE_NAME))
            {
                mLocales.add(locale);
            }
        }

        // Labels are built in the same order as mLocales, so a combobox index is also an index
        // into mLocales.
        String[] localeLabels =
                mLocales.stream().
                map(Locale::getDisplayName).toArray(String[]::new);

        DefaultComboBoxModel<String> localeSelectorModel =
                new DefaultComboBoxModel<>(localeLabels);
        setModel(localeSelectorModel);

        mCurrentLocale = ConfigurationUtils.getEmailInviteLocale();
        // The initial selection is made before the listener is attached, so opening the box never
        // writes the configuration.
        localeSelectorModel.setSelectedItem(mCurrentLocale.getDisplayName());

        ItemListener listener = (ItemEvent ev) -> {
            // Relies on the combobox and mLocales sharing the same order.
            int index = getSelectedIndex();
            Locale oldValue = mCurrentLocale;
            mCurrentLocale = mLocales.get(index);

            // The listener runs for both the deselect and select events of one change. Both see
            // the new index, so this reference check lets only the first one save.
            if (oldValue != mCurrentLocale)
            {
                onSelectionChanged(mCurrentLocale);
            }

        };

        this.addItemListener(listener);
    }

    /*
     * Callback function for when the selection in the combobox changes.
     *
     * @param newValue The new value selected in the dropdown.
     */
    private void onSelectionChanged(Locale newValue)
    {
        // Saved as a language tag, for example "en-GB", not as a display name.
        ConfigurationUtils.setEmailInviteLocale(newValue.toLanguageTag());
        sLog.user("Email invitation language changed to: " +
                    newValue.toLanguageTag());
    }
}
