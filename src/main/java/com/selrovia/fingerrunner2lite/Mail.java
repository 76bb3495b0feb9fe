package com.selrovia.fingerrunner2lite;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text message by SMTP, logging in with the given user and password. The server
 * is read from the system properties mail.smtp.host and mail.smtp.port; without a host it is the
 * placeholder below.
 */
public class Mail {
	
	private String user, password, from, subject, body;
	private String[] to;
	
	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}
	
	public void setTo(String[] to) {
		this.to = to;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * Returns true once the message is sent. A refused login, an unknown host or a bad address
	 * throws.
	 */
	public boolean send() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.mail.example"));
		String port = System.getProperty("mail.smtp.port");
		if(port != null) { props.put("mail.smtp.port", port); }
		props.put("mail.smtp.auth", "true");
		
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		InternetAddress[] recipients = new InternetAddress[to.length];
		for(int i = 0; i < to.length; i++) {
			recipients[i] = new InternetAddress(to[i]);
		}
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(subject);
		message.setText(body);
		Transport.send(message, user, password);
		return true;
	}
}
