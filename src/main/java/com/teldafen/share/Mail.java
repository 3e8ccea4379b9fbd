/*
 * Holds the parts of an outgoing mail and turns them into an ACTION_SEND intent for a chooser.
 */
package com.teldafen.share;

import android.content.Intent;
import android.text.Html;

public class Mail
    {
    public static final int MIME_PLAIN = 1;
    public static final int MIME_HTML = 2;

    private String mSubject, mBody;
    private String[] mAddress;
    private int mType;

    //
    // constructor
    //

    public Mail(String[] address, String subject, String content)
        {
        // Defaults to plain text.
        this(address, subject, content, MIME_PLAIN);
        }

    public Mail(String[] address, String subject, String content, int mimeType)
        {
        super();
        // The array is kept by reference, so later changes by the caller show in the built intent.
        mAddress = address;
        mSubject = subject;
        mBody = content;
        mType = mimeType;
        }

    //
    // Accessors
    //

    public String[] getAddress()
        {
        return mAddress;
        }

    public void setAddress(String[] address)
        {
        mAddress = address;
        }

    public String getSubject()
        {
        return mSubject;
        }

    public void setSubject(String subject)
        {
        mSubject = subject;
        }

    public String getBody()
        {
        return mBody;
        }

    public void setBody(String content)
        {
        mBody = content;
        }

    //
    // build intent
    //

    public Intent buildIntent()
        {
        // ACTION_SEND carries one message to whichever app the user picks.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // HTML bodies are passed as styled text from Html.fromHtml, plain bodies as the raw
        // string; any other type value sets neither a MIME type nor a body.
        switch (mType)
            {
                case MIME_HTML:
                    emailIntent.setType("text/html");
                    if (mBody != null)
                        {
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mBody));
                        }
                    break;
                case MIME_PLAIN:
                    emailIntent.setType("text/plain");
                    if (mBody != null)
                        {
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mBody);
                        }
                    break;
            }

        // Each null field is left out of the intent, so a null address lets the user enter the
        // recipient in the mail app.
        if (mAddress != null)
            {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mAddress);
            }

        if (mSubject != null)
            {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
            }

        return emailIntent;
        }
    }
