/*
 * Unit tests for WISPAChatListener. Each test feeds one chat or file-transfer callback a
 * JMockit-mocked event and counts how often the mocked WISPAService receives a MESSAGING data
 * notification carrying that same event. Most callbacks must forward their event once. The
 * exceptions are a one-to-one message whose sender contact is not persistent and a chat room
 * subject whose new value equals the old; both must send nothing. Creating a file transfer must
 * also register the listener for that transfer's status changes, alongside forwarding the event.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.Before;
import org.junit.Test;

/**
 * Test Class for <code>WISPAChatListener</code>
 */
public class TestWISPAChatListener
{
	/**
	 * Instance of the class to be tested.
	 */
	private static WISPAChatListener sListener;

	/**
	 * Mocked service passed to the listener under test.
	 */
	@Mocked
	WISPAService mWISPAService;

	@Mocked
	MessageReceivedEvent mReceivedEvent;

	@Mocked
	MessageDeliveredEvent mDeliveredEvent;

	@Mocked
	ChatRoomMessageReceivedEvent mGroupReceivedEvent;

	@Mocked
	ChatRoomMessageDeliveredEvent mGroupDeliveredEvent;

	@Mocked
	LocalUserChatRoomPresenceChangeEvent mLocalUserPresenceChangeEvent;

	@Mocked
	ChatRoomPropertyChangeEvent mSubjectChangeEvent;

	@Mocked
	FileTransferRequestEvent mFileTransferRequestEvent;

	@Mocked
	FileTransferCreatedEvent mFileTransferCreatedEvent;

	@Mocked
	FileTransferStatusChangeEvent mFileTransferStatusChangeEvent;

	@Mocked
	FileTransfer mFileTransfer;

	@Before
	public void setUp()
	{
		// Recreated before each test even though the field is static, so each test starts from a
		// listener bound to that test's mocked service.
		sListener = new WISPAChatListener(mWISPAService);
	}

	@Test
	public void testSMSMessageReceived()
	{
		new Expectations()
		{
			{
				// A null peer contact must not stop forwarding; the event is still expected once.
				mReceivedEvent.getPeerContact();
				result = null;
			}
		};

		sListener.messageReceived(mReceivedEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mReceivedEvent);
				times = 1;
			}
		};

	}

	@Test
	public void testMessageReceived(@Mocked Contact contact)
	{
		new Expectations()
		{
			{
				// With a persistent sender contact the message is forwarded once.
				contact.isPersistent();
				result = true;
				mReceivedEvent.getPeerContact();
				result = contact;
			}
		};

		sListener.messageReceived(mReceivedEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mReceivedEvent);
				times = 1;
			}
		};

	}

	@Test
	public void testMessageReceivedFromVolatile(@Mocked Contact contact)
	{
		new Expectations()
		{
			{
				// Only the persistence flag differs from the previous test, and setting it to
				// false suppresses the notification entirely.
				contact.isPersistent();
				result = false;
				mReceivedEvent.getPeerContact();
				result = contact;
			}
		};

		sListener.messageReceived(mReceivedEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mReceivedEvent);
				times = 0;
			}
		};

	}

	@Test
	public void testMessageDelivered()
	{
		// With nothing recorded on the event, the delivered message is still expected to be
		// forwarded once.
		sListener.messageDelivered(mDeliveredEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mDeliveredEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testGroupMessageReceived()
	{
		// Group messages use the chat-room event types but go out on the same MESSAGING namespace
		// as one-to-one messages.
		sListener.messageReceived(mGroupReceivedEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mGroupReceivedEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testGroupMessageDelivered()
	{
		sListener.messageDelivered(mGroupDeliveredEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mGroupDeliveredEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testLocalUserPresenceChanged()
	{
		sListener.localUserPresenceChanged(mLocalUserPresenceChangeEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mLocalUserPresenceChangeEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testChatRoomSubjectChanged()
	{
		new Expectations()
		{
			{
				// Each of the three getters must be read exactly once; the property name marks
				// this as a subject change, and the differing values abc and 123 make it a real
				// change that is forwarded.
				mSubjectChangeEvent.getPropertyName();
				result = "ChatRoomSubject";
				times = 1;
				mSubjectChangeEvent.getNewValue();
				result = "abc";
				times = 1;
				mSubjectChangeEvent.getOldValue();
				result = "123";
				times = 1;
			}
		};

		sListener.chatRoomPropertyChanged(mSubjectChangeEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mSubjectChangeEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testChatRoomSubjectChangedToSameValue()
	{
		new Expectations()
		{
			{
				// Identical old and new values count as no change, so nothing is sent, although
				// each getter is still read once.
				mSubjectChangeEvent.getPropertyName();
				result = "ChatRoomSubject";
				times = 1;
				mSubjectChangeEvent.getNewValue();
				result = "abc";
				times = 1;
				mSubjectChangeEvent.getOldValue();
				result = "abc";
				times = 1;
			}
		};

		sListener.chatRoomPropertyChanged(mSubjectChangeEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mSubjectChangeEvent);
				times = 0;
			}
		};
	}

	@Test
	public void testFileTransferRequestEvents()
	{
		// Four distinct request callbacks receive the same event, and each must forward it, giving
		// four notifications in total.
		sListener.fileTransferRequestReceived(mFileTransferRequestEvent);
		sListener.fileTransferRequestThumbnailUpdate(mFileTransferRequestEvent);
		sListener.fileTransferRequestCanceled(mFileTransferRequestEvent);
		sListener.fileTransferRequestRejected(mFileTransferRequestEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mFileTransferRequestEvent);
				times = 4;
			}
		};
	}

	@Test
	public void testFileTransferCreated()
	{
		new Expectations()
		{
			{
				// The transfer is read from the event once, and the listener must add itself as
				// that transfer's status listener besides forwarding the creation event.
				mFileTransferCreatedEvent.getFileTransfer();
				result = mFileTransfer;
				times = 1;
			}
		};

		sListener.fileTransferCreated(mFileTransferCreatedEvent);

		new Verifications()
		{
			{
				mFileTransfer.addStatusListener(sListener);
				times = 1;
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mFileTransferCreatedEvent);
				times = 1;
			}
		};
	}

	@Test
	public void testFileTransferStatusChanged()
	{
		new Expectations()
		{
			{
				// The old and new status differ, 5 then 6, and the change is forwarded; each
				// status getter is read exactly once.
				mFileTransferStatusChangeEvent.getOldStatus();
				result = 5;
				times = 1;
				mFileTransferStatusChangeEvent.getNewStatus();
				result = 6;
				times = 1;
			}
		};

		sListener.statusChanged(mFileTransferStatusChangeEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.MESSAGING,
						WISPAAction.DATA, mFileTransferStatusChangeEvent);
				times = 1;
			}
		};
	}
}
