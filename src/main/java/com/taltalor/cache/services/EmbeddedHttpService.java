/*
 * Starts an EmbeddedHttpServer on port 8080 over Showroom.permanentPath each time an intent is
 * handled, then broadcasts INTENT_LOCAL_SERVER_UP so listeners can load from the local server.
 */
package com.taltalor.cache.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taltalor.cache.Showroom;

import java.io.IOException;

public class EmbeddedHttpService extends IntentService
{

	public EmbeddedHttpService()
	{
		super("EmbeddedHttpServer");
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		Log.d(EmbeddedHttpService.class.getSimpleName(), "Starting Http Server");
		EmbeddedHttpServer embeddedHttpServer = new EmbeddedHttpServer(8080, Showroom.permanentPath);
		try
		{
			embeddedHttpServer.start();
		}
		catch (IOException ioe)
		{
			Log.d(EmbeddedHttpService.class.getSimpleName(), "Couldn't Start Server:\n" + ioe);
		}

		// The broadcast and the final log line run even when start threw, because that exception
		// is only logged.
		Intent reloadIntent = new Intent();
		reloadIntent.setAction(Showroom.INTENT_LOCAL_SERVER_UP);
		sendBroadcast(reloadIntent);

		Log.d(EmbeddedHttpService.class.getSimpleName(), "Http Server Started\n");
	}
}
