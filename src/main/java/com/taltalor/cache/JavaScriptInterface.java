package com.taltalor.cache;

import org.xwalk.core.JavascriptInterface;

/**
 * The page's way into the app, added to the web view as "Android". The page's calls arrive on
 * the web runtime's thread.
 */
public class JavaScriptInterface {

	private final ShowroomActivity activity;

	public JavaScriptInterface( ShowroomActivity activity ) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void sendMail( String to, String subject, String body ) {
		activity.sendMail( new MailMessage( to, subject, body ) );
	}

	@JavascriptInterface
	public void openVideoPlayer( String cacheFilePath ) {
		activity.openVideoPlayer( cacheFilePath );
	}

	@JavascriptInterface
	public void openInBrowser( String url ) {
		activity.openInBrowser( url );
	}

	// The page's update button starts a full update
	@JavascriptInterface
	public void startUpdateService() {
		activity.startUpdateService( false );
	}
}
