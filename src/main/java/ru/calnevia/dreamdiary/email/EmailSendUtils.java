package ru.calnevia.dreamdiary.email;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mail over SMTP. The server is named by the system properties mail.smtp.host
 * and mail.smtp.port, the sender by mail.from.
 */
public class EmailSendUtils {

	public static void sendMessage(String to, String body, String subject) throws MessagingException {
		Session session = Session.getInstance(System.getProperties());
		MimeMessage message = new MimeMessage(session);
		message.setFrom();
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setText(body);
		Transport.send(message);
	}
}
