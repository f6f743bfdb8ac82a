package com.dalrebex.crowdsource.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receiver of the connectivity changes broadcast by Android ({@link ConnectivityManager#CONNECTIVITY_ACTION}).
 * Each change is reported to the listeners.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Listener informed of the connectivity changes
	 */
	public interface NetworkStateReceiverListener {

		void networkAvailable();

		void networkUnavailable();
	}

	private Set<NetworkStateReceiverListener> listeners = new CopyOnWriteArraySet<NetworkStateReceiverListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Android sets EXTRA_NO_CONNECTIVITY when no network at all is left
		boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		for (NetworkStateReceiverListener listener : listeners) {
			if (connected)
				listener.networkAvailable();
			else
				listener.networkUnavailable();
		}
	}

	public void addListener(NetworkStateReceiverListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NetworkStateReceiverListener listener) {
		listeners.remove(listener);
	}
}
