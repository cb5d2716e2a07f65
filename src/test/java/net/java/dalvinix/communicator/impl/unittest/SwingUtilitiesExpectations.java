package net.java.dalvinix.communicator.impl.unittest;

import javax.swing.SwingUtilities;

import mockit.Mock;
import mockit.MockUp;

/**
 * Fakes SwingUtilities (JMockit) for the current test: work handed to the
 * event thread runs at once on the test's thread. Neither call has to happen,
 * and the test need not mock SwingUtilities itself.
 */
public class SwingUtilitiesExpectations
    extends MockUp<SwingUtilities>
{
    @Mock
    public static void invokeLater(Runnable runnable)
    {
        runnable.run();
    }

    @Mock
    public static void invokeAndWait(Runnable runnable)
    {
        runnable.run();
    }
}
