/*
 * Lists the given locales, except the one named "plain", as names shown in their own language, and
 * preselects the email invite locale from configuration. Labels are built from mLocales in order,
 * so a combo box index maps straight to its Locale. When the user picks another entry, the new
 * locale's language tag is saved as the email invite locale.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.StringUtils;

/**
 * Adds a list of locales.
 */
public class LocaleSelectorComboBox extends JComboBox<String>
{

    /**
     * Generated serial version id for this class.
     */
    private static final long serialVersionUID = 1L;
    private static final Logger sLog = Logger.getLogger(LocaleSelectorComboBox.class);
    private static final ResourceManagementService sResources = ZoomActivator.getResources();
    private final ArrayList<Locale> mLocales;
    private Locale mCurrentLocale = null;
    /**
     * Compared with Locale.toString, so only a locale whose string form is exactly "plain" is
     * skipped.
     */
    private final String INVALID_LOCALE_NAME = "plain";
    private static final String LANGUAGE_AND_COUNTRY
            = "service.gui.LANGUAGE_AND_COUNTRY";

    /**
     * Builds a language selector combo box by iterating through the given
     * locales.
     */
    public LocaleSelectorComboBox(Iterator<Locale> allLocales) {
        mLocales = new ArrayList<Locale>();

        while (allLocales.hasNext()) {
            Locale locale = allLocales.next();
            // Skip the invalid "plain" locale.
            if (!locale.toString().equals(INVALID_LOCALE_NAME)) {
                mLocales.add(locale);
            }
        }

        String[] localeLabels = mLocales.stream()
                .map(this::localeToDisplayString)
                .toArray(String[]::new);

        DefaultComboBoxModel<String> localeSelectorModel =
                new DefaultComboBoxModel<String>(localeLabels);
        this.setModel(localeSelectorModel);
        mCurrentLocale = ConfigurationUtils.getEmailInviteLocale();
        localeSelectorModel.setSelectedItem(localeToDisplayString(mCurrentLocale));

        // A selection change fires a deselect event and then a select event, and both read the new
        // index. The first updates mCurrentLocale and saves it. The second finds the same Locale
        // reference and skips, so each change is saved once.
        ItemListener listener = (ItemEvent ev) -> {
            int index = getSelectedIndex();
            Locale oldValue = mCurrentLocale;
            mCurrentLocale = mLocales.get(index);

            if (oldValue != mCurrentLocale) {
                onSelectionChanged(mCurrentLocale);
            }
        };

        this.addItemListener(listener);
    }

    private void onSelectionChanged(Locale newValue) {
        ConfigurationUtils.setEmailInviteLocale(newValue.toLanguageTag());
        sLog.user("Email invitation language changed to: "
                + newValue.toLanguageTag());
    }

    /**
     * Each name is given in its own language. A locale with a country fills the
     * language-and-country template, for example the French name plus the name of France. One with
     * no country, such as German alone, returns just the language name.
     */
    private String localeToDisplayString(Locale locale) {
        String localeDisplayLanguage = locale.getDisplayLanguage(locale);
        String localeDisplayCountry = locale.getDisplayCountry(locale);
        if (!StringUtils.isNullOrEmpty(localeDisplayCountry)) {
            return sResources.getI18NString(
                    LANGUAGE_AND_COUNTRY,
                    new String[]{localeDisplayLanguage, localeDisplayCountry});
        }

        return localeDisplayLanguage;
    }
}
