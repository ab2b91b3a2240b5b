/*
 * Delivers queued mail by posting JSON to a send endpoint, keeping failed messages in the static
 * emailList and persisting them through Showroom.saveEmails. Each intent may carry a new
 * MailMessage under the "message" extra; onHandleIntent appends it to the queue, tries each queued
 * message with sendMail while the network is up, and replaces the queue with those still unsent.
 * NetworkStateReceiver reads the same list and starts this service again when connectivity
 * returns, which is how failed mails get retried.
 */
package com.taltalor.cache.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taltalor.cache.MailMessage;
import com.taltalor.cache.Showroom;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailSender extends IntentService
{
	/**
	 * Shared queue of undelivered mail; onHandleIntent swaps in a new list at the end of each run,
	 * and its work happens while holding the lock of the list that was current when the run
	 * started.
	 */
	public static List<MailMessage> emailList;
	public static final String RECEIVER = "app.result.receiver";
	/**
	 * Can be overridden through the showroom.mail.url system property.
	 */
	public static final String URL = System.getProperty("showroom.mail.url", "https://mandrillapp.com/api/1.0/messages/send.json");
	public static final String KEY = "YOUR_MANDRILL_API_KEY";

	static
	{
		emailList = Collections.synchronizedList(new LinkedList<MailMessage>());
	}

	public MailSender() {
		super("MailSender");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		MailMessage message = null;

		if (intent.getExtras() != null) {
			message = (MailMessage) intent.getExtras().get("message");
		}

		// Working copy: sent messages are removed from this list while the loop walks emailList,
		// so the list being iterated is never changed during the loop.
		List<MailMessage> unsentMails = new ArrayList<MailMessage>();

		synchronized (emailList) {
			for (MailMessage temp : emailList)
				unsentMails.add(temp);
			if (message != null) {
				unsentMails.add(message);
				emailList.add(message);
			}

			boolean broadcastSent = false;

			if (Showroom.isNetworkAvailable()) {
				if (unsentMails.size() > 0) {
					// Example: queue [A] plus new message B gives unsentMails [A, B]; if A is sent
					// and B fails, unsentMails ends as [B].
					for (MailMessage tempMessage : emailList) {
						boolean success = sendMail(tempMessage);

						if (success) {
							unsentMails.remove(tempMessage);
						} else {
							// At most one error broadcast per run, and only when this intent
							// brought a message; matching is by recipient, so a failed older mail
							// to the same address also triggers it.
							if (message != null && !broadcastSent && message.getTo().equals(tempMessage.getTo())) {
								broadcastSent = true;
								Intent emailIntent = new Intent(Showroom.INTENT_EMAIL_EVENT);
								emailIntent.putExtra("status", "error");
								sendBroadcast(emailIntent);
							}
						}
					}
				}
			} else {
				if (message != null) {
					Intent emailIntent = new Intent(Showroom.INTENT_EMAIL_EVENT);
					emailIntent.putExtra("status", "error_offline");
					sendBroadcast(emailIntent);
				}
			}

			// Only failures survive, in memory and in storage; when offline nothing was removed,
			// so the whole queue plus the new message is kept for the next run.
			emailList = unsentMails;
			Showroom.saveEmails(unsentMails);
		}
	}

	protected boolean sendMail(MailMessage mailMessage)
	{

		HttpPost post = new HttpPost(URL);

		try
		{
			// User fields go through JSONObject.quote so quotes and control characters are
			// escaped; newlines in the body become <br/> because the body is sent as html.
			String jsonMessage = "{ \n" +
						"      \"key\": \"" + KEY + "\",\n" +
						"      \"message\": {\n" +
						"          \"html\": " + JSONObject.quote(mailMessage.getBody().replaceAll("\n", "<br/>")) + ",\n" +
						"          \"subject\": " + JSONObject.quote(mailMessage.getSubject()) + ",\n" +
						"          \"from_email\": \"sales@showroom.example\",\n" +
						"          \"from_name\": \"Showroom\",\n" +
						"          \"to\":              [\n" +
						"                  {\n" +
						"                      \"email\": " + JSONObject.quote(mailMessage.getTo()) + ",\n" +
						"                      \"name\": " + JSONObject.quote(mailMessage.getTo()) + "\n" +
						"                  }\n" +
						"             ],\n" +
						"          \"track_opens\": true,\n" +
						"          \"track_clicks\": true,\n" +
						"          \"auto_text\": true,\n" +
						"          \"url_strip_qs\": true,\n" +
						"          \"preserve_recipients\": true,\n" +
						"          \"merge\": true\n" +
						"      },\n" +
						"      \"async\": true\n" +
						"}";

			StringEntity entity = new StringEntity(jsonMessage, "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			entity.setContentEncoding("UTF-8");
			post.setEntity(entity);

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);

			if (response != null)
			{
				InputStream in = response.getEntity().getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String result = r.readLine();
				r.close();
				client.getConnectionManager().shutdown();

				Log.d(MailSender.class.getSimpleName(), "Response [" + result + "]");

				// Success needs HTTP 200 and a first array element whose status is "sent" in any
				// letter case; any other status, a body that is not a JSON array, or an exception
				// gives false.
				if (response.getStatusLine().getStatusCode() == 200)
				{

					JSONArray json = new JSONArray(result);

					JSONObject data = json.getJSONObject(0);

					Iterator<String> ki = data.keys();

					while (ki.hasNext())
					{
						String k = ki.next();

						if (k.equals("status") && data.getString(k).toLowerCase().equals("sent"))
							return true;
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		return false;
	}

}
