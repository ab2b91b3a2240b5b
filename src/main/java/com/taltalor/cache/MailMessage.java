package com.taltalor.cache;

import java.io.Serializable;

/**
 * A mail that the page asks the app to send. It travels in an Intent extra and is kept on disk
 * while unsent, so it is Serializable.
 */
public class MailMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String to;
	private final String subject;
	private final String body;

	public MailMessage( String to, String subject, String body ) {
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
