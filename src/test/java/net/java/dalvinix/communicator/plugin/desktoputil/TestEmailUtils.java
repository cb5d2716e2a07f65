/*
 * Mocks Desktop's static accessors so that EmailUtils reaches a mock Desktop reporting MAIL
 * support, then checks the exact mailto: URIs it passes to mail. The expected URIs encode a space
 * as %20, "&" as %26 and a newline as %0A, and they leave out a null address and a null subject
 * entirely.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Desktop;
import java.net.URI;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Checks that the e-mail helper hands the desktop's mail action a mailto: link
 * with the address, subject and body.
 */
public class TestEmailUtils
{
    @Test
    public void testCreateEmail() throws Exception
    {
        Desktop desktop = Mockito.mock(Desktop.class);
        Mockito.when(desktop.isSupported(Desktop.Action.MAIL)).thenReturn(true);

        try (MockedStatic<Desktop> desktops = Mockito.mockStatic(Desktop.class))
        {
            desktops.when(Desktop::isDesktopSupported).thenReturn(true);
            desktops.when(Desktop::getDesktop).thenReturn(desktop);

            EmailUtils.createEmail("user@mail.example", "A subject & more", "Line one\nLine two");
            EmailUtils.createEmail(null, null, "Body only");
        }

        // The instance mock keeps its recorded calls after the static mock closes, so the check
        // can run outside the try block.
        Mockito.verify(desktop).mail(new URI(
            "mailto:user@mail.example?subject=A%20subject%20%26%20more&body=Line%20one%0ALine%20two"));
        Mockito.verify(desktop).mail(new URI("mailto:?body=Body%20only"));
    }
}
