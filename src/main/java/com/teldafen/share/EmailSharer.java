/*
 * Sends a trip by email through the system share chooser, first making sure the trip has a short
 * public URL. When the trip lacks one, the URL is built and shortened on a worker thread behind a
 * progress dialog, the trip is saved with it, and the mail is then sent; otherwise the mail is
 * sent at once. Callers either pass their own Mail or let a standard one be filled from string
 * resources, and submitToDiscover builds an HTML mail to a fixed address for the same path.
 */
package com.teldafen.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.UserManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.TripUtils;
import com.teldafen.utils.api.GoogleUrlShortenerAPI;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

public class EmailSharer
    {
    public static final String EMAIL_DISCOVER = "trip-submissions@mailhost.example";

    /**
     * Fills the resource templates with trip data: __ALIAS__ in subject and body, plus __LINK__,
     * __APPSTORE__ and __PLAYSTORE__ in the body. The recipient is left null so the user picks it
     * in the mail app.
     */
    private static Mail buildStandardMail(final Context ctx, final Trip trip)
        {
        String body = ctx.getResources().getString(R.string.body_email);
        if (body.contains("__ALIAS__"))
            {
            body = body.replace("__ALIAS__", trip.getAlias());
            }

        // Only called once the trip has a short URL, which replaces __LINK__.
        body = body.replaceAll("__LINK__", trip.getShortUrl()).replaceAll("__APPSTORE__", ctx.getString(R.string.appstore_link))
                .replaceAll("__PLAYSTORE__", ctx.getString(R.string.googleplay_link));

        return new Mail(null, ctx.getResources().getString(R.string.subject_email).replace("__ALIAS__", trip.getAlias()), body);
        }

    /*
     * If mail is null, a standard mail is built for the trip and sent.
     */
    private static void share(final Activity ctx, final Trip trip, final Mail mail)
        {
        // Returns without sharing when EmailHelper reports that mail cannot be sent.
        if (!EmailHelper.checkCanSendEmail())
            {
            return;
            }

        if (trip.getShortUrl() == null)
            {
            // A never-synced trip gets an error alert instead of a URL lookup.
            if (trip.hasNeverBeenSynced())
                {
                UIHelper.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.CantBeSharedWhileNotSynced), ctx);
                }
            else
                {
                final ProgressDialog dialog = new ProgressDialog(ctx);
                dialog.setMessage(ctx.getResources().getString(R.string.loading_short_url));
                // The dialog is only shown while the activity is still alive; dismiss is still
                // called at the end of the worker.
                if (!ctx.isFinishing())
                    {
                    dialog.show();
                    }
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                ThreadPool.execute(new Runnable()
                {
                public void run()
                    {
                    // Network work happens on the pool thread; the dialog is dismissed at the end
                    // on every path.
                    String longUrl = getTripUrl(trip);
                    if (longUrl == null)
                        {
                        UIHelper.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.something_wrong), ctx);
                        TKLogger.logMsg("Error: could not get trip URL for emailSharing", TKLogger.kTRACEERRORS);
                        }
                    else
                        {
                        // Shortening is expected to store the short URL on the trip; the return
                        // value is only used as error text, so success is judged by re-reading
                        // getShortUrl.
                        String error = getShortUrl(longUrl, trip);

                        if (trip.getShortUrl() == null)
                            {
                            UIHelper.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.something_wrong), ctx);
                            TKLogger.logMsg("Error: could not get trip short URL for emailSharing : " + error, TKLogger.kTRACEERRORS);
                            }
                        else
                            {
                            // Saved so the short URL persists and the next share takes the direct
                            // branch below.
                            TripManager.saveTrip(trip);
                            if (mail == null)
                                {
                                sendEmail(ctx, trip, buildStandardMail(ctx, trip));
                                }
                            else
                                {
                                sendEmail(ctx, trip, mail);
                                }
                            }
                        }

                    dialog.dismiss();
                    }
                });
                }
            }
        else
            {
            // Direct branch: no dialog and no worker thread.
            TKLogger.logMsg("Trip already has a short URL : " + trip.getShortUrl(), TKLogger.kTRACESOCIAL);
            if (mail == null)
                {
                sendEmail(ctx, trip, buildStandardMail(ctx, trip));
                }
            else
                {
                sendEmail(ctx, trip, mail);
                }
            }
        }

    private static String getShortUrl(String longUrl, Trip trip)
        {
        return GoogleUrlShortenerAPI.shortenURL(longUrl, trip);
        }

    private static String getTripUrl(Trip trip)
        {
        return TripUtils.getTripSharingUrl(trip);
        }

    public static void sendEmail(Context ctx, Trip trip, Mail mail)
        {
        // Wraps the mail intent in a chooser titled from resources, so the user picks the mail
        // app.
        ctx.startActivity(Intent.createChooser(mail.buildIntent(), ctx.getString(R.string.trip_sharing)));
        }

    public static void submitToDiscover(final Activity from, final Trip trip)
        {
        // The submission text is assembled on a pool thread and the mail is launched back on the
        // main thread.
        ThreadPool.execute(new Runnable()
        {
        public void run()
            {
            final Context ctx = TKApp.getCtx();
            // HTML body listing user, email, app version, trip alias, DNS alias, trip id and goto
            // URL, one per line inside a blockquote; Mail.MIME_HTML makes buildIntent render it
            // through Html.fromHtml.
            final String msg =
                             "<font color=\"red\"><b>" + ctx.getString(R.string.PleaseDoNotChangeTheFollowingLines) + "</b></font>"
                                                            + "<blockquote>" + ctx.getString(R.string.User) + " = " + SettingsUtils.getUserId()
                                                            + "<br/>" + ctx.getString(R.string.EmailAddress) + " = " + SettingsUtils.getEmail()
                                                            + "<br/>" + ctx.getString(R.string.Version) + " = "
                                                            + ApplicationHelper.getFullVersion() + "<br/>" + ctx.getString(R.string.TripName)
                                                            + " = " + trip.getAlias() + "<br/>" + ctx.getString(R.string.UserDNSAlias)
                                                            + " = " + UserManager.getDNSAlias() + "<br/>" + ctx.getString(R.string.TripID) + " = "
                                                            + trip.getTripId() + "<br/>" + ctx.getString(R.string.TripURL) + " = "
                                                            + TripUtils.getTripGotoUrl(trip) + "</blockquote>";

            UIHelper.runOnMainThread(new Runnable()
            {
            public void run()
                {
                EmailSharer.sendShareMail(from, trip, new Mail(new String[] { EMAIL_DISCOVER },
                                                               ctx.getString(R.string.DiscoverTripSubmission), msg, Mail.MIME_HTML));
                }
            });
            }
        });
        }

    public static void sendShareMail(Activity from, Trip trip, Mail mail)
        {
        // Prepares the trip before share checks its short URL.
        trip.ensureForSharing();
        share(from, trip, mail);
        }

    }
