package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

/**
 * A configuration form whose panel is made only when the settings window
 * first shows it.
 */
public class LazyConfigurationForm
    implements ConfigurationForm
{
    private static final Logger logger = Logger.getLogger(LazyConfigurationForm.class);

    private final String formClassName;

    private final ClassLoader formClassLoader;

    private final String iconID;

    private final String parentID;

    private final String titleID;

    private final int index;

    private Object form;

    /**
     * @param formClassName the panel's class, made with its no-argument
     * constructor
     * @param formClassLoader the loader of that class
     * @param iconID the image key of the form's icon
     * @param parentID the title key of the form this one is shown under, or
     * empty
     * @param titleID the string key of the form's title
     * @param index where the form goes among the others
     */
    public LazyConfigurationForm(String formClassName,
                                 ClassLoader formClassLoader,
                                 String iconID,
                                 String parentID,
                                 String titleID,
                                 int index)
    {
        this.formClassName = formClassName;
        this.formClassLoader = formClassLoader;
        this.iconID = iconID;
        this.parentID = parentID;
        this.titleID = titleID;
        this.index = index;
    }

    @Override
    public String getTitle()
    {
        return UtilActivator.getResources().getI18NString(titleID);
    }

    @Override
    public synchronized Object getForm()
    {
        if (form == null)
        {
            try
            {
                form = Class.forName(formClassName, true, formClassLoader)
                    .getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                logger.error("Cannot make the configuration form " + formClassName, e);
            }
        }
        return form;
    }

    /**
     * @return the image key of the form's icon
     */
    public String getIconID()
    {
        return iconID;
    }

    /**
     * @return the title key of the form this one is shown under, or empty
     */
    public String getParentID()
    {
        return parentID;
    }

    /**
     * @return where the form goes among the others
     */
    public int getIndex()
    {
        return index;
    }
}
