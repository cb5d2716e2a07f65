/*
 * Unit tests for SimpleICM, run under JUnit 4 with JMockit. Before each test, init builds a fresh
 * SimpleICM from the fixed JSON fixture in createValid, so field changes made through
 * Deencapsulation never carry over to another test. The validate tests set private fields such as
 * mNormal, mNumbers and mForward, and change the VIP action, to reach states where SimpleICMError
 * is expected. testFetchConfig and testToString check the serialized and textual forms of the
 * fixture. They read nested JSON through the static getString, getInt and getBool helpers of
 * SimpleICM, using dotted key paths.
 */
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import static net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.getBool;
import static net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.getInt;
import static net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import mockit.Deencapsulation;
import mockit.integration.junit4.JMockit;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMAction;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMActionType;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMError;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM.SimpleICMPhoneNumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs the tests through JMockit's JUnit 4 integration; the Deencapsulation calls below come from
 * JMockit.
 */
@RunWith(JMockit.class)
public class TestSimpleICM
{
    /**
     * Replaced before every test by init, so any test may change it freely.
     */
    private SimpleICM simpleICM;

    @Before
    public void init() throws JSONException
    {
        // A JSONException here means the fixture string in createValid no longer parses, and every
        // test then fails in setup.
        this.simpleICM = createValid();
    }

    /**
     * SimpleICM is valid at construction
     */
    @Test
    public void testValidateValid() throws SimpleICMError, JSONException
    {
        // Passes only if validate throws nothing, so the fixture must be semantically valid, not
        // just parseable.
        simpleICM.validate();
    }

    /**
     * Reject if SimpleICM is missing the normal action
     */
    @Test( expected = SimpleICMError.class )
    public void testValidateNormalICMActionMissing()
        throws SimpleICMError, JSONException
    {
        // Deencapsulation sets the private field by name through reflection, so renaming mNormal
        // in SimpleICM breaks this test at run time, not at compile time.
        Deencapsulation.setField( this.simpleICM, "mNormal", null );
        this.simpleICM.validate();
    }

    /**
     * Normal action with valid ringers and one of them is true
     */
    @Test
    public void testValidateNormalICMActionWithdValidRingers()
        throws SimpleICMError, JSONException
    {
        // SimpleICMPhoneNumber is an inner class, so it is created through the enclosing simpleICM
        // instance; the single entry gives mNumbers a length of 1.
        SimpleICMPhoneNumber[] numbers = {
            simpleICM.new SimpleICMPhoneNumber(
                "androidDevice",
                "88888888" )
        };
        Deencapsulation.setField( simpleICM, "mNumbers", numbers );
        // getField returns the action object held by simpleICM, so the writes to its mRingers
        // below change the state that validate reads.
        SimpleICMAction normal = (SimpleICMAction)Deencapsulation
            .getField( this.simpleICM, "mNormal" );

        // One ringer flag for the one number, and it is true, so validate must accept; the next
        // test sets the same flag to false and expects rejection.
        normal.mRingers = new boolean[1];
        normal.mRingers[0] = true;
        this.simpleICM.validate();
    }
    /**
     * Normal action with one valid ringer which is false
     */
    @Test( expected = SimpleICMError.class )
    public void testValidateNormalICMActionWithdOnlyFalseRingers()
        throws SimpleICMError, JSONException
    {
        SimpleICMPhoneNumber[] numbers = {
            simpleICM.new SimpleICMPhoneNumber(
                "androidDevice",
                "88888888" )
        };
        Deencapsulation.setField( simpleICM, "mNumbers", numbers );
        SimpleICMAction normal = (SimpleICMAction)Deencapsulation
            .getField( this.simpleICM, "mNormal" );

        // Same single-number setup as the previous test; only the flag value differs, which
        // isolates the case where no ringer is true.
        normal.mRingers = new boolean[1];
        normal.mRingers[0] = false;
        this.simpleICM.validate();
    }

    /**
     * Reject if normal action ringers are not constructed correctly
     */
    @Test( expected = SimpleICMError.class )
    public void testValidateNormalICMActionForward()
        throws SimpleICMError, JSONException
    {
        SimpleICMPhoneNumber[] numbers = {
            simpleICM.new SimpleICMPhoneNumber(
                "androidDevice",
                "88888888" )
        };
        Deencapsulation.setField( simpleICM, "mNumbers", numbers );
        SimpleICMAction normal = (SimpleICMAction)Deencapsulation
            .getField( this.simpleICM, "mNormal" );

        // Here we set more ringers than phones
        normal.mRingers = new boolean[2];
        // new boolean[2] leaves both flags false, so the array is both longer than mNumbers and
        // has no true value.
        this.simpleICM.validate();
    }
    /**
     * By default we don't have FORWARD action we now build a case with
     * FORWARD action but we have a missing mForward
     */
    @Test( expected = SimpleICMError.class )
    public void testValidateNormalICMActionWithdInvalidFoward()
        throws SimpleICMError, JSONException
    {
        // Clearing mForward and switching the VIP action to FORWARD together give validate a
        // forward action with no forward target.
        Deencapsulation.setField( simpleICM, "mForward", null );
        SimpleICMAction vip = (SimpleICMAction)Deencapsulation
            .getField( this.simpleICM, "mVIP");
        vip.mType = SimpleICMActionType.FORWARD;
        this.simpleICM.validate();
    }

    /**
     * Format the whole ICM configuration set.
     * We simply make sure we have a valid json config but
     * that does not mean the config has semantic validity
     */
    @Test
    public void testFetchConfig() throws JSONException, SimpleICMError
    {
        // Parsing the returned string into a JSONObject on the next line is itself the first
        // check; it throws JSONException if the output is not a JSON object.
        String icmConf = simpleICM.fetchConfig();

        //Conf is valid Json and check some set of keys
        JSONObject jsonConf = new JSONObject( icmConf );
        // Check Destination entries
        {
            JSONArray personalDestinations
                = jsonConf.getJSONArray( "PersonalDestinations" );

            // Exactly two destinations are required, although the fixture supplies only
            // PersonalDestinationForward, so fetchConfig is expected to add
            // PersonalDestinationDefault itself.
            assertEquals( 2, personalDestinations.length() );

            boolean PersonalDestinationDefaultFound = false;
            boolean PersonalDestinationForwardFound = false;

            for( int i = 0; i < personalDestinations.length(); i++ )
            {
                // The path Id._ mirrors the nesting Id:{_:...} used throughout the fixture; the
                // same pattern reads Number._CLASS and Number.Number._ below.
                String id = getString(
                    personalDestinations.getJSONObject( i ),
                    "Id._" );
                if( id.equals( "PersonalDestinationDefault" ) )
                {
                    // For the default destination only the class of Number is checked, and it is
                    // expected to be ICM_ThisDevice.
                    String number = getString(
                        personalDestinations.getJSONObject(i),
                        "Number._CLASS" );
                    assertNotNull( "Missing number for" +
                        " PersonalDestinationDefault", number );
                    assertEquals( "Wrong number for" +
                        " PersonalDestinationDefault",
                        "ICM_ThisDevice", number );
                    PersonalDestinationDefaultFound = true;
                }
                else if( id.equals( "PersonalDestinationForward" ) )
                {
                    // The forward destination must carry 123456789, the number spliced into the
                    // fixture's Number.Number field.
                    String number = getString(
                        personalDestinations.getJSONObject(i),
                        "Number.Number._" );
                    assertNotNull( "Missing number for" +
                        " PersonalDestinationDefault", number );
                    assertEquals( "Wrong number for" +
                        " PersonalDestinationDefault",
                        "123456789", number );
                    PersonalDestinationForwardFound = true;
                }
            }
            // The two flags catch a destination that is absent; together with the required length
            // of 2, they demand exactly these two ids.
            if( !PersonalDestinationForwardFound )
            {
                fail( "PersonalDestinationForward not present!" );
            }
            if( !PersonalDestinationDefaultFound )
            {
                fail( "PersonalDestinationDefault not present!" );
            }
        }

        JSONArray rulesSet = jsonConf.getJSONArray( "RuleSets" );

        // Only RuleSetNormal, RuleSetForward and RuleSetRingYourPhone appear in the fixture; the
        // other seven ids are expected to be generated by fetchConfig.
        ArrayList<String> expectedRuleSets = new ArrayList<String>();

        expectedRuleSets.add( "RuleSetNormal" );
        expectedRuleSets.add( "RuleSetForward" );
        expectedRuleSets.add( "RuleSetRingYourPhone" );
        expectedRuleSets.add( "RuleSetRingPhones@vip" );
        expectedRuleSets.add( "RuleSetRejectCall" );
        expectedRuleSets.add( "RuleSetRingPhones@withheld" );
        expectedRuleSets.add( "RuleSetVoicemail" );
        expectedRuleSets.add( "RuleSetRingPhones@normal" );
        expectedRuleSets.add( "RuleSetForward@forward" );
        expectedRuleSets.add( "RuleSetHidden@PersonalDestinationForward" );

        // Each id found is removed with remove(Object), which drops one matching entry and ignores
        // unknown ids. Extra rule sets in the output therefore pass, and only a listed id that
        // never appears fails the test.
        for( int i = 0; i < rulesSet.length(); i++ )
        {
            String ruleSetId = getString( rulesSet.getJSONObject( i ),
                "Id._" );
            expectedRuleSets.remove( ruleSetId );
        }
        if( !expectedRuleSets.isEmpty() )
        {
            fail( "Expected ruleSets " + expectedRuleSets + " not found" );
        }
        // check for profile "ProfileNormal"
        JSONObject masterNarrative = jsonConf.getJSONObject( "MasterNarrative" );
        // The path follows MasterNarrative.Action.Otherwise.Otherwise in the fixture, which loads
        // ProfileNormal, so this checks that the fallback profile survives serialization.
        String profileId = getString( masterNarrative,
            "Action.Otherwise.Otherwise.ProfileId._" );
        assertEquals( "ProfileNormal", profileId );
        // check for default ring timeout
        int ringTimeout = getInt( masterNarrative,
            "DefaultRingTimeout._" );
        // 36345 is the DefaultRingTimeout given in the fixture, so the value must pass through
        // unchanged.
        assertEquals( 36345, ringTimeout );

        JSONArray rules = jsonConf.getJSONArray( "Rules" );

        // The fixture defines five of these rules: RingbackRuleDefault, RejectionRuleDefault,
        // ChallengeRuleDefault, ForwardingRuleDefault and ForwardingRuleForward. The other four
        // are expected from fetchConfig.
        ArrayList<String> expectedRules = new ArrayList<String>();

        expectedRules.add( "RingbackRuleDefault" );
        expectedRules.add( "RejectionRuleDefault" );
        expectedRules.add( "ChallengeRuleDefault" );
        expectedRules.add( "ForwardingRuleDefault" );
        expectedRules.add( "ForwardingRuleForward" );
        expectedRules.add( "RejectionRuleReject" );
        expectedRules.add( "ForwardingRuleVoicemail" );
        expectedRules.add( "ForwardingRuleForward@forward" );
        expectedRules.add( "ForwardingRuleHidden@forward" );

        for( int i = 0; i < rules.length(); i++ )
        {
            String ruleId = getString( rules.getJSONObject( i ),
                "Id._" );
            // Same subset check as for rule sets; in addition, two rules have their actions
            // inspected by checkRule.
            expectedRules.remove( ruleId );
            // check the Default rule
            if( ruleId.equals( "ForwardingRuleDefault" ) )
            {
                // Matches the fixture's ForwardingRuleDefault action: destination
                // PersonalDestinationDefault, VoicemailOnBusy true, VoicemailOnNoAnswer true,
                // ForwardingPermitted false and RingTimeout 0.
                checkRule( rules.getJSONObject( i ),
                    "PersonalDestinationDefault", true, true, false, 0 );
            }
            else if( ruleId.equals( "ForwardingRuleForward@forward" ) )
            {
                // This rule is absent from the fixture, so these values check what fetchConfig
                // builds: the forward destination, no voicemail, and forwarding permitted. The
                // null timeout skips reading RingTimeout.
                checkRule( rules.getJSONObject( i ),
                    "PersonalDestinationForward", false, false, true, null );
            }
        }
        if( !expectedRules.isEmpty() )
        {
            fail( "Expected ruleSets " + expectedRules + " not found" );
        }
    }

    /**
     * Check SimpleICM.toString() by searching some key words
     */
    @Test
    public void testToString() throws JSONException
    {
        // The patterns below use String.matches, which must match the whole string, hence the
        // leading and trailing (.*); (?i) makes them ignore case. Because . does not match line
        // breaks by default, only the [^\w] runs can span them.
        String string = this.simpleICM.toString();

        //TODO maybe comparing to the protocol could be better
        assertTrue( string.matches( "(?i)(.*)profile([^\\w])"
            + "+DND(.*)" ) );
        // 123456789 is the number spliced into the fixture's forward destination, and at least one
        // non-word character must come before it.
        assertTrue( string.matches( "(?i)(.*)Global forward number" +
            "([^\\w])+" + "123456789" + "(.*)" ) );

        //each ruleset should have at least one phone associated
        assertTrue( string.matches( "(?i)(.*)Normal" +
            "([^\\w])+(normal Type)?([^\\w])" +
            "+RING(.*)" ) );
        // Worked example for this shape: "VIP: RING" matches, because the first [^\w]+ takes the
        // colon, the optional "vip Type" is skipped and the second [^\w]+ takes the space. "VIP
        // RING" with a single space fails, since both runs need at least one character.
        assertTrue( string.matches( "(?i)(.*)VIP" +
            "([^\\w])+(vip Type)?([^\\w])" +
            "+RING(.*)" ) );
        // Unwanted callers must show REJECT after the same separator shape as the Normal and VIP
        // checks.
        assertTrue( string.matches( "(?i)(.*)Unwanted" +
            "([^\\w])+(unwanted Type)?([^\\w])" +
            "+REJECT(.*)" ) );
        // Withheld callers are expected to show NORMAL rather than a RING or REJECT action like
        // the lines above.
        assertTrue( string.matches( "(?i)(.*)Withheld" +
            "([^\\w])+(withheld Type)?([^\\w])" +
            "+NORMAL(.*)" ) );
    }

    /**
     * Create a valid SimpleICM object
     */
    private SimpleICM createValid() throws JSONException
    {
        // SIContactGroups is built from an empty JSON object, and the fixture's DestinationGroups
        // array is empty as well.
        final JSONObject jsonGroups = new JSONObject();

        final SIContactGroups siContactGroups
            = new SIContactGroups( jsonGroups );


        // The fixture holds a master narrative with three Ifs whose conditions are true, false and
        // false, loading ProfileECMDoNotDisturb, ProfileForward and ProfileNormal, plus an
        // Otherwise that loads ProfileNormal. It also holds three profiles, three rule sets of
        // four rules each, five rules and one personal destination. Every test depends on it, so
        // keep the values the assertions quote: 36345, 123456789 and the ForwardingRuleDefault
        // flags.
        final String validData ="{  \"MasterNarrative\":{  \"Action\":{"
            + "    \"Ifs\":["
            + "    {      \"Action\":{      \"ProfileId\":{\"_\":\"ProfileECMDoNotDisturb\"},"
            + "      \"_CLASS\":\"ICM_LoadProfile\"      },      \"Condition\":{"
            + "      \"Value\":{\"_\":true},      \"_CLASS\":\"ICM_Value\"      },"
            + "      \"_CLASS\":\"ICM_ICMIf\"    },    {      \"Action\":{"
            + "      \"ProfileId\":{\"_\":\"ProfileForward\"},      \"_CLASS\":"
            + "\"ICM_LoadProfile\"      },      \"Condition\":{      \"Value\":{"
            + "\"_\":false},      \"_CLASS\":\"ICM_Value\"      },      "
            + "\"_CLASS\":\"ICM_ICMIf\"    },    {      \"Action\":{      "
            + "\"ProfileId\":{\"_\":\"ProfileNormal\"},      \"_CLASS\":"
            + "\"ICM_LoadProfile\"      },      \"Condition\":{      \""
            + "Value\":{\"_\":false},      \"_CLASS\":\"ICM_Value\"      },"
            + "      "
            + "\"_CLASS\":\"ICM_ICMIf\"    }    ],    \"Otherwise\":{    "
            + "\"Otherwise\":{      \"ProfileId\":{\"_\":\"ProfileNormal\"},      "
            + "\"_CLASS\":\"ICM_LoadProfile\"    },    \"_CLASS\":\"ICM_Choose\","
            + "    \"Ifs\":[]    },    \"_CLASS\":\"ICM_Choose\"  },  "
            + "\"ActiveChoice\":[    {\"_\":0}  ],  \"ActiveProfile\":{"
            + "\"_\":\"ProfileRingYourPhone\"},  \"_CLASS\":"
            + "\"ICM_MasterNarrative\",  \"APIVersion\":{\"_\":1},  "
            + "\"Id\":{\"_\":\"20071019101658553242\"},  "
            + "\"DefaultRingTimeout\":{\"_\":36345},  "
            + "\"DefaultRingbackAction\":{}  },  \"Profiles\":[  {  "
            + "  \"SpeedNumber\":{\"_\":\"2\"},    \"PresentationName\":{"
            + "\"_\":\"Normal\"},    \"Action\":{    \"Otherwise\":{    "
            + "  \"_CLASS\":\"ICM_LoadRuleSet\",      \"RuleSetId\":{"
            + "\"_\":\"RuleSetNormal\"}    },    \"_CLASS\":\"ICM_Choose\","
            + "    \"Ifs\":[]    },    \"_CLASS\":\"ICM_Profile\","
            + "    \"Id\":{\"_\":\"ProfileNormal\"}  },  {    "
            + "\"SpeedNumber\":{\"_\":\"1\"},    \"PresentationName\":"
            + "{\"_\":\"Ring your phone\"},    \"Action\":{    \"_CLASS\":"
            + "\"ICM_LoadRuleSet\",    \"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}    },"
            + "    \"_CLASS\":\"ICM_Profile\",    \"Id\":{"
            + "\"_\":\"ProfileRingYourPhone\"}  },  {    \"PresentationName\":{"
            + "\"_\":\"Forward all calls\"},    \"Action\":{    \"_CLASS\":"
            + "\"ICM_LoadRuleSet\",    \"RuleSetId\":{\"_\":\"RuleSetForward\"}    },"
            + "    \"_CLASS\":\"ICM_Profile\",    \"Id\":{\"_\":\"ProfileForward\"}"
            + "  }  ],  \"RuleSets\":[  {    \"_CLASS\":\"ICM_RuleSet\",    "
            + "\"Rules\":[    {\"_\":\"RingbackRuleDefault\"},    "
            + "{\"_\":\"RejectionRuleDefault\"},    {\"_\":"
            + "\"ForwardingRuleForward\"},    {\"_\":\"ChallengeRuleDefault\"}    "
            + "],    \"Id\":{\"_\":\"RuleSetForward\"}  },  {    \"_CLASS\":"
            + "\"ICM_RuleSet\",    \"Rules\":[    {\"_\":\"RingbackRuleDefault\"},"
            + "    {\"_\":\"RejectionRuleDefault\"},    {\"_\":\"ForwardingRuleDefault\"},"
            + "    {\"_\":\"ChallengeRuleDefault\"}    ],    \"Id\":{\"_\":"
            + "\"RuleSetRingYourPhone\"}  },  {    \"_CLASS\":\"ICM_RuleSet\",    "
            + "\"Rules\":[    {\"_\":\"RingbackRuleDefault\"},    {\"_\":"
            + "\"RejectionRuleDefault\"},    {\"_\":\"ForwardingRuleDefault\"},"
            + "    {\"_\":\"ChallengeRuleDefault\"}    ],    \"Id\":{\"_\":"
            + "\"RuleSetNormal\"}  }  ],  \"Rules\":[  {    \"Action\":{\"_CLASS\":"
            + "\"ICM_Voicemail\"},    \"_CLASS\":\"ICM_ForwardingRule\",    \"Id\":{\"_\":"
            + "\"ForwardingRuleForward\"}  },  {    \"Action\":{\"_CLASS\":"
            + "\"ICM_Permit\"},    \"_CLASS\":\"ICM_ChallengeRule\",    \"Id\":{\"_\":"
            + "\"ChallengeRuleDefault\"}  },  {    \"Action\":{\"_CLASS\":"
            + "\"ICM_RingbackDefault\"},    \"_CLASS\":\"ICM_RingbackRule\",    "
            + "\"Id\":{\"_\":\"RingbackRuleDefault\"}  },  {    \"Action\":{"
            + "\"_CLASS\":\"ICM_Allow\"},    \"_CLASS\":\"ICM_RejectionRule\",    "
            + "\"Id\":{\"_\":\"RejectionRuleDefault\"}  },  {    \"Action\":{    "
            + "\"ForwardingPermitted\":{\"_\":false},    \"VoicemailOnBusy\":{\"_\":"
            + "true},    \"_CLASS\":\"ICM_Destination\",    \"PersonalDestination\":{"
            + "\"_\":\"PersonalDestinationDefault\"},    \"VoicemailOnNoAnswer\":{\""
            + "_\":true},    \"RingTimeout\":{\"_\":0}    },    \"_CLASS\":\"ICM_"
            + "ForwardingRule\",    \"Id\":{\"_\":\"ForwardingRuleDefault\"}  }  ],  "
            + "\"PersonalDestinations\":[  {    \"PresentationName\":{\"_\":\"My "
            + "Phone\"},    \"Action\":{    \"Args\":[      {      \"DistinctiveRing"
            + "\":{        \"Value\":{\"_\":\"STANDARD\"},        \"_CLASS\":"
            + "\"ICM_DistinctiveRing\"      },      \"_CLASS\":\"ICM_SetRingType\"    "
            + "  },      {\"_CLASS\":\"ICM_SetNoCallScreening\"}    ],    \"_CLASS\""
            + ":\"ICM_ICMDo\"    },    \"Number\":{    \"_CLASS\":\"ICM_ThisDevice"
            + "\",    \"Number\": {\"_\": \"" + "123456789" + "\"}    },    \"_"
            + "CLASS\":\"ICM_PersonalDestination\",    \"Id\":{\"_\":"
            + "\"PersonalDestinationForward\"}  }  ],  \"DestinationGroups\":[]}";

        // Parsing the string throws JSONException on malformed text, which init declares and
        // passes on.
        final SimpleICM icm = new SimpleICM( new JSONObject( validData ),
            siContactGroups );

        //TODO we should also check the validity
        return icm;
    }

    /**
     * Check that the rule's action holds the expected values
     * @param expectedRingTimeout the timeout, can be not present
     */
    private void checkRule( JSONObject rule, final String expectedDestination,
        boolean expectedVoicemailOnBusy, boolean expectedVoicemailOnNoAnswer,
        boolean expectedForwardingPermitted, Integer expectedRingTimeout )
        throws JSONException
    {
        // getJSONObject from org.json throws JSONException when the rule has no Action object.
        JSONObject ruleAction = rule.getJSONObject( "Action" );
        // Stays 0 when no timeout is expected, since RingTimeout is then never read; the final
        // comparison is skipped as well.
        int ringTimeout = 0;
        // The keys mirror the fixture's ICM_Destination action: PersonalDestination,
        // VoicemailOnBusy, VoicemailOnNoAnswer and ForwardingPermitted, each wrapping its value
        // under _.
        String personalDestination = getString( ruleAction,
            "PersonalDestination._" );
        boolean voicemailOnBusy = getBool( ruleAction,
            "VoicemailOnBusy._" );
        boolean voicemailOnNoAnswer = getBool( ruleAction,
            "VoicemailOnNoAnswer._" );
        boolean forwardingPermitted = getBool( ruleAction,
            "ForwardingPermitted._" );
        if( expectedRingTimeout != null )
        {
            // we know this key should present
            ringTimeout = getInt( ruleAction,
                "RingTimeout._" );
        }
        assertEquals( expectedDestination, personalDestination );
        assertEquals( expectedVoicemailOnBusy, voicemailOnBusy );
        assertEquals( expectedVoicemailOnNoAnswer, voicemailOnNoAnswer );
        assertEquals( expectedForwardingPermitted, forwardingPermitted );
        assertEquals( expectedVoicemailOnNoAnswer, expectedVoicemailOnNoAnswer );
        // longValue selects the assertEquals(long, long) overload, and the int ringTimeout widens
        // to long, so an Integer of 0 compares equal to a read value of 0.
        if( expectedRingTimeout != null )
        {
            // we should have a candidate
            assertEquals( expectedRingTimeout.longValue(), ringTimeout );
        }
    }
}
