/*
 * Checks that the view-legal-document handler reads the Reason parameter and reports it through
 * the static LegalDocumentKt.legalDocumentShownToUser call. Each of the three recognised strings
 * must map to its ShowOrAcceptReason constant. A missing or unrecognised Reason must produce no
 * call at all. LegalDocumentKt is statically mocked per test so the call can be verified.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.LegalDocumentKt;
import com.metaswitch.maxanalytics.event.ShowOrAcceptReason;

import java.util.Collections;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserViewLegalDocumentHandler {

    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<LegalDocumentKt> legalDocumentKtMockedStatic;

    UserViewLegalDocumentHandler handler = new UserViewLegalDocumentHandler();

    @Before
    public void setup() {
        // Opened fresh for each test and closed in after, since only one static mock of a class
        // may be active per thread.
        legalDocumentKtMockedStatic = Mockito.mockStatic(LegalDocumentKt.class);
    }

    @After
    public void after() {
        legalDocumentKtMockedStatic.close();
    }

    @Test
    public void testUserViewedLegalDocumentFromSettings() {
        handleAndVerifyEvent("Settings", ShowOrAcceptReason.SETTINGS);
    }

    @Test
    public void testUserViewedLegalDocumentFromOnboarding() {
        handleAndVerifyEvent("Onboarding", ShowOrAcceptReason.ONBOARDING);
    }

    @Test
    public void testUserViewedLegalDocumentDueToUpdate() {
        handleAndVerifyEvent("Update", ShowOrAcceptReason.UPDATE);
    }

    @Test
    public void testUserViewedLegalDocumentNoValue() {
        handler.handleEvent(insightsService, Collections.emptyMap());
        // never() asserts that the handler sends nothing, rather than some default reason, when
        // the map has no Reason entry.
        legalDocumentKtMockedStatic.verify(() -> LegalDocumentKt.legalDocumentShownToUser(Mockito.eq(insightsService),
                Mockito.any()), Mockito.never());
    }

    @Test
    public void testUserViewedLegalDocumentInvalidValue() {
        // A Reason matching none of Settings, Onboarding or Update is expected to be treated like
        // a missing value.
        handler.handleEvent(insightsService, Map.of("Reason", ""));
        legalDocumentKtMockedStatic.verify(() -> LegalDocumentKt.legalDocumentShownToUser(Mockito.eq(insightsService),
                Mockito.any()), Mockito.never());
    }

    private void handleAndVerifyEvent(String value, ShowOrAcceptReason reason) {
        handler.handleEvent(insightsService, Map.of("Reason", value));
        // Verifying with the enum constant directly works because enum values compare by identity.
        legalDocumentKtMockedStatic.verify(() -> LegalDocumentKt.legalDocumentShownToUser(insightsService, reason));
    }
}
