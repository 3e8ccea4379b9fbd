/*
 * Keeps the chat entries of one reading in step with the server through a repeating listen loop.
 * startRefreshing sets active and issues the first listenChat. Each answer replaces the whole
 * entry list, notifies listeners, and issues the next listenChat. A timeout error restarts at
 * once; other errors retry after DELAY_AFTER_NETWORK_ERROR. postRequest and mListenTimer hold the
 * in-flight request and the pending retry, so stopAllNetwork and connectivityChanged can abort or
 * skip them. The active flag gates every restart. Sending and deleting run on ThreadPool, and
 * static helpers manage the user's nickname.
 */
package com.teldafen.models.rtchat;

import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKDataPoint;
import com.zaldedor.library.data.TKDataSet;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;

public class RTChatModel implements StatusHelper.Listener {

	public interface Listener {
		public void chatEntriesChanged();

		public void chatMessageSendingSuccess(ChatEntry entryChangedWithinList);

		public void chatMessageSendingFailure(String message);
	}

	private static final String TAG = RTChatModel.class.getSimpleName();

	/**
	 * Milliseconds before retrying after a non-timeout error (60 seconds).
	 */
	public static final long DELAY_AFTER_NETWORK_ERROR = 60000;

	private String dnsAlias;

	public static final int EVENT__CHAT_ENTRIES_CHANGED = 1;
	public static final int EVENT__CHAT_MESSAGE_SENT_OK = 2;
	public static final int EVENT__CHAT_MESSAGE_SENT_KO = 3;

	private ArrayList<Listener> listeners;
	private TKReading reading;
	private ArrayList<ChatEntry> values;
	private String owner;
	private String mUserId;
	private Timer mListenTimer;
	private HttpPost postRequest;
	/**
	 * True between startRefreshing and stopRefreshing. Results and errors arriving while false end
	 * the loop instead of continuing it.
	 */
	private boolean active = false;

	public static boolean canSeeRTChat() {
		return true;
	}

	public static boolean canPostRTChat() {
		return SettingsUtils.isMainConfigDone() && SettingsUtils.isAccountValidated();
	}

	public static String getNickname() {
		return SettingsUtils.getNickname();
	}

	public interface CBNickname {
		public void onSuccess(String nickname);

		public void onError(String message);
	}

	/**
	 * Waits for the server. A null response reports the unknown_error string and an error response
	 * reports its message. Only on success is the nickname stored locally and passed to onSuccess.
	 */
	public static void setNickname(String nickname, CBNickname cb) {
		String response = ZaldeDor.setUserMetadata("NICKNAME", nickname, null);
		if (response == null || ZaldeDor.isErrorMessage(response)) {
			cb.onError(response == null ? TKApp.getCtx().getString(R.string.unknown_error) : ZaldeDor.getErrorMessage(response));
		} else {
			SettingsUtils.setNickname(nickname);
			cb.onSuccess(nickname);
		}
	}

	/**
	 * Any failure clears the locally stored nickname instead of keeping the old one.
	 */
	public static void updateNickname() {
		String nickname = ZaldeDor.getUserMetaDataForKey("NICKNAME", null);
		if (nickname == null || ZaldeDor.isErrorMessage(nickname)) {
			SettingsUtils.setNickname(null);
		} else {
			SettingsUtils.setNickname(nickname);
		}
	}

	public ArrayList<ChatEntry> getChatEntries() {
		return values;
	}

	public RTChatModel(TKReading reading, String gridDnsAlias, String userId) {
		this.reading = reading;
		this.dnsAlias = gridDnsAlias;

		// The trip owner is the text after the first "@@" in the customer id: "abc@@xyz" gives
		// "xyz". An id without "@@" throws ArrayIndexOutOfBoundsException.
		this.owner = reading.getCustomerId().split("@@")[1];

		mUserId = userId;

		values = new ArrayList<ChatEntry>();

		listeners = new ArrayList<RTChatModel.Listener>();

		StatusHelper.addListener(this);
	}

	public boolean isRT() {
		// Live while the reading's definition ends after the current abscissa; false for a null
		// reading.
		return reading == null ? false : reading.getDefinition().getTo() > ZaldeDor.currentAbscissa();
	}

	public String getTripOwner() {
		return owner;
	}

	public void startRefreshing() {
		Log.d(TAG, "starting chat refresh");
		// active is set even when offline, so connectivityChanged can start the loop once the
		// network returns.
		active = true;
		if (StatusHelper.isInternetReachable()) {
			doStartRefreshing();
		}
	}

	private void doStartRefreshing() {
		// real starting network
		Log.v(TAG, "==doStartRefreshing");
		// The true flag requests the first batch, while listenForNextEntries passes false.
		// postingRequest records the request so it can be aborted.
		ZaldeDor.listenChat(dnsAlias, reading, true, new ZaldeDor.Callback() {
			@Override
			public void onSuccess(Object serverAnswer) {
				Log.i(TAG, "got the first chat entries");
				handleResult(serverAnswer);
			}

			@Override
			public void onError(String message) {
				Log.e(TAG, "error when trying to get the first chat entries");
				handleError(message, true);
			}

			@Override
			public void postingRequest(HttpPost post) {
				RTChatModel.this.postRequest = post;
			}
		});
	}

	public void stopRefreshing() {
		active = false;
		stopAllNetwork();
	}

	public void sendMessage(final ChatEntry entry) {
		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				// Runs on the pool. The entry is reported through EVENT__CHAT_MESSAGE_SENT_OK only
				// when the result is not an error message.
				String result = ZaldeDor.sendChatMessage(dnsAlias, reading, entry.toDataPoint(), null);
				if (ZaldeDor.isErrorMessage(result)) {
					// cant send message
					fireEvent(RTChatModel.EVENT__CHAT_MESSAGE_SENT_KO, ZaldeDor.getErrorMessage(result));
				} else {
					fireEvent(RTChatModel.EVENT__CHAT_MESSAGE_SENT_OK, entry);
				}

			}
		});
	}

	public void deleteMessage(final ChatEntry entry) {
		// Only the trip owner or the entry's author may delete. The message is identified by its
		// abscissa, and the local list changes only with the next server answer.
		if (mUserId.equals(owner) || mUserId.equals(entry.getUserId())) {
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					ZaldeDor.deleteChatMessage(dnsAlias, reading, entry.getAbscissa(), null);
				}
			});
		}
	}

	public void dispose() {
		stopRefreshing();

		// Listeners are told of the emptied list before they are cleared; reversing these steps
		// would leave RTChat showing stale entries.
		values.clear();
		fireEvent(EVENT__CHAT_ENTRIES_CHANGED);
		StatusHelper.removeListener(this);
		listeners.clear();
	}

	private void stopAllNetwork() {
		Log.v(TAG, "==stopAllNetwork");
		// The request is copied and the field cleared first, so a callback arriving later sees no
		// pending request. The abort runs on the pool.
		final HttpPost request = postRequest;
		if (request != null) {
			postRequest = null;
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					request.abort();
				}
			});
		}
		if (mListenTimer != null) {
			mListenTimer.cancel();
			mListenTimer = null;
		}
	}

	private void listenForNextEntries() {
		Log.d(TAG, "listening for more chat entries");
		ZaldeDor.listenChat(dnsAlias, reading, false, new ZaldeDor.Callback() {
			@Override
			public void onSuccess(Object serverAnswer) {
				Log.i(TAG, "got the next chat entries");
				handleResult(serverAnswer);
			}

			@Override
			public void onError(String message) {
				Log.e(TAG, "error when trying to get the next chat entries");
				handleError(message, true);
			}

			@Override
			public void postingRequest(HttpPost post) {
				RTChatModel.this.postRequest = post;
			}
		});
	}

	private void handleResult(Object serverAnswer) {
		// The request has completed, so it must no longer be aborted.
		postRequest = null;
		if (active) {
			TKDataSet tkds = (TKDataSet) serverAnswer;
			values.clear();
			int position = 0;
			for (TKDataPoint point : tkds.getPoints()) {
				ChatEntry entry = ChatEntry.fromDataPoint(point);
				// An entry is deletable when the user owns the trip or wrote it; a null user id
				// makes nothing deletable.
				entry.setDeletable(mUserId == null ? false : mUserId.equals(owner) || mUserId.equals(entry.getUserId()));
				values.add(entry);
				position++;
			}

			fireEvent(EVENT__CHAT_ENTRIES_CHANGED);

			// Each handled answer immediately opens the next listen, which keeps the loop running
			// until active is false.
			listenForNextEntries();
		}
	}

	private void handleError(String message, boolean live) {
		Log.e(TAG, "Chat refresh error:" + message);
		postRequest = null;
		// Nothing restarts while inactive or offline; connectivityChanged resumes in the offline
		// case. message must be non-null here.
		if (active && StatusHelper.isInternetReachable()) {
			if (message.toLowerCase().contains("timeout")) {
				// normal timeout, we directly start a new listening.
				Log.i(TAG, "Timeout from server, will start rightaway");
				if (live) {
					startRefreshing();
				} else {
					listenForNextEntries();
				}
			} else {
				// The task checks active again because stopRefreshing may have run during the
				// delay.
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						if (active) {
							startRefreshing();
						}
					}
				};
				mListenTimer = new Timer();
				mListenTimer.schedule(task, DELAY_AFTER_NETWORK_ERROR);
			}
		}
	}

	/*
	 * =================================================================
	 * Listeners
	 */

	@Override
	public void connectivityChanged() {
		// Ignored unless active. Regained connectivity restarts the first request unless one is
		// pending or scheduled, and losing it aborts the pending one.
		if (active) {
			if (StatusHelper.isInternetReachable()) {
				if (postRequest == null && mListenTimer == null) {
					doStartRefreshing();
				}
			} else {
				// deconnexion
				stopAllNetwork();
			}
		}
	}

	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void fireEvent(int event) {
		fireEvent(event, null);
	}

	/**
	 * Runs on whichever thread raised the event, under the listeners lock. arg must be a ChatEntry
	 * for SENT_OK and a String for SENT_KO.
	 */
	private void fireEvent(int event, Object arg) {
		synchronized (listeners) {
			switch (event) {
			case EVENT__CHAT_ENTRIES_CHANGED:
				for (Listener listener : listeners) {
					listener.chatEntriesChanged();
				}
				break;
			case EVENT__CHAT_MESSAGE_SENT_OK:
				for (Listener listener : listeners) {
					listener.chatMessageSendingSuccess((ChatEntry) arg);
				}
				break;
			case EVENT__CHAT_MESSAGE_SENT_KO:
				for (Listener listener : listeners) {
					listener.chatMessageSendingFailure((String) arg);
				}
				break;
			}
		}
	}
}
