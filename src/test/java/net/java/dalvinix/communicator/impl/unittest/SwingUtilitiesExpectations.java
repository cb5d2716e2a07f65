package net.java.dalvinix.communicator.impl.unittest;

import javax.swing.SwingUtilities;

import mockit.Delegate;
import mockit.Expectations;

/**
 * For a test that mocks SwingUtilities (@Mocked): work handed to the event
 * thread runs at once on the test's thread. Neither call has to happen.
 */
public class SwingUtilitiesExpectations
{
    public SwingUtilitiesExpectations()
    {
        try
        {
            new Expectations()
            {{
                SwingUtilities.invokeLater((Runnable) any);
                result = new Delegate<Object>()
                {
                    @SuppressWarnings("unused")
                    void invokeLater(Runnable runnable)
                    {
                        runnable.run();
                    }
                };
                minTimes = 0;

                SwingUtilities.invokeAndWait((Runnable) any);
                result = new Delegate<Object>()
                {
                    @SuppressWarnings("unused")
                    void invokeAndWait(Runnable runnable)
                    {
                        runnable.run();
                    }
                };
                minTimes = 0;
            }};
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
