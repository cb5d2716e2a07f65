package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Helpers for e-mail: checking an address, and opening a new e-mail in the
 * desktop's mail program.
 */
public class EmailUtils
{
    private static final Logger logger = Logger.getLogger(EmailUtils.class);

    /**
     * An address: a local part, an "@" and a domain of at least two labels.
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
        "^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    /**
     * @param address the text to check
     * @return whether the text is an e-mail address
     */
    public static boolean isEmailAddress(String address)
    {
        return address != null && EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /**
     * Opens a new e-mail in the desktop's mail program, through a mailto:
     * link.
     *
     * @param to the address to send to, or null
     * @param subject the subject, or null
     * @param body the body, or null
     */
    public static void createEmail(String to, String subject, String body)
    {
        List<String> fields = new ArrayList<>();
        if (subject != null)
        {
            fields.add("subject=" + encode(subject));
        }
        if (body != null)
        {
            fields.add("body=" + encode(body));
        }

        String uri = "mailto:" + (to == null ? "" : encode(to.trim()).replace("%40", "@"))
            + (fields.isEmpty() ? "" : "?" + String.join("&", fields));

        try
        {
            if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
            {
                logger.error("The desktop has no mail action");
                return;
            }
            logger.info("Opening a new e-mail");
            Desktop.getDesktop().mail(new URI(uri));
        }
        catch (IOException | RuntimeException | java.net.URISyntaxException e)
        {
            logger.error("Failed to open a new e-mail", e);
        }
    }

    /**
     * Encodes a value for a mailto: link: spaces as "%20", not "+".
     */
    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
