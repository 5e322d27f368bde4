/*
 * Sends one message over SMTP using the static settings, which must be assigned before sendMail is
 * called. It connects with credentials only when a login is set, then builds a MIME message. The
 * transport is closed in a finally block once the connection is open.
 */
package com.d2002.sdmu.reporting;

import com.d2002.misc.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpReporting
{
  public static String smtpHost = "";
  public static String smtpPort = "";
  public static String smtpLogin = "";
  public static String smtpPassword = "";
  public static String smtpAddressTo = "";

  public static void sendMail(String from, String subjet, String content) throws Exception
  {
    //Get properties object

    Properties props = new Properties();

    System.out.println("smtp host: " + smtpHost);
    System.out.println("smtp port: " + smtpPort);

    props.put("mail.smtp.host", smtpHost);
    props.put("mail.smtp.port", smtpPort);

    //get Session

    Session session = Session.getInstance(props, null);
    session.setDebug(true);

    Transport tr = session.getTransport("smtp");
    // A null or empty login connects without authentication.
    if (smtpLogin != null && smtpLogin.length() > 0)
    {
      System.out.println("smtp login: " + smtpLogin);

      tr.connect(smtpLogin, smtpPassword);
    }
    else
    {
      tr.connect();
    }
    try
    {

    //compose message

    Message msg = new MimeMessage(session);

    //compose From address

    InternetAddress addressFrom = new InternetAddress(from);
    msg.setFrom(addressFrom);

    //create compose To address

    String[] to = smtpAddressTo.split(";");
    // smtpAddressTo is split on ";", so "a@x;b@y" gives two recipients, and each one gets its own
    // InternetAddress.
    InternetAddress[] addressTo = new InternetAddress[to.length];
    for (int i = 0; i < to.length; i++)
    {
      addressTo[i] = new InternetAddress(to[i]);
    }

    //compose subject

    msg.setSubject(subjet);

    //compose body

    if (content.startsWith("<html>"))
    {
      // Only content that starts with exactly "<html>" is sent as HTML; the check is
      // case-sensitive.
      msg.setContent(content, "text/html");
    }
    else
    {
      msg.setContent(content, "text/plain");
    }

    //compose To address
    msg.setRecipients(Message.RecipientType.TO, addressTo);

    //send message
    tr.sendMessage(msg, addressTo);
    }
    finally
    {
      // This runs even when building or sending fails, so the connection never stays open.
      tr.close();
    }
  }
}
