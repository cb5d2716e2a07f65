/*
 * Checks that the IM add-participants handler, given no parameters, makes the static
 * userImAddParticipants analytics call for a group chat. The static ImKt mock is opened before
 * each test and closed after it, so the verify sees only calls from this test.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.ImType;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserImAddParticipantsHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserImAddParticipantsHandler
{
    @Mock
    InsightsServiceImpl insightsService;

    MockedStatic<ImKt> imKtMockedStatic;

    UserImAddParticipantsHandler handler = new UserImAddParticipantsHandler();

    @Before
    public void setup()
    {
        imKtMockedStatic = Mockito.mockStatic(ImKt.class);
    }

    @After
    public void after()
    {
        imKtMockedStatic.close();
    }

    @Test
    public void testAddParticipant()
    {
        handler.handleEvent(insightsService, null);
        // The type is expected to be GROUP_CHAT even though the null map gives the handler no type
        // to read.
        imKtMockedStatic.verify(() -> ImKt.userImAddParticipants(
                insightsService, ImType.GROUP_CHAT));
    }
}
