/*
 * A chat panel: it lists chat entries, lets the user type and send a message, set a nickname,
 * delete a message and toggle sound. User actions become Listener callbacks through fireEvent. The
 * host answers through setChatEntries or addEntry, makeReady or errorSendingMessage, and
 * setNickname. A global layout listener guesses whether the soft keyboard is open from the height
 * gap between the root view and the panel. It then shows or hides the keyboard-only controls and
 * keeps the list's bottom margin equal to the bottom bar's height. mLastItemShown and mAtTheBottom
 * track the scroll position, so new entries auto-scroll only when the user was already at the end.
 */
package com.teldafen.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.rtchat.ChatEntry;
import com.teldafen.models.rtchat.RTChatModel;
import com.teldafen.utils.DateTimeHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatPanel extends FrameLayout {
    /* Member variables */
    private Activity mOwner;
    /**
     * mKeyboardIsShown holds the last keyboard state the layout listener saw, so the bar is
     * toggled only when that state changes. mAtTheBottom is true while the last entry was visible
     * at rest, and it decides whether setChatEntries and addEntry follow new entries.
     */
    private boolean mKeyboardIsShown = false, mAtTheBottom = true;
    /**
     * Index of the last visible row when scrolling settled, or the target of the last programmatic
     * scroll. It is -1 until an entry is shown. Keyboard, margin and visibility changes scroll
     * back to it.
     */
    private int mLastItemShown = -1;
    /**
     * The bottom bar height last applied as the list's bottom margin. Starting at 0 makes the
     * first non-zero measured height trigger an update.
     */
    private int mLastBottomBarHeight = 0;
    /**
     * Null means no nickname is set, and pressing send opens the nickname dialog instead of
     * sending.
     */
    private String mNickname;

    /* Colors */
    private static final int
            COLOR__BACKGROUND_YELLOW  = Color.parseColor("#FFFFE0"),
            COLOR__FONT_BLUE          = Color.parseColor("#00688D"),
            COLOR__BACKGROUND_GRAY    = Color.parseColor("#E6E6E6"),
            COLOR__BACKGROUND_LIGHTGRAY = Color.parseColor("#F3F3F3"),
            COLOR__UNSYNCED_FONT = Color.parseColor("#E0E0E0");

    /* Scroll event and listeners */
    private boolean mScrolling = false;
    /**
     * Access is guarded by synchronizing on this list in fireEvent, addListener and
     * removeListener.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private void fireEvent(int event) {
        fireEvent(event, null);
    }
    /**
     * Calls the matching callback on every registered listener while holding the lock. arg is cast
     * to String for send and nickname events and to ChatEntry for delete; the sound toggle ignores
     * it. An event number outside the four constants does nothing.
     */
    private void fireEvent(int event, Object arg) {
        synchronized (listeners) {
            switch (event) {
                case EVENT__SEND_MESSAGE:
                    for (Listener l : listeners) l.onSendMessage((String) arg);
                    break;

                case EVENT__CHANGE_NICKNAME:
                    for (Listener l : listeners) l.onChangeNickname((String) arg);
                    break;

                case EVENT__DELETE_MESSAGE:
                    for (Listener l : listeners) l.onDeleteMessage((ChatEntry) arg);
                    break;

                case EVENT__SOUND_TOGGLE:
                    for (Listener l : listeners) l.onChatSoundToggle();
                    break;
            }
        }
    }

    /* Interfaces */
    final private static int
            EVENT__SEND_MESSAGE = 1,
            EVENT__CHANGE_NICKNAME = 2,
            EVENT__DELETE_MESSAGE = 3,
            EVENT__SOUND_TOGGLE = 4;

    /**
     * The panel only reports requests. The listener does the sending, renaming and deleting, then
     * updates the panel through its public methods.
     */
    public interface Listener {
        void onSendMessage(String msg);
        void onChangeNickname(String nickname);
        void onDeleteMessage(ChatEntry msg);
        void onChatSoundToggle();
    }

    /* Objects */
    private TextView mTxtTitle;
    private ImageView mImgChatSound;
    private InputMethodManager imm;
    private ListView mListChatEntries;
    private ChatEntryAdapter mChatEntryAdapter;
    private View mViewBottomBar, mViewNickname;
    private EditText mEditMsg;
    private Button mBtnSend, mBtnCancel, mBtnClear, mBtnChangeNickname;
    private ProgressBar mProgress;
    private TextView mTxtNickname;
    private AlertDialog mDgDeleteMessage, mDgChangeNickname, mDgAccountNeeded;
    /**
     * The entry from the most recent long press, kept so the delete dialog's confirm handler knows
     * which entry to mark and report.
     */
    private ChatEntry mLongClickedMessage;

    /* Event listeners */
    private View.OnClickListener mActionSound = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fireEvent(EVENT__SOUND_TOGGLE);
        }
    };
    private View.OnClickListener mActionClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard, then the panel; the overridden setVisibility does no scroll
            // restore for GONE.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            setVisibility(GONE);
        }
    };
    private TextWatcher mOnMsgTyping = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Send and clear are enabled only while the field holds text: typing "a" enables both,
            // and deleting it disables them again.
            boolean enabled = s.length() > 0;
            mBtnSend.setEnabled(enabled);
            mBtnClear.setEnabled(enabled);
        }
    };
    private View.OnClickListener mOnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sending turns auto-scroll back on, even if the user had scrolled up, so the list
            // follows the new message.
            mAtTheBottom = true;
            // checkAccount shows the account dialog and returns false when posting is not allowed,
            // so nothing else happens.
            if (checkAccount()) {
                if (mNickname == null)
                    // no nickname
                    mOnChangeNickname.onClick(null);
                else {
                    // Input is frozen before the event fires, so the text cannot be edited or sent
                    // again while the listener works. The field keeps its text until makeReady
                    // clears it.
                    freeze();
                    fireEvent(EVENT__SEND_MESSAGE, mEditMsg.getText().toString());
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    // Scrolls to the last entry without refocusing the text field, because the
                    // keyboard was just hidden.
                    scrollEntriesTo(mChatEntryAdapter.getCount() - 1, false);
                }
            }
        }
    };
    private View.OnClickListener mOnCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel clears the text like the clear button and also hides the keyboard.
            mOnClear.onClick(v);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    };
    private View.OnClickListener mOnClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mEditMsg.setText(null);
        }
    };
    private AdapterView.OnItemLongClickListener mOnMsgLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            mLongClickedMessage = (ChatEntry) mChatEntryAdapter.getItem(position);
            boolean handled = false;
            if (mLongClickedMessage.isDeletable()) {
                ChatEntry entry = mLongClickedMessage;
                // only synced messages can be deleted
                if (entry.getState() == 1) {
                    // The dialog is built on first use and reused afterwards.
                    if (mDgDeleteMessage == null)
                        mDgDeleteMessage = buildDeleteMessageDialog();
                    mDgDeleteMessage.show();
                    handled = true;
                }
            }
            // Returning false when no dialog was shown leaves the long press unhandled for the
            // list.
            return handled;
        }
    };
    private DialogInterface.OnClickListener mOnDeleteMessage = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The entry is set to state 3 before the event fires, so the row redraws at once with
            // the non-synced styling (grey text, spinner) while the listener deletes it.
            mLongClickedMessage.setState(3);
            mChatEntryAdapter.notifyDataSetChanged();
            fireEvent(EVENT__DELETE_MESSAGE, mLongClickedMessage);
        }
    };
    /**
     * mOnSend (when no nickname is set) and showSetNickname also call this, passing a null view.
     */
    private View.OnClickListener mOnChangeNickname = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkAccount()) {
                if (mDgChangeNickname == null)
                    mDgChangeNickname = buildChangeNicknameDialog();
                mDgChangeNickname.show();
            }
        }
    };
    /**
     * onScroll only records the latest geometry. onScrollStateChanged commits it once scrolling
     * goes idle, so positions passed during a fling never change mAtTheBottom.
     */
    private AbsListView.OnScrollListener mOnChatEntriesScrolling = new AbsListView.OnScrollListener() {
        private int mLastFirstVisibleItem, mLastVisibleItemCount, mLastTotalItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Example: first visible item 10 and 6 visible items give last shown 15; with 16
                // items in total, 15 == 16 - 1, so the list is at the bottom.
                mLastItemShown = mLastFirstVisibleItem + mLastVisibleItemCount - 1;
                mAtTheBottom = mLastItemShown == mLastTotalItemCount - 1;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mLastFirstVisibleItem = firstVisibleItem;
            mLastVisibleItemCount = visibleItemCount;
            mLastTotalItemCount = totalItemCount;
        }
    };

    public ChatPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // resources
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout to the panel, so the findViewById
        // calls below search it.
        inflater.inflate(R.layout.widget__chat_panel, this);

        // bind fields to resource objects
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        ImageView mImgClose = (ImageView) findViewById(R.id.btn_close);
        mImgChatSound = (ImageView) findViewById(R.id.btn_sound);
        mListChatEntries = (ListView) findViewById(R.id.list_chat_entries);

        mImgClose.setOnClickListener(mActionClose);
        mImgChatSound.setOnClickListener(mActionSound);

        mChatEntryAdapter = new ChatEntryAdapter();
        // The adapter compares this id with each entry's author to give the user's own messages a
        // yellow background.
        mChatEntryAdapter.setUserId(SettingsUtils.getUserId());
        mListChatEntries.setAdapter(mChatEntryAdapter);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mViewBottomBar = findViewById(R.id.bottom_bar);
        mEditMsg = (EditText) findViewById(R.id.edit_msg);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnClear = (Button) findViewById(R.id.btn_clear);
        mTxtNickname = (TextView) findViewById(R.id.txt_nickname);
        mViewNickname = findViewById(R.id.nickname);
        mBtnChangeNickname = (Button) findViewById(R.id.btn_setNickname);

        /* Set listeners */
        mListChatEntries.setClickable(true);
        mListChatEntries.setOnItemLongClickListener(mOnMsgLongClick);
        mListChatEntries.setOnScrollListener(mOnChatEntriesScrolling);

        // Both buttons start disabled because the text field starts empty; afterwards the text
        // watcher keeps them in step with the text.
        mBtnSend.setEnabled(false);
        mBtnClear.setEnabled(false);
        mEditMsg.addTextChangedListener(mOnMsgTyping);

        mBtnSend.setOnClickListener(mOnSend);
        mBtnCancel.setOnClickListener(mOnCancel);
        mBtnClear.setOnClickListener(mOnClear);
        mBtnChangeNickname.setOnClickListener(mOnChangeNickname);

        // handle screen display in reaction to software keyboard position
        final View chatPanel = this;
        final ViewTreeObserver observer = this.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ignore layout passes while scrolling or while the chat is hidden
                int chatHeight = chatPanel.getHeight();
                if (!mScrolling && chatHeight != 0) {
                    // Treats the root height not taken by the panel as keyboard space when it
                    // exceeds 100 pixels. Example: root 1920 and panel 1100 give 820, so the
                    // keyboard counts as shown.
                    final int heightDiff = chatPanel.getRootView().getHeight() - chatHeight;
                    boolean keyboardShown = heightDiff > 100;
                    final int height = mViewBottomBar.getHeight();

                    // Acts only when the inferred state changes, since this callback runs on every
                    // layout pass.
                    if (mKeyboardIsShown != keyboardShown) {
                        mKeyboardIsShown = keyboardShown;

                        // Restore scroll position
                        scrollEntriesTo(mLastItemShown);
                        if (keyboardShown) {
                            // The focus request is posted so it runs after the current layout
                            // pass.
                            mListChatEntries.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditMsg.requestFocus();
                                }
                            });
                        }

                        // Set bottom bar visibility
                        displayKeyboardBar(keyboardShown);
                    }
                    // Keeps the list's bottom margin equal to the bottom bar's height. The change
                    // is posted rather than applied inside this layout callback, then the saved
                    // row is scrolled back into view.
                    if (mLastBottomBarHeight != height) {
                        mListChatEntries.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mListChatEntries.getLayoutParams();
                                // This cast needs the list's layout params to be
                                // MarginLayoutParams, otherwise a ClassCastException is thrown.
                                lp.bottomMargin = height;
                                mListChatEntries.setLayoutParams(lp);
                                mLastBottomBarHeight = height;
                                scrollEntriesTo(mLastItemShown);
                            }
                        });
                    }
                }
            }
        });
        // mKeyboardIsShown starts false, so the keyboard-only controls start hidden to match.
        displayKeyboardBar(false);
    }

    /**
     * Returns true when RTChatModel allows posting. Otherwise it shows the account dialog, built
     * on first use, and returns false.
     */
    private boolean checkAccount() {
        boolean valid = RTChatModel.canPostRTChat();
        if (!valid) {
            if (mDgAccountNeeded == null)
                mDgAccountNeeded = buildAccountNeededDialog();
            mDgAccountNeeded.show();
        }
        return valid;
    }

    /**
     * This activity is passed to the account creation wizard when the account dialog's OK is
     * pressed; if it was never set, null is passed.
     */
    public void setOwner(Activity activity) {
        this.mOwner = activity;
    }

    public ChatPanel(Context context) {
        this(context, null);
    }

    /**
     * Entries by this user id get blue headers, the trekker icon and a white background.
     */
    public void setTripOwnerId(String id) {
        mChatEntryAdapter.setTripOwnerId(id);
    }

    public void setChatEntries(ArrayList<ChatEntry> chatEntries) {
        // The adapter gets its own copy of the list, so later adds to or removals from the
        // caller's list do not change the rows.
        mChatEntryAdapter.setEntries(new ArrayList<ChatEntry>(chatEntries));
        // Follows the new content only if the user was at the bottom: 20 entries scroll to index
        // 19, and an empty list gives -1.
        if (mAtTheBottom) {
            mLastItemShown = chatEntries.size() - 1;
            scrollEntriesTo(mLastItemShown);
        }
    }

    /**
     * Unlike setEntries, the adapter notifies the list directly here rather than posting to the
     * main thread, so this must be called on the main thread.
     */
    public void addEntry(ChatEntry entry) {
        mChatEntryAdapter.addEntry(entry);
        if (mAtTheBottom) {
            mLastItemShown = mChatEntryAdapter.getCount() - 1;
            scrollEntriesTo(mLastItemShown);
        }
    }

    public void setSoundOnIsOn(boolean on) {
        // Only swaps the icon; the host keeps the sound state and changes it in response to
        // onChatSoundToggle.
        mImgChatSound.setImageResource(on ? R.drawable.icn_tracker_chat_on : R.drawable.icn_tracker_chat_off);
    }

    public void setTitle(int resId) {
        mTxtTitle.setText(resId);
    }

    /* Private methods */
    private void displayKeyboardBar(boolean show) {
        // GONE removes the controls from layout, which changes the bottom bar height; the layout
        // listener then adjusts the list margin.
        int visibility = show ? VISIBLE : GONE;
        mBtnCancel.setVisibility(visibility);
        mBtnClear.setVisibility(visibility);
        mViewNickname.setVisibility(visibility);
    }

    /**
     * Blocks input while a send is pending; makeReady or errorSendingMessage undo every change
     * made here.
     */
    private void freeze() {
        mProgress.setVisibility(VISIBLE);
        mBtnSend.setTextColor(Color.parseColor("#D2D7DA"));
        mEditMsg.setEnabled(false);
        mBtnSend.setEnabled(false);
    }

    /**
     * setSelection jumps to the position, and the smooth scroll is repeated after 500 ms on the
     * main thread. Each call posts one delayed scroll to the list. mScrolling is true only while
     * this method runs.
     * position may be -1 for an empty list.
     */
    private void scrollEntriesTo(final int position, boolean refocusEdit) {
        mScrolling = true;
        mListChatEntries.setSelection(position);
        mListChatEntries.smoothScrollToPosition(position);
        mListChatEntries.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListChatEntries.smoothScrollToPosition(position);
            }
        }, 500);
        // The list takes focus first; refocusEdit hands it back to the text field so typing
        // continues with the keyboard open.
        mListChatEntries.requestFocus();
        if (refocusEdit) mEditMsg.requestFocus();
        // Stored so later restores return to this row.
        mLastItemShown = position;
        mScrolling = false;
    }

    private void scrollEntriesTo(int position) {
        // The text field is refocused only while the keyboard is shown.
        scrollEntriesTo(position, mKeyboardIsShown);
    }

    /* Methods to instantiate dialogs */
    private AlertDialog buildChangeNicknameDialog() {
        // Builds the nickname dialog from its own layout; the OK handler reads the field with id
        // edit from the shown dialog.
        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setView(inflater.inflate(R.layout.dg__change_nickname, null));
        builder.setTitle(R.string.PleaseEnterANickname);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed on as typed, empty text included. mNickname changes only when
                // the host calls setNickname.
                String nickname = ((EditText)((AlertDialog)dialog).findViewById(R.id.edit)).getText().toString();
                changeNickname(nickname);
            }
        });
        return builder.create();
    }

    /**
     * Yes goes to mOnDeleteMessage, which acts on mLongClickedMessage, so the dialog must only be
     * shown after a long press has set it.
     */
    private AlertDialog buildDeleteMessageDialog() {
        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.DoYouWantToDeleteTheMessage);
        builder.setPositiveButton(R.string.yes, mOnDeleteMessage);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    private AlertDialog buildAccountNeededDialog() {
        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.AccountRequired);
        builder.setMessage(R.string.msgChat_CreateAnAccount);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the account creation wizard for the activity given to setOwner.
                UIInitializer.buildAccountCreationWizard(mOwner);
            }
        });
        return builder.create();
    }

    private void changeNickname(String nickname) {
        // Only reports the request; the shown nickname changes when the host calls setNickname.
        fireEvent(EVENT__CHANGE_NICKNAME, nickname);
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
        // Null shows the localized no-nickname text instead of an empty label.
        mTxtNickname.setText(nickname == null ? getContext().getString(R.string.NoNickname) : nickname);
    }

    public void showSetNickname() {
        // Goes through the same account check and lazily built dialog as the nickname button.
        mOnChangeNickname.onClick(null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The restore is posted so it runs after the list has been laid out again; other
        // visibility values do no scrolling.
        if (visibility == VISIBLE) {
            // restore the scroll position once the list is laid out again
            mListChatEntries.post(new Runnable() {
                @Override
                public void run() {
                    scrollEntriesTo(mLastItemShown);
                }
            });
        }
    }

    /**
     * For the host after a successful send. Clearing the text fires the text watcher, which leaves
     * send and clear disabled until new text is typed.
     */
    public void makeReady() {
        mEditMsg.setEnabled(true);
        mBtnSend.setTextColor(Color.parseColor("#FFFFFF"));
        mBtnSend.setEnabled(false);
        mProgress.setVisibility(GONE);
        mEditMsg.setText(null);
    }

    /**
     * After a failed send the text is kept and send is enabled again so the user can retry; the
     * error is shown in an alert.
     */
    public void errorSendingMessage(String error) {
        mBtnSend.setEnabled(true);
        mBtnSend.setTextColor(Color.parseColor("#FFFFFF"));
        mProgress.setVisibility(GONE);
        mEditMsg.setEnabled(true);
        UIHelper.showAlert(R.string.CouldNotSendMessage, error);
    }

    /* Public wrapping methods for modifying listeners */
    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /* Inner class : ChatEntryAdapter */
    private class ChatEntryAdapter extends BaseAdapter {
        /* Member variables */
        private ArrayList<ChatEntry> entries = new ArrayList<>();
        /**
         * Inflates the entry rows, taken from the panel's context when the adapter is created.
         */
        private LayoutInflater mInflater;
        /**
         * Starts empty so the comparison in updateView works before setTripOwnerId; passing null
         * to setTripOwnerId would make that comparison throw.
         */
        private String tripOwnerID = "";
        private String userID = "";

        /**
         * Replaces the list reference. The change notice is posted through
         * UIHelper.runOnMainThread rather than sent directly as addEntry does.
         */
        public void setEntries(ArrayList<ChatEntry> entries) {
            this.entries = entries;
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        public void addEntry(ChatEntry entry) {
            entries.add(entry);
            notifyDataSetChanged();
        }

        public void setTripOwnerId(String id) {
            tripOwnerID = id;
        }

        public void setUserId(String id) {
            userID = id;
        }

        public ChatEntryAdapter() {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // With a single row type, any recycled row can be reused for any entry.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids move when entries are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatEntry entry = entries.get(position);

            boolean newView = convertView == null;
            // Recycled rows are fully restyled in updateView, so every colour and visibility is
            // set again for each entry.
            View v = newView ? mInflater.inflate(R.layout.widget__chat_entry, null) : convertView;
            updateView(v, entry);

            return v;
        }

        /* Private methods */
        private void updateView(View v, ChatEntry entry) {
            int state = entry.getState();

            // Views
            TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
            TextView txtNickname = (TextView) v.findViewById(R.id.txt_nickname);
            TextView txtMsg = (TextView) v.findViewById(R.id.txt_msg);
            ImageView imgTrekker = (ImageView) v.findViewById(R.id.icn_trekker);
            ProgressBar wait = (ProgressBar) v.findViewById(R.id.wait);

            // Set entry data
            txtDate.setText(DateTimeHelper.formatRelativeDateTime(
                    (long) entry.getTimestamp() * 1000, getContext(), System.currentTimeMillis()));
            // The date above comes from a timestamp in seconds; it is cast to long before
            // multiplying by 1000, so the milliseconds cannot overflow an int.
            txtNickname.setText(entry.getNickname());
            txtMsg.setText(entry.getMessage());

            /* Set view */
            boolean tripOwnerWroteEntry = tripOwnerID.equals(entry.getUserId()),
                    userWroteEntry = (userID != null && userID.equals(entry.getUserId()));
            int msgFontColor, headerFontColor;
            // INVISIBLE hides the trekker icon but keeps its space, so rows line up whether or not
            // it shows.
            int trekkerVisibility = View.INVISIBLE;

            // state prevails over everything; 1 means synced
            if (state != 1) {
                // A non-synced entry is greyed out with a spinner, whoever wrote it.
                msgFontColor = COLOR__UNSYNCED_FONT;
                headerFontColor = msgFontColor;
                wait.setVisibility(VISIBLE);

            } else {
                msgFontColor = Color.BLACK;
                if (tripOwnerWroteEntry) {
                    headerFontColor = COLOR__FONT_BLUE;
                    trekkerVisibility = View.VISIBLE;

                } else {
                    headerFontColor = Color.BLACK;
                }
                // The spinner is made invisible here because a recycled row may still show it from
                // a non-synced entry.
                wait.setVisibility(INVISIBLE);
            }

            // apply
            txtDate.setTextColor(headerFontColor);
            txtNickname.setTextColor(headerFontColor);
            txtMsg.setTextColor(msgFontColor);
            imgTrekker.setVisibility(trekkerVisibility);
            // Background precedence: the trip owner's entries are white, then the user's own are
            // yellow, and others are gray when synced and light gray when not. Example: a
            // non-synced owner entry is still white.
            if (tripOwnerWroteEntry) v.setBackgroundColor(Color.WHITE);
            else if (userWroteEntry) v.setBackgroundColor(COLOR__BACKGROUND_YELLOW);
            else v.setBackgroundColor(state == 1 ?
                    COLOR__BACKGROUND_GRAY : COLOR__BACKGROUND_LIGHTGRAY);
        }
    }
}
