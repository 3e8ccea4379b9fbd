/*
 * Connects a chat model to the app's shared ChatPanel for one activity. Panel actions such as
 * send, delete, nickname change and sound toggle go to the model or to SettingsUtils. Model
 * callbacks are moved onto the main thread, update the panel, and are re-announced to
 * RTChat.Listener instances. initView attaches the panel and initiateChat creates the model.
 * Either order works, because fillChatPanel only acts once both exist. dispose releases the model,
 * the panel listener and all listeners.
 */
package com.teldafen.models.rtchat;

import android.app.Activity;
import android.view.View;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.ui.activities.LTGlobalViews;
import com.teldafen.ui.widgets.ChatPanel;
import com.teldafen.utils.SoundManager;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class RTChat {

	private static final int EVENT__NEW_CHAT_ENTRIES = 1;
	private static final int EVENT__SET_CHAT_ENTRIES_COUNT = 2;
	private static final int EVENT__CHAT_SOUND_TOGGLE = 3;

	public interface Listener {
		public void newChatEntries();

		public void setChatEntriesCount(int count);

		public void chatSoundToggle(boolean onOff);
	}

	// view elements
	private ChatPanel mChatPanel;
	private Activity mContext;
	// model elements
	private RTChatModel mChatModel;
	private String mUserId;
	/**
	 * Timestamp of the newest entry already announced. The initial -1 makes the first non-empty
	 * list with a timestamp above -1 count as new.
	 */
	private double mLastChatEntryTime = -1.0;
	private boolean mChatSoundOn;
	private ArrayList<Listener> listeners;

	public RTChat(Activity owner) {
		mUserId = SettingsUtils.getUserId();
		mChatSoundOn = SettingsUtils.getChatSoundOn();
		mContext = owner;

		listeners = new ArrayList<Listener>();
	}

	/**
	 * Must run before soundOnOff, display or onBackPressed, which use mChatPanel without a null
	 * check.
	 */
	public void initView() {
		mChatPanel = LTGlobalViews.getChatPanel();
		mChatPanel.addListener(mChatPanelListener);
		mChatPanel.setSoundOnIsOn(mChatSoundOn);

		fillChatPanel();
	}

	/**
	 * Flips the setting, updates the panel icon, persists it and notifies listeners, in that
	 * order.
	 */
	public void soundOnOff() {
		mChatSoundOn = !mChatSoundOn;
		mChatPanel.setSoundOnIsOn(mChatSoundOn);
		SettingsUtils.setChatSoundOn(mChatSoundOn);
		fireEvent(EVENT__CHAT_SOUND_TOGGLE, mChatSoundOn);
	}

	public void display() {
		mChatPanel.setVisibility(View.VISIBLE);
	}

	/*
	 * ==============================================================================
	 * CHAT
	 */
	public void initiateChat(boolean initiate, TKReading reading, String dnsAlias) {
		if (mChatModel != null) {
			mChatModel.dispose();
		}
		if (initiate) {
			mChatModel = new RTChatModel(reading, dnsAlias, SettingsUtils.getUserId());
			RTChat.this.fillChatPanel();
			mChatModel.addListener(mChatListener);
			mChatModel.startRefreshing();
		}
	}

	/**
	 * Does nothing until both panel and model exist. The title and sound event are deferred to the
	 * main thread. The title shows ChatInProgress while the reading is still live (isRT) and
	 * ChatLog otherwise.
	 */
	private void fillChatPanel() {
		if (mChatPanel != null && mChatModel != null) {
			mChatPanel.setChatEntries(mChatModel.getChatEntries());
			mChatPanel.setTripOwnerId(mChatModel.getTripOwner());
			mChatPanel.setNickname(RTChatModel.getNickname());
			UIHelper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					fireEvent(EVENT__CHAT_SOUND_TOGGLE, mChatSoundOn);
					mChatPanel.setTitle(mChatModel.isRT() ? R.string.ChatInProgress : R.string.ChatLog);
				}
			});
		}
	}

	/**
	 * Returns true when the back press was consumed by hiding a visible panel, and false so the
	 * caller handles it otherwise.
	 */
	public boolean onBackPressed() {
		boolean inProgress = false;
		if (mChatPanel.getVisibility() == View.VISIBLE) {
			mChatPanel.setVisibility(View.GONE);
			inProgress = true;
		}
		return inProgress;
	}

	public void dispose() {
		if (mChatModel != null) {
			mChatModel.dispose();
		}
		if (mChatPanel != null) {
			mChatPanel.removeListener(mChatPanelListener);
		}
		listeners.clear();
	}

	public void addListener(RTChat.Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(RTChat.Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void fireEvent(int event) {
		fireEvent(event, null);
	}

	/**
	 * Events are delivered under the listeners lock. arg must match the event: an Integer count or
	 * a Boolean flag. Only EVENT__NEW_CHAT_ENTRIES may be fired with null, since the other cases
	 * unbox arg.
	 */
	private void fireEvent(int event, Object arg) {
		synchronized (listeners) {
			switch (event) {
			case EVENT__NEW_CHAT_ENTRIES:
				for (Listener listener : listeners) {
					listener.newChatEntries();
				}
				break;
			case EVENT__SET_CHAT_ENTRIES_COUNT:
				for (Listener listener : listeners) {
					listener.setChatEntriesCount((Integer) arg);
				}
				break;
			case EVENT__CHAT_SOUND_TOGGLE:
				for (Listener listener : listeners) {
					listener.chatSoundToggle((Boolean) arg);
				}
				break;
			}
		}
	}

	/*
	 * =================================================================
	 * LISTENERS
	 */
	private RTChatModel.Listener mChatListener = new RTChatModel.Listener() {

		// Called from the model's network or pool thread, so all work is posted to the main
		// thread.
		@Override
		public void chatEntriesChanged() {
			UIHelper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					ArrayList<ChatEntry> entries = mChatModel.getChatEntries();
					fireEvent(EVENT__SET_CHAT_ENTRIES_COUNT, entries.size());
					LTGlobalViews.getChatPanel().setChatEntries(entries);
					if (entries.size() > 0) {
						double d = mLastChatEntryTime;
						ChatEntry lastEntry = entries.get(entries.size() - 1);
						double lastEntryTimeStamp = lastEntry.getTimestamp();
						// Sound and notification happen once per newer last entry. With a stored
						// value of -1 and a last timestamp of 3.0, the sound plays if enabled and
						// the author is someone else, listeners hear of it if the panel is hidden,
						// and 3.0 is stored. A later list still ending at 3.0 triggers nothing.
						if (d < lastEntryTimeStamp) {
							if (mChatSoundOn && !lastEntry.getUserId().equals(mUserId)) {
								SoundManager.playSound(1);
							}
							if (LTGlobalViews.getChatPanel().getVisibility() != View.VISIBLE) {
								fireEvent(EVENT__NEW_CHAT_ENTRIES);
							}
							mLastChatEntryTime = lastEntryTimeStamp;
						}
					}
				}
			});
		}

		@Override
		public void chatMessageSendingSuccess(final ChatEntry entry) {
			UIHelper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					// The panel is made ready before the confirmed entry is added to it.
					mChatPanel.makeReady();
					mChatPanel.addEntry(entry);
				}
			});
		}

		@Override
		public void chatMessageSendingFailure(final String error) {
			UIHelper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					mChatPanel.errorSendingMessage(error);
				}
			});
		}
	};

	private ChatPanel.Listener mChatPanelListener = new ChatPanel.Listener() {

		@Override
		public void onSendMessage(String message) {
			// Abscissa and timestamp both take the current abscissa, and the entry is sent as
			// unsynced until the model reports success or failure.
			ChatEntry entry = new ChatEntry();
			double time = ZaldeDor.currentAbscissa();
			entry.setAbscissa(time);
			entry.setMessage(message);
			entry.setNickname(RTChatModel.getNickname());
			entry.setTimestamp(time);
			entry.setUserId(SettingsUtils.getUserId());
			entry.setState(ChatEntry.STATE__UNSYNCED_SENT);
			mChatModel.sendMessage(entry);
		}

		@Override
		public void onChangeNickname(final String nickname) {

			// RTChatModel.setNickname waits for the server response, so it runs on the pool. Its
			// callbacks then arrive on that pool thread.
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					RTChatModel.setNickname(nickname, new RTChatModel.CBNickname() {
						@Override
						public void onSuccess(final String nick) {
							mChatPanel.setNickname(nick);
						}

						@Override
						public void onError(final String message) {
							UIHelper.showAlert(R.string.CouldNotChangeNickname, message);
						}
					});
				}
			});
		}

		@Override
		public void onDeleteMessage(final ChatEntry entry) {
			// The model ignores the request unless the user owns the trip or wrote the entry.
			mChatModel.deleteMessage(entry);
		}

		@Override
		public void onChatSoundToggle() {
			soundOnOff();
		}
	};

}
