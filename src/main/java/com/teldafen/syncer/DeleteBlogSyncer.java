/*
 * Sends server requests that delete queued blog objects, one blog per round. It registers as a
 * BlogObjectManager listener, and when blogs change and some are queued for deletion it
 * unregisters and starts a sync on a pool thread. doSync builds a single message holding a modify
 * operation for each of seven channels that has a point exactly at the blog's abscissa, then sends
 * it. requestDone pairs each error string with the operation at the same index in that message,
 * deletes the successful points (and their files) locally, and removes the blog object when no
 * real error came back. The currentMessage field carries the operations from doSync to
 * requestDone, so requestDone relies on the message doSync last built.
 */
package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.DB.FileManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKValueOperation;
import com.zaldedor.library.data.TKValuesMessage;
import com.zaldedor.library.utils.ThreadPool;

/**
 * Syncer to send requests to delete Blog objects
 */

public class DeleteBlogSyncer extends AbstractServerSyncer implements BlogObjectManager.Listener
{

    @Override
    public void dispose()
    {
        // Drops the pending operations so a disposed syncer keeps no message.
        currentMessage = null;
        super.dispose();
    }

    @Override
    public String getSyncerName()
    {
        return "DeleteBlogSyncer";
    }

    @Override
    public boolean hasSomethingToSync()
    {
        // True only when the deletion queue exists and holds at least one abscissa.
        double[] tmp = BlogObjectManager.blogsToDelete();
        return (tmp != null && tmp.length > 0);
    }

    @Override
    protected void startCheckingSomethingToSync()
    {
        Log.w("BLOG SYNCER", "DeleteBlog start checking");
        // From here, blogsModified decides when a deletion round starts.
        BlogObjectManager.addListener(this);
    }

    @Override
    public void blogsModified()
    {
        // Checked first so that blog changes with no pending deletion do not schedule a sync.
        if (hasSomethingToSync())
        {
            ThreadPool.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.w("BLOG SYNCER", "DeleteBlog stop checking");
                    // Unregistered before syncing, so further blog changes during this round do
                    // not queue another overlapping sync.
                    BlogObjectManager.removeListener(DeleteBlogSyncer.this);
                    sync();
                }
            });

        }
    }

    @Override
    protected boolean doSync()
    {
        // Reset so that operations from an earlier round are never resent.
        currentMessage = null;
        double[] toDeleteBlogs = BlogObjectManager.blogsToDelete();
        if (toDeleteBlogs != null && toDeleteBlogs.length != 0)
        {
            // Only the first queued blog is handled per round; the rest wait for later rounds.
            double toDeleteTime = toDeleteBlogs[0];

            String msg = "Delete blog at " + toDeleteTime + " (" + ZaldeDor.abscissaToDate(toDeleteTime) + ")";
            Log.i("Syncer", msg);

            DataBuffer buffer;
            buffer = ChannelManager.getChannel("Comment").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                // A point newer than the channel's last synced abscissa is not on the server yet,
                // so the round stops without sending; e.g. last synced 1000 and blog at 1005 gives
                // false. Any operations already added are discarded by the reset at the next
                // round.
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("Comment"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                // The modify operation covers the zero-width interval from toDeleteTime to
                // toDeleteTime, the blog's single point.
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("Comment", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("MetaBlog").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("MetaBlog"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("MetaBlog", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("ThPicture").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("ThPicture"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("ThPicture", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("Picture").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("Picture"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("Picture", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("Audio").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("Audio"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("Audio", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("ThVideo").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("ThVideo"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("ThVideo", toDeleteTime, toDeleteTime));
            }

            buffer = ChannelManager.getChannel("Video").readPointsFromTo(toDeleteTime, toDeleteTime);
            if (buffer != null && buffer.getPointsCount() == 1)
            {
                if (toDeleteTime > SettingsUtils.getLastSyncedAbscissaForChannel("Video"))
                    return false;
                if (currentMessage == null)
                    currentMessage = TKValuesMessage.emptyMessage();
                currentMessage.addOperation(TKValueOperation.buildModifyOperationForChannelFromTo("Video", toDeleteTime, toDeleteTime));
            }

            // Non-null only if at least one of the seven channels held a point at the blog's
            // abscissa.
            if (currentMessage != null)
            {
                // The count is fixed at 1 because each message covers one blog.
                TKLogger.logMsg("Syncer : Sending " + 1 + " delete point ...", TKLogger.kTRACESYNCER);
                Log.i("Syncer", "Sending " + 1 + " delete point ...");
                try
                {
                    // When offline, false is returned without marking a request pending; the next
                    // round rebuilds the message.
                    if (StatusHelper.isInternetReachable(null))
                    {
                        // Marked pending before sending so the answer is handled as the outcome of
                        // this request.
                        setRequestPending(true);
                        ZaldeDor.sendValues(currentMessage, this);
                        return true;
                    }
                    else
                        return false;
                }
                catch (Throwable t)
                {
                    // A failure while sending is logged and falls through to return false.
                    Log.w("Syncer", t);
                }
            }
            else
            {
                // With no point in any channel there is nothing to ask the server, so the blog
                // object is removed directly.
                Log.i("Syncer", "Blog could not be deleted, it was not found in any channel. Removing the object locally.");
                BlogObjectManager.deleteBlogObject(toDeleteTime);
            }
        }
        else
        {
            TKLogger.logMsg("Syncer : No Blogs to Delete", TKLogger.kTRACESYNCER);
            Log.i("Syncer", "No Blogs to Delete");
        }
        return false;
    }

    @Override
    protected void requestDone(Object serverAnswer)
    {
        // Stays -1 if no entry marks success or "Invalid interval"; deleteBlogObject then receives
        // -1.
        double blogToBeDeleted = -1;
        boolean res = true;
        boolean errorOccured = false;

        // One entry per operation in send order, null meaning success, so index i matches
        // operation i of currentMessage.
        String[] tmp = ZaldeDor.getSendErrorMessages((String) serverAnswer);
        for (int i = 0; i < tmp.length; i++)
        {
            TKValueOperation op = (TKValueOperation) currentMessage.getOperations().get(i);
            Channel ch = ChannelManager.getChannel(op.getChannelId());
            if (tmp[i] == null)
            {
                // Every operation has the same abscissa, so any successful one identifies the
                // blog.
                blogToBeDeleted = op.getFrom();
                ch.deletePointAt(op.getFrom());
                // Comment and MetaBlog points have no stored file; the other five channels also
                // delete the point's file.
                if (!op.getChannelId().equals("Comment") && !op.getChannelId().equals("MetaBlog"))
                    FileManager.deleteFile(op.getFrom(), op.getChannelId());
                TKLogger.logMsg("SUCCESS : Point deleted from channel " + op.getChannelId() + " at " + op.getFrom(), TKLogger.kTRACESYNCER);
                Log.i("Syncer", "SUCCESS : Point deleted from channel " + op.getChannelId() + " at " + op.getFrom());
            }
            else
            {
                // An "Invalid interval" answer does not count as an error, so the blog object can
                // still be removed; the local point is left as is.
                if (!tmp[i].contains("Invalid interval"))
                {
                    errorOccured = true;
                    res = false;
                }
                else
                    blogToBeDeleted = op.getFrom();
            }
        }

        // Removed only when every entry was null or an "Invalid interval" answer.
        if (!errorOccured)
            BlogObjectManager.deleteBlogObject(blogToBeDeleted);

        super.requestDone(serverAnswer);
        // res turns false as soon as any entry is a real error.
        currentSyncingEnded(res);
    }

    @Override
    protected void processServerError(String err, boolean forceIfNoKey)
    {
        super.processServerError(err, forceIfNoKey);
        // Any server error ends the round as unsuccessful.
        currentSyncingEnded(false);
    }

    /**
     * Built by doSync and read by index in requestDone; null when no operation was found or after
     * dispose.
     */
    private TKValuesMessage currentMessage;
}
