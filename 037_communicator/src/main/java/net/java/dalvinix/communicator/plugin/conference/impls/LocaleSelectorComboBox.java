package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

class LocaleSelectorComboBox extends JComboBox<String>
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog =
            Logger.getLogger(LocaleSelectorComboBox.class);

    private final ArrayList<Locale> mLocales;

    private Locale mCurrentLocale = null;

    /**
     * Locales whose toString() is exactly this value are left out of the list.
     */
    private final String INVALID_LOCALE_NAME = "plain";

    LocaleSelectorComboBox(Iterator<Locale> allLocales)
    {
        mLocales = new ArrayList<>();
        while (allLocales.hasNext()) {
            Locale locale = allLocales.next();
            if (!locale.toString().equals(INVALID_LOCALE_NAME))
                // Add locale to local ArrayList. The position is used to map
                // the selected index back to its locale.
                mLocales.add(locale);
        }

        // Labels are built in the same order as mLocales, so a selected index maps straight back
        // to its locale.
        String[] localeLabels = mLocales.stream()
            .map(Locale::getDisplayName)
            .toArray(String[]::new);

        DefaultComboBoxModel<String> localeSelectorModel =
                new DefaultComboBoxModel<>(localeLabels);

        setModel(localeSelectorModel);

        // Selection is matched by display name, so the configured locale must have the same
        // display name as one of the labels.
        mCurrentLocale = ConfigurationUtils.getEmailInviteLocale();
        // Use setSelectedItem(), not setSelectedIndex(), which might trigger a
        // SelectionChanged Event!
        localeSelectorModel.setSelectedItem(mCurrentLocale.getDisplayName());

        // Register listener for selection changes
        ItemListener listener = ev ->
        {
            // This is called upon label selection in the dropdown list.
            int index = getSelectedIndex();
            // JComboBox fires one event for deselection and one for selection, and both see the
            // new index. The identity check makes the second event skip the save.
            Locale oldValue = mCurrentLocale;
            mCurrentLocale = mLocales.get(index);
            if (oldValue != mCurrentLocale) {
                onSelectionChanged(mCurrentLocale);
            }
        };

        addItemListener(listener);

    }

    private void onSelectionChanged(Locale newValue)
    {
        // Change locale
        ConfigurationUtils.setEmailInviteLocale(newValue.toLanguageTag());
        sLog.debug("Email invitation language changed to: " + newValue.toLanguageTag());
    }

}
