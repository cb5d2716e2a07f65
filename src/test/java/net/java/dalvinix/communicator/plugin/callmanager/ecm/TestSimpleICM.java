/*
 * Tests for SimpleICM, which reads an ICM call-manager configuration from JSON, validates it,
 * writes it back out with fetchConfig and renders it with toString. Before each test, a fixed JSON
 * configuration is parsed into a fresh SimpleICM. The validation tests then change private fields
 * by reflection and expect validate to throw SimpleICMError or to pass. The output tests parse
 * fetchConfig's JSON text and look up values with SimpleICM's dotted-path getters.
 */
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;


import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMAction;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMActionType;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMError;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMPhoneNumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test works on its own SimpleICM instance, so a field changed by reflection in one test
 * cannot affect another.
 */
public class TestSimpleICM
{
    /**
     * Rebuilt from the same JSON text before each test by init.
     */
    private SimpleICM simpleICM;

    @Before
    public void init()
        throws JSONException
    {
        // Runs before every test method, so each test starts from the unmodified configuration
        // built by createValid.
        this.simpleICM = createValid();
    }

    @Test
    public void testValidateValid()
        throws SimpleICMError
    {
        // Passes only if validate returns without throwing, which shows that the fixture data
        // counts as valid.
        this.simpleICM.validate();
    }

    @Test(expected = SimpleICMError.class)
    public void testValidateNormalICMActionMissing()
        throws SimpleICMError
    {
        // With no action for normal callers, validate is expected to throw SimpleICMError.
        setField(this.simpleICM, "mNormal", null);

        this.simpleICM.validate();
    }

    @Test
    public void testValidateNormalICMActionWithdValidRingers()
        throws SimpleICMError
    {
        // Inner-class instances need an enclosing SimpleICM, so they are created through
        // this.simpleICM.new rather than a plain new.
        SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[] {
            this.simpleICM.new SimpleICMPhoneNumber("androidDevice", "88888888") };
        setField(this.simpleICM, "mNumbers", numbers);

        // getField returns the object the field refers to, so changing mRingers below changes the
        // action inside this.simpleICM itself.
        SimpleICMAction normal =
            getField(this.simpleICM, "mNormal");

        // One ringer flag for the one number, set to true, is expected to be accepted by validate.
        normal.mRingers = new boolean[] { true };

        this.simpleICM.validate();
    }

    @Test(expected = SimpleICMError.class)
    public void testValidateNormalICMActionWithdOnlyFalseRingers()
        throws SimpleICMError
    {
        SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[] {
            this.simpleICM.new SimpleICMPhoneNumber("androidDevice", "88888888") };
        setField(this.simpleICM, "mNumbers", numbers);

        SimpleICMAction normal =
            getField(this.simpleICM, "mNormal");

        // The same single number, but its only ringer flag is false, so no phone would ring;
        // validate is expected to reject this.
        normal.mRingers = new boolean[] { false };

        this.simpleICM.validate();
    }

    @Test(expected = SimpleICMError.class)
    public void testValidateNormalICMActionForward()
        throws SimpleICMError
    {
        SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[] {
            this.simpleICM.new SimpleICMPhoneNumber("androidDevice", "88888888") };
        setField(this.simpleICM, "mNumbers", numbers);

        SimpleICMAction normal =
            getField(this.simpleICM, "mNormal");

        // A new boolean[2] holds two false entries, paired here with a single phone number;
        // validate is expected to throw.
        normal.mRingers = new boolean[2];

        this.simpleICM.validate();
    }

    @Test(expected = SimpleICMError.class)
    public void testValidateNormalICMActionWithdInvalidFoward()
        throws SimpleICMError
    {

        // The global forward action is removed while the VIP action is switched to FORWARD, and
        // validate is expected to fail for that combination.
        setField(this.simpleICM, "mForward", null);

        SimpleICMAction vip =
            getField(this.simpleICM, "mVIP");

        vip.mType = SimpleICMActionType.FORWARD;

        this.simpleICM.validate();
    }

    @Test
    public void testFetchConfig()
        throws JSONException,
               SimpleICMError
    {
        // fetchConfig returns JSON text, which is parsed again here; a malformed result would
        // surface as a JSONException and fail the test.
        String icmConf = this.simpleICM.fetchConfig();

        JSONObject jsonConf = new JSONObject(icmConf);

        JSONArray personalDestinations = jsonConf.getJSONArray("PersonalDestinations");

        // The input data holds only PersonalDestinationForward, yet the output is expected to hold
        // two destinations, PersonalDestinationDefault and PersonalDestinationForward.
        assertEquals(2, personalDestinations.length());

        // These flags record whether each destination was seen, so a missing one fails after the
        // loop instead of passing silently.
        boolean PersonalDestinationDefaultFound = false;
        boolean PersonalDestinationForwardFound = false;

        for (int i = 0; i < personalDestinations.length(); i++)
        {

            // The dotted path walks nested keys; in this format each scalar is wrapped as an
            // object whose "_" key holds the value, so "Id._" reads the id string.
            String id = SimpleICM.getString(
                personalDestinations.getJSONObject(i),
                "Id._");

            if (id.equals("PersonalDestinationDefault"))
            {

                // For the default destination only the Number object's _CLASS is checked, which is
                // expected to be ICM_ThisDevice.
                String number = SimpleICM.getString(
                    personalDestinations.getJSONObject(i),
                    "Number._CLASS");

                Assert.assertNotNull("Missing number for PersonalDestinationDefault", number);

                Assert.assertEquals(
                    "Wrong number for PersonalDestinationDefault",
                    "ICM_ThisDevice",
                    number);

                PersonalDestinationDefaultFound = true;
            }
            else if (id.equals("PersonalDestinationForward"))
            {
                // For the forward destination the nested Number.Number._ value is checked. It
                // should carry over 123456789 from the input's destination.
                String number = SimpleICM.getString(
                    personalDestinations.getJSONObject(i),
                    "Number.Number._");

                Assert.assertNotNull("Missing number for PersonalDestinationDefault", number);

                Assert.assertEquals(
                    "Wrong number for PersonalDestinationDefault",
                    "123456789",
                    number);

                PersonalDestinationForwardFound = true;
            }
        }

        if (!PersonalDestinationForwardFound)
        {
            fail("PersonalDestinationForward not present!");
        }

        if (!PersonalDestinationDefaultFound)
        {
            fail("PersonalDestinationDefault not present!");
        }

        JSONArray rulesSet = jsonConf.getJSONArray("RuleSets");

        // Ids are crossed off this list as they are found. Anything left at the end is reported as
        // missing, while extra ids in the output are ignored.
        ArrayList<String> expectedRuleSets = new ArrayList<String>();

        expectedRuleSets.add("RuleSetNormal");
        expectedRuleSets.add("RuleSetForward");
        expectedRuleSets.add("RuleSetRingYourPhone");
        expectedRuleSets.add("RuleSetRingPhones@vip");
        expectedRuleSets.add("RuleSetRejectCall");
        expectedRuleSets.add("RuleSetRingPhones@withheld");
        expectedRuleSets.add("RuleSetVoicemail");
        expectedRuleSets.add("RuleSetRingPhones@normal");
        expectedRuleSets.add("RuleSetForward@forward");
        expectedRuleSets.add("RuleSetHidden@PersonalDestinationForward");


        for (int i = 0; i < rulesSet.length(); i++)
        {
            String ruleSetId = SimpleICM.getString(
                rulesSet.getJSONObject(i),
                "Id._");

            // ArrayList.remove(Object) removes only the first equal entry and does nothing if the
            // id is absent, so unexpected rule sets never fail the test.
            expectedRuleSets.remove(ruleSetId);
        }

        if (!expectedRuleSets.isEmpty())
        {
            fail("Expected ruleSets " + expectedRuleSets + " not found");
        }

        JSONObject masterNarrative = jsonConf.getJSONObject("MasterNarrative");

        // In the input, MasterNarrative.Action.Otherwise.Otherwise.ProfileId._ is ProfileNormal,
        // so fetchConfig must keep the fallback profile at the same nested path.
        String profileId = SimpleICM.getString(
            masterNarrative,
            "Action.Otherwise.Otherwise.ProfileId._");

        assertEquals("ProfileNormal", profileId);

        // The input's DefaultRingTimeout is 36345, and the output must hold the same value.
        int ringTimeout = SimpleICM.getInt(
            masterNarrative,
            "DefaultRingTimeout._");

        assertEquals(36345, ringTimeout);

        JSONArray rules = jsonConf.getJSONArray("Rules");

        ArrayList<String> expectedRules = new ArrayList<String>();

        expectedRules.add("RingbackRuleDefault");
        expectedRules.add("RejectionRuleDefault");
        expectedRules.add("ChallengeRuleDefault");
        expectedRules.add("ForwardingRuleDefault");
        expectedRules.add("ForwardingRuleForward");
        expectedRules.add("RejectionRuleReject");
        expectedRules.add("ForwardingRuleVoicemail");
        expectedRules.add("ForwardingRuleForward@forward");
        expectedRules.add("ForwardingRuleHidden@forward");

        // Same crossing-off approach as for rule sets, and two rules also get a detailed check of
        // their destination action.
        for (int i = 0; i < rules.length(); i++)
        {
            String ruleId = SimpleICM.getString(
                rules.getJSONObject(i),
                "Id._");

            expectedRules.remove(ruleId);

            if (ruleId.equals("ForwardingRuleDefault"))
            {
                // In the input, ForwardingRuleDefault has VoicemailOnBusy and VoicemailOnNoAnswer
                // true, ForwardingPermitted false and RingTimeout 0, and these values are checked
                // against the output.
                checkRule(rules.getJSONObject(i),
                    "PersonalDestinationDefault",
                    true,
                    true,
                    false,
                    0);
            }
            else if (ruleId.equals("ForwardingRuleForward@forward"))
            {
                // A null expected ring timeout makes checkRule skip reading and comparing
                // RingTimeout for this rule.
                checkRule(rules.getJSONObject(i),
                    "PersonalDestinationForward",
                    false,
                    false,
                    true,
                    null);
            }
        }

        if (!expectedRules.isEmpty())
        {
            fail("Expected ruleSets " + expectedRules + " not found");
        }
    }

    @Test
    public void testSixPhonesReadBack()
        throws JSONException,
               SimpleICMError
    {
        // fetchConfig writes a destination for every phone, so six are read back.
        SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[6];
        for (int i = 0; i < numbers.length; i++)
        {
            // String concatenation appends the index, so for i = 3 this gives name "phone3" and
            // number "88888883", and every number is distinct.
            numbers[i] = this.simpleICM.new SimpleICMPhoneNumber("phone" + i, "8888888" + i);
        }
        setField(this.simpleICM, "mNumbers", numbers);

        // The fetched JSON is parsed into a second SimpleICM with empty contact groups, which
        // round-trips the numbers through fetchConfig and the constructor.
        SimpleICM readBack = new SimpleICM(new JSONObject(this.simpleICM.fetchConfig()),
            new SIContactGroups(new JSONObject()));
        // assertArrayEquals compares element by element with equals, so the result depends on how
        // SimpleICMPhoneNumber defines equality, and on order and length.
        Assert.assertArrayEquals(numbers, getField(readBack, "mNumbers"));
    }

    @Test
    public void testToString()
    {
        // The checks below need only these label and value pairs to appear somewhere in the text,
        // in any letter case.
        String string = this.simpleICM.toString();

        // Without DOTALL, "." does not match line terminators, so with matches() over the whole
        // string, any line breaks must fall inside the ([^\w])+ runs between a label and its
        // value.
        assertTrue(string.matches("(?i)(.*)profile([^\\w])+DND(.*)"));

        assertTrue(string.matches("(?i)(.*)Global forward number([^\\w])+123456789(.*)"));

        // The optional group lets the label be followed by an extra "normal Type" text before the
        // action name, separated by non-word characters.
        assertTrue(string.matches("(?i)(.*)Normal([^\\w])+(normal Type)?([^\\w])+RING(.*)"));

        assertTrue(string.matches("(?i)(.*)VIP([^\\w])+(vip Type)?([^\\w])+RING(.*)"));

        assertTrue(string.matches("(?i)(.*)Unwanted([^\\w])+(unwanted Type)?([^\\w])+REJECT(.*)"));

        // The fixture's data is expected to give the withheld category the action name NORMAL, and
        // the unwanted category REJECT.
        assertTrue(string.matches("(?i)(.*)Withheld([^\\w])+(withheld Type)?([^\\w])+NORMAL(.*)"));
    }

    private SimpleICM createValid()
        throws JSONException
    {
        // An empty JSON object gives SIContactGroups no groups, so the fixture does not depend on
        // any contact-group data.
        JSONObject jsonGroups = new JSONObject();

        SIContactGroups siContactGroups = new SIContactGroups(jsonGroups);

        /*
         * A complete ICM configuration in JSON form.
         */
        String validData =
            "{  "
                + "\"MasterNarrative\":{  " + "\"Action\":{    "
                + "\"Ifs\":[    "
                + "{      "
                + "\"Action\":{      \"ProfileId\":{\"_\":\"ProfileECMDoNotDisturb\"},      "
                + "\"_CLASS\":\"ICM_LoadProfile\"      "
                + "},      "
                + "\"Condition\":{      \"Value\":{\"_\":true},      "
                + "\"_CLASS\":\"ICM_Value\"      "
                + "},      "
                + "\"_CLASS\":\"ICM_ICMIf\""
                + "    },    "
                + "{      "
                + "\"Action\":{      \"ProfileId\":{\"_\":\"ProfileForward\"},      "
                + "\"_CLASS\":\"ICM_LoadProfile\"      },      "
                + "\"Condition\":{      \"Value\":{\"_\":false},      "
                + "\"_CLASS\":\"ICM_Value\"      },      "
                + "\"_CLASS\":\"ICM_ICMIf\""
                + "    },    "
                + "{      "
                + "\"Action\":{      \"ProfileId\":{\"_\":\"ProfileNormal\"},      "
                + "\"_CLASS\":\"ICM_LoadProfile\"      },      "
                + "\"Condition\":{      \"Value\":{\"_\":false},      "
                + "\"_CLASS\":\"ICM_Value\"      },      "
                + "\"_CLASS\":\"ICM_ICMIf\"    "
                + "}    ],    \"Otherwise\":{    "
                + "\"Otherwise\":{      "
                + "\"ProfileId\":{\"_\":\"ProfileNormal\"},      "
                + "\"_CLASS\":\"ICM_LoadProfile\"    },    "
                + "\"_CLASS\":\"ICM_Choose\",    \"Ifs\":[]    },    "
                + "\"_CLASS\":\"ICM_Choose\"  },  \"ActiveChoice\":[    "
                + "{\"_\":0}  ],  \"ActiveProfile\":{\"_\":\"ProfileRingYourPhone\"},  "
                + "\"_CLASS\":\"ICM_MasterNarrative\",  \"APIVersion\":{\"_\":1},  "
                + "\"Id\":{\"_\":\"20071019101658553242\"},  "
                + "\"DefaultRingTimeout\":{\"_\":36345},  "
                + "\"DefaultRingbackAction\":{}  },  "
                + "\"Profiles\":[  {    \"SpeedNumber\":{\"_\":\"2\"},    "
                + "\"PresentationName\":{\"_\":\"Normal\"},    "
                + "\"Action\":{    \"Otherwise\":{      "
                + "\"_CLASS\":\"ICM_LoadRuleSet\",      "
                + "\"RuleSetId\":{\"_\":\"RuleSetNormal\"}    },    "
                + "\"_CLASS\":\"ICM_Choose\",    \"Ifs\":[]    },    \"_CLASS\":\"ICM_Profile\",    "
                + "\"Id\":{\"_\":\"ProfileNormal\"}  },  "
                + "{    \"SpeedNumber\":{\"_\":\"1\"},    "
                + "\"PresentationName\":{\"_\":\"Ring your phone\"},    "
                + "\"Action\":{    \"_CLASS\":\"ICM_LoadRuleSet\",    "
                + "\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}    },    \"_CLASS\":\"ICM_Profile\",    "
                + "\"Id\":{\"_\":\"ProfileRingYourPhone\"}  },  {    "
                + "\"PresentationName\":{\"_\":\"Forward all calls\"},    "
                + "\"Action\":{    \"_CLASS\":\"ICM_LoadRuleSet\",    "
                + "\"RuleSetId\":{\"_\":\"RuleSetForward\"}    },    \"_CLASS\":\"ICM_Profile\",    "
                + "\"Id\":{\"_\":\"ProfileForward\"}  }  ],  \"RuleSets\":[  "
                + "{    \"_CLASS\":\"ICM_RuleSet\",    \"Rules\":[    "
                + "{\"_\":\"RingbackRuleDefault\"},    "
                + "{\"_\":\"RejectionRuleDefault\"},    "
                + "{\"_\":\"ForwardingRuleForward\"},    "
                + "{\"_\":\"ChallengeRuleDefault\"}    ],    "
                + "\"Id\":{\"_\":\"RuleSetForward\"}  },  "
                + "{    \"_CLASS\":\"ICM_RuleSet\",    "
                + "\"Rules\":[    {\"_\":\"RingbackRuleDefault\"},    "
                + "{\"_\":\"RejectionRuleDefault\"},    {\"_\":\"ForwardingRuleDefault\"},    "
                + "{\"_\":\"ChallengeRuleDefault\"}    ],    "
                + "\"Id\":{\"_\":\"RuleSetRingYourPhone\"}  },  "
                + "{    \"_CLASS\":\"ICM_RuleSet\",    "
                + "\"Rules\":[    {\"_\":\"RingbackRuleDefault\"},    "
                + "{\"_\":\"RejectionRuleDefault\"},    "
                + "{\"_\":\"ForwardingRuleDefault\"},    "
                + "{\"_\":\"ChallengeRuleDefault\"}    ],    "
                + "\"Id\":{\"_\":\"RuleSetNormal\"}  }  ],  "
                + "\"Rules\":[  {    \"Action\":{\"_CLASS\":\"ICM_Voicemail\"},    "
                + "\"_CLASS\":\"ICM_ForwardingRule\",    "
                + "\"Id\":{\"_\":\"ForwardingRuleForward\"}  },  "
                + "{    \"Action\":{\"_CLASS\":\"ICM_Permit\"},    "
                + "\"_CLASS\":\"ICM_ChallengeRule\",    \"Id\":{\"_\":\"ChallengeRuleDefault\"}  },  "
                + "{    \"Action\":{\"_CLASS\":\"ICM_RingbackDefault\"},    "
                + "\"_CLASS\":\"ICM_RingbackRule\",    \"Id\":{\"_\":\"RingbackRuleDefault\"}  },  "
                + "{    \"Action\":{\"_CLASS\":\"ICM_Allow\"},    "
                + "\"_CLASS\":\"ICM_RejectionRule\",    \"Id\":{\"_\":\"RejectionRuleDefault\"}  },  "
                + "{    \"Action\":{    "
                + "\"ForwardingPermitted\":{\"_\":false},    \"VoicemailOnBusy\":{\"_\":true},    "
                + "\"_CLASS\":\"ICM_Destination\",    "
                + "\"PersonalDestination\":{\"_\":\"PersonalDestinationDefault\"},    "
                + "\"VoicemailOnNoAnswer\":{\"_\":true},    "
                + "\"RingTimeout\":{\"_\":0}    },    "
                + "\"_CLASS\":\"ICM_ForwardingRule\",    \"Id\":{\"_\":\"ForwardingRuleDefault\"}  }  ],  "
                + "\"PersonalDestinations\":[  {    "
                + "\"PresentationName\":{\"_\":\"My Phone\"},    \"Action\":{    "
                + "\"Args\":[      {      \"DistinctiveRing\":{        "
                + "\"Value\":{\"_\":\"STANDARD\"},        \"_CLASS\":\"ICM_DistinctiveRing\"      },      "
                + "\"_CLASS\":\"ICM_SetRingType\"      },      {\"_CLASS\":\"ICM_SetNoCallScreening\"}    ],    "
                + "\"_CLASS\":\"ICM_ICMDo\"    },    "
                + "\"Number\":{    \"_CLASS\":\"ICM_ThisDevice\",    \"Number\": {\"_\": \"123456789\"}    },    "
                + "\"_CLASS\":\"ICM_PersonalDestination\",    \"Id\":{\"_\":\"PersonalDestinationForward\"}  }  ],  "
                + "\"DestinationGroups\":[]}";

        // The data holds a master narrative, three profiles, three rule sets, five rules and one
        // personal destination. Its ActiveChoice is 0, and the first Ifs entry has a true
        // condition that loads ProfileECMDoNotDisturb.
        return new SimpleICM((new JSONObject(validData)), siContactGroups);
    }

    /**
     * Reads the destination, voicemail and forwarding flags, and optionally the ring timeout, from
     * a forwarding rule's Action object, then compares each with the expected value.
     */
    private void checkRule(JSONObject rule, String expectedDestination,
                           boolean expectedVoicemailOnBusy,
                           boolean expectedVoicemailOnNoAnswer,
                           boolean expectedForwardingPermitted,
                           Integer expectedRingTimeout)
        throws JSONException
    {
        JSONObject ruleAction = rule.getJSONObject("Action");

        // Stays 0 when no timeout is expected, because RingTimeout is then never read from the
        // action.
        int ringTimeout = 0;

        // The getters use the same dotted-path lookup as in the tests, ending in the "_" value key
        // of each wrapped scalar.
        String personalDestination = SimpleICM.getString(
            ruleAction,
            "PersonalDestination._");

        boolean voicemailOnBusy = SimpleICM.getBool(
            ruleAction,
            "VoicemailOnBusy._");

        boolean voicemailOnNoAnswer = SimpleICM.getBool(
            ruleAction,
            "VoicemailOnNoAnswer._");

        boolean forwardingPermitted = SimpleICM.getBool(
            ruleAction,
            "ForwardingPermitted._");

        // Reading RingTimeout only when a value is expected lets rules without that key be checked
        // without a lookup on the absent key.
        if (expectedRingTimeout != null)
        {
            ringTimeout = SimpleICM.getInt(
                ruleAction,
                "RingTimeout._");
        }

        assertEquals(expectedDestination, personalDestination);

        // Boolean.valueOf boxes the actual value, and the primitive expected value is autoboxed
        // too, so the Object overload of assertEquals compares the two with equals.
        assertEquals(expectedVoicemailOnBusy, Boolean.valueOf(voicemailOnBusy));

        assertEquals(
            expectedVoicemailOnNoAnswer,
            Boolean.valueOf(voicemailOnNoAnswer));

        assertEquals(
            expectedForwardingPermitted,
            Boolean.valueOf(forwardingPermitted));

        assertEquals(
            expectedVoicemailOnNoAnswer,
            Boolean.valueOf(expectedVoicemailOnNoAnswer));

        if (expectedRingTimeout != null)
        {
            // longValue widens the expected Integer and ringTimeout widens from int, so the long
            // overload of assertEquals compares them numerically.
            assertEquals(expectedRingTimeout.longValue(), ringTimeout);
        }
    }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        try
        {
            // Passing true forces access to a private field, and the field is looked up by name.
            // The unchecked cast to T fails only where the caller assigns the result.
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            // Wrapping the checked exception in AssertionError lets callers skip a throws clause
            // and still fail the test if access is refused.
            throw new AssertionError(e);
        }
    }

    /** Writes a private field (JMockit 1.49 has no Deencapsulation). */
    private static void setField(Object target, String name, Object value)
    {
        try
        {
            // Writes the value with forced access, so tests can put the object into states that
            // its public API might not allow, such as a null action.
            org.apache.commons.lang3.reflect.FieldUtils.writeField(target, name, value, true);
        }
        catch (IllegalAccessException e)
        {
            // An access failure becomes a test failure instead of a checked exception that every
            // test would have to declare.
            throw new AssertionError(e);
        }
    }
}
