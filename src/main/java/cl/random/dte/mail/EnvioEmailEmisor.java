/*
 * Sends one message with a plain text part and the XML as an attachment. The four-argument
 * postMail picks acuse, rev or recibo from the XML's content, reads every setting from
 * emisor.mail.* configuration, and delegates to the full postMail. The full postMail builds a new
 * Session per call, with properties keyed by the protocol name.
 */
package cl.random.dte.mail;

import cl.random.dte.util.Util;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * Envio de correo por SMTP: texto y el XML adjunto. Las respuestas a emisores usan emisor.mail.*.
 */
public class EnvioEmailEmisor {
  static Logger logger = Logger.getLogger(EnvioEmailEmisor.class);

  public static void postMail(String[] TOs, String subject, String text, String from, String xml, String host,
      String user, String pass, String port, String cc, String bcc, String filename, String type, String starttls)
      throws Exception {
    Properties props = Mail.getProperties();
    // A null or empty type falls back to smtp. The same name keys every mail.<proto>.* property
    // and selects the Transport.
    String proto = type == null || type.length() == 0 ? "smtp" : type;
    props.put("mail." + proto + ".host", host);
    if (port != null && port.length() > 0) {
      props.put("mail." + proto + ".port", port);
    }
    // Authentication is on only when a user is given; otherwise connect receives null for both
    // user and password.
    boolean auth = user != null && user.length() > 0;
    props.put("mail." + proto + ".auth", "" + auth);
    // STARTTLS is enabled only for the exact string "true".
    props.put("mail." + proto + ".starttls.enable", "" + "true".equals(starttls));
    Session session = Session.getInstance(props);

    MimeMessage msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(from));
    // Each TO entry may hold several comma-separated addresses, since InternetAddress.parse splits
    // them.
    for (String to : TOs) {
      msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    }
    if (cc != null && cc.length() > 0) {
      msg.addRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
    }
    if (bcc != null && bcc.length() > 0) {
      msg.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
    }
    msg.setSubject(subject, "ISO-8859-1");
    MimeBodyPart texto = new MimeBodyPart();
    texto.setText(text, "ISO-8859-1");
    MimeBodyPart adjunto = new MimeBodyPart();
    // Subject, text and attachment all use ISO-8859-1; getBytes turns characters outside it into
    // '?'.
    adjunto.setDataHandler(new DataHandler(new ByteArrayDataSource(xml.getBytes("ISO-8859-1"), "application/xml")));
    adjunto.setFileName(filename);
    MimeMultipart mp = new MimeMultipart();
    mp.addBodyPart(texto);
    mp.addBodyPart(adjunto);
    msg.setContent(mp);

    Transport transport = session.getTransport(proto);
    try {
      transport.connect(host, auth ? user : null, auth ? pass : null);
      transport.sendMessage(msg, msg.getAllRecipients());
    } finally {
      // Closes the transport even when connect or send throws.
      transport.close();
    }
    logger.debug("Correo enviado a " + String.join(",", TOs) + ": " + subject);
  }

  /** Acuse (RespuestaDTE con RecepcionEnvio), resultado (ResultadoDTE) o recibo (EnvioRecibos) al emisor. */
  public static void postMail(String xml, String idPet, String email, String razon) throws Exception {
    // RecepcionEnvio is checked before ResultadoDTE, and anything else is a recibo. tipo also
    // names the attachment, e.g. acuse_15.xml for idPet 15.
    String tipo = xml.contains("<RecepcionEnvio") ? "acuse" : xml.contains("<ResultadoDTE") ? "rev" : "recibo";
    String p = "emisor.mail.";
    // The recipient is formatted with razon as its display name. The port is read from
    // emisor.mail.host.starttls.port.
    postMail(new String[] {new InternetAddress(email, razon).toString()}, Util.getParamConfig(p + tipo + ".subject"),
        Util.getParamConfig(p + tipo + ".content"), Util.getParamConfig(p + "from"), xml, Util.getParamConfig(p + "host"),
        Util.getParamConfig(p + "user"), Util.getParamConfig(p + "pass"), Util.getParamConfig(p + "host.starttls.port"),
        Util.getParamConfig(p + "cc"), Util.getParamConfig(p + "bcc"), tipo + "_" + idPet + ".xml",
        Util.getParamConfig(p + "host.type"), Util.getParamConfig(p + "host.starttls"));
  }
}
