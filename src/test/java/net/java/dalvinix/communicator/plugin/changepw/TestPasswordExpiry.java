/*
 * A Swing test dialog where a user types a password-changed timestamp and a maximum password age.
 * On Submit the dialog passes itself, as a CPCos, to PasswordExpiryManager.testMethod, and the
 * manager reads the typed values back through getPasswordChangedDate and getMaximumPasswordAge.
 * The constructor builds an absolutely positioned form, wires the button and shows the dialog. The
 * remaining CPCos getters return fixed constants.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.commportal.CPCos;

public class TestPasswordExpiry extends SIPCommDialog implements CPCos
{
	private static final long serialVersionUID = 1L;

	private Date passwordChangedDate;
	/**
	 * Stays 0 until a Submit parses a number; a later failed parse keeps the previous value.
	 */
	private int maxPasswordAge;
	private PasswordExpiryManager _expiryManager;

	private static int PADDING = 10;
	private static int FIELD_WIDTH = 244;


	/**
	 * One pattern both fills the default text and parses input, so the prefilled timestamp parses
	 * back; XXX expects an offset such as -07:00.
	 */
	private static SimpleDateFormat sDateFormat =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");


	public TestPasswordExpiry(PasswordExpiryManager manager)
	{
		_expiryManager = manager;
		JPanel contentPanel = new TransparentPanel();

		setResizable(false);
		setTitle("Test password expiry !");
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, every label and field needs explicit setBounds and the panel
		// needs a preferred size, or nothing is laid out.
		contentPanel.setLayout(null);

		// Stays null until the first label is measured; the widest label then sets both the label
		// column width and every row height.
		Dimension maxHintSize = null;
		JLabel[] hints = {new JLabel("Changed date [e.g. 2001-07-04T12:08:56.235-07:00]"),
			new JLabel("Max age (days)")};

		// Measure the size of the longest label
		for(JLabel hint:hints)
		{
			Dimension stringSize = ComponentUtils.getStringSize(hint, hint.getText());

			// On a tie in width the earlier label is kept.
			if(maxHintSize == null || stringSize.width > maxHintSize.width)
			{
				maxHintSize = stringSize;
			}
		}

		// Set the bounds for the labels
		for(int i = 0; i < hints.length; i++)
		{
			JLabel hint = hints[i];
			// Rows step by label height plus padding; with a height of 16, row 0 sits at y=10 and
			// row 1 at y=36.
			int y = PADDING + i * (maxHintSize.height + PADDING);
			hint.setBounds(PADDING, y, maxHintSize.width, maxHintSize.height);
			hint.setHorizontalAlignment(SwingConstants.RIGHT);
			contentPanel.add(hint);
		}

		// Create the text fields
		final JTextField txtChangedDate = new JTextField();
		final JTextField txtMaxAge = new JTextField();

		txtChangedDate.setText(sDateFormat.format(new Date()));
		txtMaxAge.setText("100");


		JTextField[] fields = {txtChangedDate, txtMaxAge};

		// Add them all to the panel
		for(int i = 0; i < fields.length; i++)
		{
			JTextField field = fields[i];
			// Fields start one padding right of the label column; a 300 px label column puts them
			// at x=320, and the panel width becomes 300+244+30=574.
			field.setBounds(maxHintSize.width + 2 * PADDING,
					PADDING + i * (maxHintSize.height + PADDING),
					FIELD_WIDTH,
					maxHintSize.height);
			contentPanel.add(field);
		}

		// Size the content pane accordingly
		contentPanel
				.setPreferredSize(new Dimension(maxHintSize.width
						+ FIELD_WIDTH + 3 * PADDING, hints.length
						* (maxHintSize.height + PADDING) + PADDING));


		// Add the buttons
		JPanel buttonPane = new TransparentPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Set up the submit button
		SIPCommBasicTextButton okButton = new SIPCommBasicTextButton(
				"Submit");
		okButton.setEnabled(true);
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String dateString = txtChangedDate.getText();
				String maxAge = txtMaxAge.getText();

				System.out.println("User submitted new info: " + dateString +", " + maxAge);

				// Update the values.
				Date date = null;
				try
				{
					// On a parse failure date stays null and is still stored below, clearing any
					// earlier date.
					date = sDateFormat.parse(dateString);
				}
				catch (ParseException ex)
				{
					System.out.println("Couldn't parse password expiry date: " + dateString + " " + ex);
				}

				passwordChangedDate = date;

				try
				{
					// A non-numeric entry leaves maxPasswordAge at its previous value rather than
					// resetting it.
					maxPasswordAge = Integer.parseInt(maxAge);
				}
				catch (NumberFormatException ex)
				{
					System.out.println("Couldn't parse max age: " + maxAge + " " + ex);

				}

				// Runs even when either parse failed, so the manager may see a null date or a
				// stale age.
				_expiryManager.testMethod(TestPasswordExpiry.this);
			}
		});

		buttonPane.add(okButton);
		// Pressing Enter anywhere in the dialog triggers Submit.
		getRootPane().setDefaultButton(okButton);

		System.out.println("Show the test configuration window");
		// Constructing the dialog also displays it; callers need no separate show call.
		setVisible(true);
	}

	@Override
	public Date getPasswordChangedDate()
	{
		return passwordChangedDate;
	}

	@Override
	public int getMaximumPasswordAge()
	{
		return maxPasswordAge;
	}


	/**
	 * From here down, getters return null, empty, false or zero so the dialog satisfies CPCos
	 * while only the two expiry values carry test input.
	 */
	public String getIchServiceLevel()
	{
		return null;
	}


	public String getSubscriberType()
	{
		return null;
	}

	public String getBGName()
	{
		return "";
	}


    public boolean getBCMSubscribed() {
        return false;
    }


    public boolean getIchAllowed() {
        return false;
    }


    public boolean getMessagingAllowed() {
        return false;
    }


    public boolean getFusionUiEnabled() {
        return false;
    }


    public int getGroupListLength() {
        return 0;
    }


	@Override
    public int getMinPasswordLength() {
        return 0;
    }


	@Override
    public int getMaxPasswordLength() {
        return 0;
    }


	@Override
	public int getMaxPinLength()
	{
		return 0;
	}

	@Override
	public int getMinPinLength()
	{
		return 0;
	}

	@Override
    public int getPasswordStrengthMinDigits() {
        return 0;
    }


	@Override
    public int getPasswordStrengthMinLetters() {
        return 0;
    }


	@Override
    public int getPasswordStrengthMinChars() {
        return 0;
    }


	public boolean getNotifyMWIAvailable()
	{
		return false;
	}


    public boolean getClickToDialEnabled() {
        return false;
    }


    public boolean getClickToDialRemoteEnabled() {
        return false;
    }


	public SubscribedMashups getSubscribedMashups()
	{
		return null;
	}


    public boolean isResolved() {
        return false;
    }

	public boolean getCallLogEnabled()
	{
		return false;
	}


	@Override
	public boolean getIsPasswordAged()
	{
		return false;
	}


	public boolean getFaxEnabled()
	{
		return false;
	}
}
