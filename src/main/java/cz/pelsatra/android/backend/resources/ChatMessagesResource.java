/*
 * Holds the conversation with one other user for any number of tagged listeners. It combines
 * history loaded over RPC on worker threads, live websocket messages, and outgoing messages queued
 * on a ChatSender thread until confirmed. Worker threads post results to the main looper, where
 * state changes and listeners get a merged ChatMessages. An epoch counter, bumped on each
 * websocket connect, makes results of loads started before the latest reconnect be ignored.
 */
package cz.pelsatra.android.backend.resources;

import android.os.Handler;
import android.os.Looper;

import cz.pelsatra.android.backend.Rpc;
import cz.pelsatra.android.backend.WebSocketManager;
import cz.pelsatra.android.backend.exception.DataManagerException;
import cz.pelsatra.android.backend.request.GetChatMessagesRequest;
import cz.pelsatra.android.backend.request.SendChatMessageRequest;
import cz.pelsatra.android.domain.ChatMessage;
import cz.pelsatra.android.domain.ChatMessageStatus;
import cz.pelsatra.android.domain.ChatMessages;
import cz.pelsatra.android.domain.EventType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

public class ChatMessagesResource implements BackendResource, WebSocketManager.Listener {
	private static final int BATCH_SIZE = 15;
	
	private final String myUserId;
	private final String theirUserId;
	private final ChatSender chatSender;
	private final Handler handler;
	private final Set<ListenerWrapper> listenerWrappers;

	private boolean loading;
	/**
	 * Incremented on every websocket connect; a load result applies only if its captured epoch is
	 * not older than this.
	 */
	private int epoch;
	private boolean loadingPrevious;
	/**
	 * True once a load finished while the websocket was connected, until it disconnects; while
	 * true, websocket messages are appended straight to messages.
	 */
	private boolean messagesNotNullAndLive;
	private ChatMessages messages;
	/**
	 * Messages received since the last connect, kept so a load finishing later can add those newer
	 * than its last message.
	 */
	private List<ChatMessage> websocketMessages;

	public ChatMessagesResource(String myUserId, String theirUserId) {
		this.myUserId = myUserId;
		this.theirUserId = theirUserId;
		chatSender = new ChatSender();
		handler = new Handler(Looper.getMainLooper());
		listenerWrappers = new HashSet<ListenerWrapper>();
		loading = false;
		epoch = 0;
		loadingPrevious = false;
		messagesNotNullAndLive = false;
		messages = null;
		websocketMessages = new ArrayList<ChatMessage>();
		chatSender.start();
		WebSocketManager.instance.addListener(this);
	}

	/**
	 * Without data, starts a load unless one is running; with data, hands the cached list to
	 * listeners at once and reloads only if the data is not live but the socket is connected.
	 */
	public void connect(Listener listener, Object tag) {
		listenerWrappers.add(new ListenerWrapper(listener, tag));
		if (messages == null) {
			if (!loading) {
				startLoad();
			}
		} else {
			sendDataToListeners();
			if (!messagesNotNullAndLive && WebSocketManager.instance.isConnected() && !loading) {
				startLoad();
			}
		}
	}

	@Override
	public void disconnect(Object tag) {
		for (Iterator<ListenerWrapper> it = listenerWrappers.iterator(); it.hasNext(); ) {
			ListenerWrapper wrapper = it.next();
			if (wrapper.tag == tag) {
				it.remove();
			}
		}
	}

	public void loadPrevious() {
		// Only one older-page request runs at a time, and only when a first batch exists and
		// reports more history.
		if (messages != null && messages.hasMore() && !loadingPrevious) {
			loadingPrevious = true;
			new LoadPreviousThread(messages.getOldestMessageId()).start();
		}
	}

	public void sendMessage(String message) {
		synchronized (chatSender) {
			chatSender.messages.add(new Message(message));
			chatSender.notify();
		}
		sendDataToListeners();
	}

	private void startLoad() {
		loading = true;
		new LoadThread(epoch).start();
	}

	private void onLoaded(ChatMessages messages, int epoch) {
		if (this.epoch <= epoch) {
			synchronized (chatSender) {
				// The fresh batch already contains messages the sender confirmed, so they are cut
				// from the front of the queue; e.g. queue [a, b, c] with two sent becomes [c] with
				// zero sent.
				chatSender.messages = chatSender.messages.subList(chatSender.sentMessagesCount, chatSender.messages.size());
				chatSender.sentMessagesCount = 0;
			}
			loading = false;
			this.messages = messages;
			mergeWebSocketMessages();
			messagesNotNullAndLive = WebSocketManager.instance.isConnected();
			sendDataToListeners();
		}
	}

	private void mergeWebSocketMessages() {
		long lastMessageTime;
		if (messages.size() > 0) {
			lastMessageTime = messages.get(messages.size() - 1).getTimeCreated();
		} else {
			lastMessageTime = 0;
		}
		for (ChatMessage message : websocketMessages) {
			// Adds only buffered messages newer than the last loaded one; with a last message at
			// time 1000, buffered ones at 900 and 1100 yield just 1100. An empty batch uses 0, so
			// every buffered message is added.
			if (message.getTimeCreated() > lastMessageTime) {
				messages.add(message);
			}
		}
	}

	private void onError(DataManagerException exception, int epoch) {
		if (this.epoch <= epoch) {
			loading = false;
			messages = null;
			messagesNotNullAndLive = false;
			for (ListenerWrapper listenerWrapper : listenerWrappers) {
				listenerWrapper.listener.onError(exception);
			}
		}
	}

	private void onLoadedPrevious(ChatMessages messages) {
		loadingPrevious = false;
		if (this.messages != null) {
			List<ChatMessage> list = new ArrayList<ChatMessage>();
			list.addAll(messages);
			list.addAll(this.messages);
			// The older batch goes first, and its hasMore flag and oldest id now describe the
			// combined list.
			this.messages = new ChatMessages(list, messages.hasMore(), messages.getOldestMessageId());
			sendDataToListeners();
		}
	}

	private void onLoadPreviousError(DataManagerException exception) {
		loadingPrevious = false;
		if (messages != null) {
			for (ListenerWrapper listenerWrapper : listenerWrappers) {
				listenerWrapper.listener.onError(exception);
			}
		}
	}

	private void sendDataToListeners() {
		// Nothing to show until the first batch has been loaded
		if (this.messages == null) {
			return;
		}
		ChatMessages messages = mergeChatSenderMessages();
		for (ListenerWrapper listenerWrapper : listenerWrappers) {
			listenerWrapper.listener.onLoaded(messages);
		}
	}

	private ChatMessages mergeChatSenderMessages() {
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		list.addAll(messages);
		synchronized (chatSender) {
			for (Message message : chatSender.messages) {
				// Unconfirmed outgoing messages follow the loaded ones, with null ids, their
				// modified text and READ status.
				ChatMessage chatMessage = new ChatMessage(null, null, myUserId, theirUserId, message.modifiedText, EventType.MESSAGE_SENT, ChatMessageStatus.READ);
				list.add(chatMessage);
			}
		}
		return new ChatMessages(list, messages.hasMore(), messages.getOldestMessageId());
	}

	@Override
	public void onConnectedOrDisconnected() {
		boolean connected = WebSocketManager.instance.isConnected();
		if (connected) {
			// Bumping the epoch makes any running load's result be ignored; the buffer restarts so
			// only this connection's messages are merged, and a reload runs only if someone is
			// listening.
			++epoch;
			loading = false;
			websocketMessages.clear();
			if (listenerWrappers.size() > 0) {
				startLoad();
			}
		} else {
			messagesNotNullAndLive = false;
		}
	}

	@Override
	public void onMessage(ChatMessage message) {
		if (message.displayInChat(theirUserId)) {
			websocketMessages.add(message);
			if (messagesNotNullAndLive) {
				messages.add(message);
				if (message.getUserId().equals(myUserId)) {
					synchronized (chatSender) {
						// Our own message echoed by the websocket confirms the oldest queued
						// message if its modified text matches, so that placeholder goes away and
						// the sent count drops by one.
						if (chatSender.messages.size() > 0 && chatSender.messages.get(0).modifiedText.equals(message.getText())) {
							chatSender.messages.remove(0);
							--chatSender.sentMessagesCount;
						}
					}
				}
				sendDataToListeners();
			}
		}
	}

	public interface Listener {
		void onLoaded(ChatMessages data);

		void onError(DataManagerException exception);
	}

	private class Message {
		private final String originalText;
		private final String modifiedText;

		private Message(String originalText) {
			this.originalText = originalText;
			// The original text is what gets sent; the modified form, with newlines turned into
			// <br /> and trimmed, is what placeholders show and echoes are matched against.
			this.modifiedText = this.originalText
					.replace("\n", "<br />")
					.trim();
		}
	}

	/**
	 * Sends queued messages one at a time in order: entries before sentMessagesCount are confirmed
	 * but still queued, and the entry at that index is the next to send.
	 */
	private class ChatSender extends Thread {
		private final Handler handler;
		@GuardedBy(value = "this")
		private int sentMessagesCount;
		@GuardedBy(value = "this")
		private List<Message> messages;

		private ChatSender() {
			handler = new Handler(Looper.getMainLooper());
			sentMessagesCount = 0;
			messages = new ArrayList<Message>();
		}

		@Override
		public void run() {
			while (true) {
				sendMessageOrWait();
			}
		}

		private void sendMessageOrWait() {
			Message message = null;
			synchronized (this) {
				if (messages.size() > sentMessagesCount) {
					message = messages.get(sentMessagesCount);
				}
			}
			if (message != null) {
				sendMessage(message.originalText);
			} else {
				synchronized (this) {
					try {
						// Re-checks the queue under the lock so a message added between the two
						// blocks is not missed before waiting.
						if (messages.size() <= sentMessagesCount) {
							wait();
						}
					} catch (InterruptedException ignored) {
					}
				}
			}
		}

		private void sendMessage(String message) {
			boolean success = false;
			DataManagerException error = null;
			try {
				success = Rpc.call(new SendChatMessageRequest(theirUserId, message));
			} catch (DataManagerException e) {
				error = e;
			}
			final DataManagerException exception = error;
			synchronized (this) {
				if (success) {
					++sentMessagesCount;
				} else {
					// A failed or false send discards that message and every one queued after it
					// instead of retrying.
					messages.subList(sentMessagesCount, messages.size()).clear();
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					sendDataToListeners();
					if (exception != null) {
						for (ListenerWrapper listenerWrapper : listenerWrappers) {
							listenerWrapper.listener.onError(exception);
						}
					}
				}
			});
		}
	}

	private class ListenerWrapper {
		private final Listener listener;
		private final Object tag;

		private ListenerWrapper(Listener listener, Object tag) {
			this.listener = listener;
			this.tag = tag;
		}
	}

	private class LoadPreviousThread extends Thread {
		private final int nextMessageId;

		private LoadPreviousThread(int nextMessageId) {
			this.nextMessageId = nextMessageId;
		}

		@Override
		public void run() {
			try {
				GetChatMessagesRequest request = new GetChatMessagesRequest(theirUserId, BATCH_SIZE, nextMessageId);
				final ChatMessages result = Rpc.call(request);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoadedPrevious(result);
					}
				});
			} catch (final DataManagerException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoadPreviousError(e);
					}
				});
			}
		}
	}

	private class LoadThread extends Thread {
		private final int epoch;

		private LoadThread(int epoch) {
			this.epoch = epoch;
		}

		@Override
		public void run() {
			try {
				GetChatMessagesRequest request = new GetChatMessagesRequest(theirUserId, BATCH_SIZE, null);
				final ChatMessages result = Rpc.call(request);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoaded(result, epoch);
					}
				});
			} catch (final DataManagerException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onError(e, epoch);
					}
				});
			}
		}
	}
}
