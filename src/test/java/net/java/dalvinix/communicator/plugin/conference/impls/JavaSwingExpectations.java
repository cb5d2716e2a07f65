/*
 * Records JMockit expectations that make mocked Swing and image objects from a shared ServiceMap
 * return one another, so code under test can walk from a dialog to its root and content panes,
 * from an editor pane to a size, and from a scroll pane to its viewport. Each expectation is
 * recorded only when its receiving mock is in the map, and every one sets minTimes to 0.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import mockit.NonStrictExpectations;

import net.java.dalvinix.communicator.impl.unittest.ServiceMap;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A {@link NonStrictExpectations} for the parts of the javax.swing classes
 * we want to mock
 */
public final class JavaSwingExpectations extends NonStrictExpectations
{
    
    private BufferedImageFuture bufferedImageFuture;
    
    private ImageIconFuture imageIconFuture;
    
    private JDialog jDialog;
    
    private JLabel jLabel;
    
    private JRootPane jRootPane;
    
    private JEditorPane jEditorPane;
    
    private Dimension dimension;
    
    private JScrollPane jScrollPane;
    
    private JViewport jViewport;
    
    private Container container;
    
    /**
     * The constructor body is the recording block: each call on a mock followed by result sets
     * what that call returns during the test.
     */
    public JavaSwingExpectations(final ServiceMap serviceMap)
    {
        bufferedImageFuture = (BufferedImageFuture)serviceMap.get("BufferedImageFuture");
        imageIconFuture = (ImageIconFuture)serviceMap.get("ImageIconFuture");
        jDialog = (JDialog) serviceMap.get("JDialog");
        jLabel = (JLabel) serviceMap.get("JLabel");
        jRootPane = (JRootPane) serviceMap.get("JRootPane");
        jEditorPane =  (JEditorPane) serviceMap.get("JEditorPane");
        dimension = (Dimension) serviceMap.get("Dimension");
        jScrollPane = (JScrollPane) serviceMap.get("JScrollPane");
        jViewport = (JViewport) serviceMap.get("JViewport");
        container = (Container) serviceMap.get("Container");
        
        // A missing map entry leaves the field null, and these checks keep calls on it from being
        // recorded.
        if (bufferedImageFuture != null) {
            bufferedImageFuture.getImageIcon();
            result = imageIconFuture;
            minTimes = 0;  // not expected to be called every run
        }
        
        if (imageIconFuture != null) {
            // The any matcher accepts every label argument, so whichever label is passed, the call
            // returns the map's JLabel.
            imageIconFuture.addToLabel((JLabel)any);
            result = jLabel;
            minTimes = 0;
        }
        
        if (jDialog != null) {
            jDialog.getRootPane();
            result = jRootPane;
            minTimes = 0;
        }
        
        if (jEditorPane != null) {
            jEditorPane.getPreferredSize();
            result = dimension;
            minTimes = 0;
        }
        
        if (jScrollPane != null) {
            jScrollPane.getViewport();
            result = jViewport;
            minTimes = 0;
        }
        
        if (jDialog != null) {
            jDialog.getContentPane();
            result = container;
            minTimes = 0;
        }
        
    }
}
