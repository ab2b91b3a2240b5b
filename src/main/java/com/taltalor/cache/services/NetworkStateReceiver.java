/*
 * Reacts to connectivity-change broadcasts by starting MailSender when the attached NetworkInfo
 * reports CONNECTED and MailSender.emailList still holds mail, so queued messages are retried once
 * the network is back.
 */
package com.taltalor.cache.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		Log.d(NetworkStateReceiver.class.getSimpleName(), "Network connectivity change");
		Log.d(NetworkStateReceiver.class.getSimpleName(), "" + MailSender.emailList.size());

		if (intent.getExtras() != null)
		{
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Other states, a missing NetworkInfo or an empty queue start nothing; the
			// EXTRA_NO_CONNECTIVITY check below only writes a log line.
			if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
			{
				if (MailSender.emailList.size() > 0)
				{
					Intent i = new Intent(context, MailSender.class);
					context.startService(i);
				}
			}
		}

		Log.d(NetworkStateReceiver.class.getSimpleName(), "" + MailSender.emailList.size());

		if (intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
		{
			Log.d(NetworkStateReceiver.class.getSimpleName(), "Net not available");
		}
	}
}
