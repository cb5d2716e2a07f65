package net.java.dalvinix.communicator.service.gui;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import mockit.Expectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Records (JMockit, none required) the mocked Swing objects of a service map
 * handing each other out: an image future its icon, a dialog its root pane and content pane, an editor pane its size, a scroll
 * pane its viewport. A stub is recorded only where its object is in the map.
 */
public final class JavaSwingExpectations
{
    public JavaSwingExpectations(final ServiceMap serviceMap)
    {
        final BufferedImageFuture bufferedImageFuture = serviceMap.get("BufferedImageFuture");
        final ImageIconFuture imageIconFuture = serviceMap.get("ImageIconFuture");
        final JDialog jDialog = serviceMap.get("JDialog");
        final JRootPane jRootPane = serviceMap.get("JRootPane");
        final JEditorPane jEditorPane = serviceMap.get("JEditorPane");
        final Dimension dimension = serviceMap.get("Dimension");
        final JScrollPane jScrollPane = serviceMap.get("JScrollPane");
        final JViewport jViewport = serviceMap.get("JViewport");
        final Container container = serviceMap.get("Container");

        // JMockit only records from anonymous expectation blocks.
        new Expectations()
        {{
            if (bufferedImageFuture != null)
            {
                bufferedImageFuture.getImageIcon(); result = imageIconFuture; minTimes = 0;
            }
            if (jDialog != null)
            {
                jDialog.getRootPane(); result = jRootPane; minTimes = 0;
                jDialog.getContentPane(); result = container; minTimes = 0;
            }
            if (jEditorPane != null)
            {
                jEditorPane.getPreferredSize(); result = dimension; minTimes = 0;
            }
            if (jScrollPane != null)
            {
                jScrollPane.getViewport(); result = jViewport; minTimes = 0;
            }
        }};
    }
}
