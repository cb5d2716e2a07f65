package net.java.dalvinix.communicator.plugin.desktoputil;

/**
 * An image button that opens a new e-mail, with the subject and body it has
 * been given, in the desktop's mail program.
 */
public class SIPCommEmailButton
    extends SIPCommButton
{
    private static final long serialVersionUID = 0L;

    private String mSubject;

    private String mBody;

    /**
     * @param imageRes the key of the button's image
     */
    public SIPCommEmailButton(String imageRes)
    {
        super(imageRes);
        addActionListener(e -> EmailUtils.createEmail(null, mSubject, mBody));
    }

    /**
     * @param subject the subject of the e-mail the button opens
     * @param body the body of the e-mail the button opens
     */
    public void setEmailContents(String subject, String body)
    {
        mSubject = subject;
        mBody = body;
    }
}
