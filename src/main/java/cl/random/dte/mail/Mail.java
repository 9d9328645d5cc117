/*
 * Reads a mailbox with JavaMail and records SII results. lee opens the store, walks every INBOX
 * message, gathers its XML parts through partes and hands each to procesa, which finds the sobre
 * by TRACKID and saves the response through Database.saveResp. A message is flagged deleted only
 * when at least one of its parts was saved, and closing the folder expunges it. In test mode the
 * method only checks that the credentials connect.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

/**
 * Lee la casilla de contacto con el SII (mail.*): los resultados de los envios (TRACKID)
 * quedan registrados contra su sobre. Los correos procesados se borran.
 */
public class Mail {
  static Logger logger = Logger.getLogger(Mail.class);

  /** prefijo de las propiedades de la casilla */
  String prefix = "mail.";

  public static void main(String host, String user, String pass, String protocol) throws Exception {
    main(host, user, pass, protocol, false);
  }

  public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception {
    new Mail().lee(host, user, pass, protocol, test);
  }

  /** Session con las propiedades de la empresa (mail.pop3.port, mail.smtp.port, ...). */
  static Properties getProperties() {
    Properties props = new Properties();
    // The config is copied into a new Properties object, so the SSL port set in lee changes only
    // this copy.
    props.putAll(Config.getProperties());
    return props;
  }

  void lee(String host, String user, String pass, String protocol, boolean test) throws Exception {
    Properties props = getProperties();
    // A null or empty protocol means pop3.
    String proto = protocol == null || protocol.length() == 0 ? "pop3" : protocol;
    if ("true".equals(props.getProperty(prefix + "host.ssl"))) {
      // With SSL on, any imap protocol becomes imaps and anything else pop3s; host.ssl.port then
      // goes into mail.<proto>.port.
      proto = proto.startsWith("imap") ? "imaps" : "pop3s";
      String port = props.getProperty(prefix + "host.ssl.port");
      if (port != null) {
        props.put("mail." + proto + ".port", port);
      }
    }
    Store store = Session.getInstance(props).getStore(proto);
    store.connect(host, user, pass);
    if (test) {
      store.close();
      return;
    }
    Folder inbox = store.getFolder("INBOX");
    try {
      inbox.open(Folder.READ_WRITE);
      Message[] msgs = inbox.getMessages();
      System.out.println(user + "@" + host + ": " + msgs.length + " correos");
      for (Message msg : msgs) {
        boolean procesado = false;
        Vector partes = new Vector();
        partes(msg, partes);
        for (Object o : partes) {
          String[] parte = (String[]) o;
          try {
            // Errors are logged per part, so the other parts and messages still run; |= keeps
            // procesado true once any part is saved.
            procesado |= procesa(parte[1], parte[0]);
          } catch (Exception e) {
            logger.error("Error procesando " + parte[0] + " de " + msg.getSubject(), e);
          }
        }
        if (procesado) {
          msg.setFlag(Flags.Flag.DELETED, true);
        }
      }
    } finally {
      if (inbox.isOpen()) {
        // close(true) expunges the messages flagged deleted above.
        inbox.close(true);
      }
      store.close();
    }
  }

  /** Las partes XML (adjuntos o cuerpo) del correo: {nombre, xml}. */
  static void partes(Part part, Vector partes) throws Exception {
    if (part.isMimeType("multipart/*")) {
      Multipart mp = (Multipart) part.getContent();
      for (int i = 0; i < mp.getCount(); i++) {
        partes(mp.getBodyPart(i), partes);
      }
      return;
    }
    String name = part.getFileName();
    if (part.isMimeType("text/*") || (name != null && name.toLowerCase().endsWith(".xml"))) {
      String xml = new String(part.getInputStream().readAllBytes(), "ISO-8859-1");
      // Only content that starts with '<' after trimming is kept; an unnamed text body gets the
      // name correo.xml.
      if (xml.trim().startsWith("<")) {
        partes.add(new String[] {name == null ? "correo.xml" : name, xml});
      }
    }
  }

  /** Resultado de un envio al SII: se registra contra el sobre de ese TRACKID. */
  boolean procesa(String xml, String name) throws Exception {
    String trackId = Util.get(xml, "TRACKID");
    if (trackId == null) {
      return false;
    }
    int idSobe = Database.getIdSobeTrackId(trackId.trim());
    // -1 means the TRACKID is not in this company's FMAESOBE, so the message is left in the
    // mailbox.
    if (idSobe < 0) {
      logger.debug("TRACKID " + trackId + " no es de esta empresa");
      return false;
    }
    System.out.println("Resultado del envio " + trackId + ": " + Util.get(xml, "ESTADO"));
    // True only when saveResp returned a key greater than 0.
    return Database.saveResp("FMAESOBE", "" + idSobe, Util.get(xml, "ESTADO"), Util.get(xml, "GLOSA"), xml,
        "SII_MAIL") > 0;
  }
}
