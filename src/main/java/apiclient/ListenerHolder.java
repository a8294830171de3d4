/*
 * Holds a listener with its key and delivers notifications on the given looper's thread:
 * notifyListeners posts a message with what 1 carrying the notifier, and handleMessage hands it to
 * dispatch. clear empties both volatile fields, so notifications still queued afterwards reach
 * onNotifyFailed instead of the listener.
 */
package apiclient;

import android.os.Looper;
import android.os.Message;

public final class ListenerHolder
{

	private final ListenerHandler handler;

	private volatile Object listener;

	private volatile ListenerKey key;

	ListenerHolder(Looper looper, Object listener, String listenerId) {
		this.handler = new ListenerHandler(looper);
		this.listener = h1.o_2.j(listener, "Listener must not be null");
		this.key = new ListenerKey(listener, h1.o_2.g(listenerId));
	}

	public final void clear() {
		this.listener = null;
		this.key = null;
	}

	public final ListenerHolder.ListenerKey getKey() {
		return this.key;
	}

	public final void notifyListeners(ListenerHolder.Notifier notifier) {
		h1.o_2.j(notifier, "Notifier must not be null");
		Message message = this.handler.obtainMessage(1, notifier);
		this.handler.sendMessage(message);
	}

	final void dispatch(ListenerHolder.Notifier notifier) {
		Object listenerValue = this.listener;
		if (listenerValue == null) {
			notifier.onNotifyFailed();
			return;
		}
		try {
			notifier.notifyListener(listenerValue);
		} catch (RuntimeException e) {
			notifier.onNotifyFailed();
			// onNotifyFailed runs first, then the exception propagates out of handleMessage.
			throw e;
		}
	}

	private final class ListenerHandler extends q1.j_2 {
		public ListenerHandler(Looper looper) {
			super(looper);
		}

		public final void handleMessage(Message msg) {
			h1.o_2.a(msg.what == 1);
			Notifier n = (Notifier) msg.obj;
			dispatch(n);
		}
	}

	/**
	 * Equality uses the listener's identity plus the id string, so two distinct but equal listener
	 * objects with the same id are different keys; identityHashCode keeps hashCode in step with
	 * that.
	 */
	public static final class ListenerKey {
		private final Object listenerRef;
		private final String listenerId;

		ListenerKey(Object listener, String listenerId) {
			this.listenerRef = listener;
			this.listenerId = listenerId;
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other) {
				return true;
			} else {
				if (!(other instanceof ListenerKey)) {
					return false;
				}
				ListenerKey that = (ListenerKey) other;
				return this.listenerRef == that.listenerRef && this.listenerId.equals(that.listenerId);
			}
		}

		@Override
		public final int hashCode() {
			return System.identityHashCode(this.listenerRef) * 31 + this.listenerId.hashCode();
		}
	}

	public interface Notifier {
		void notifyListener(Object listener);

		void onNotifyFailed();
	}

}
