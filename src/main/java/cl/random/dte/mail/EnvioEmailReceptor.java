/*
 * Sends XML to receivers through EnvioEmailEmisor.postMail. It always uses smtp with the
 * receptor.mail.* host and credentials, the shared mail.host.starttls settings, and no CC or BCC.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

/**
 * Envio de los DTE a los receptores electronicos (receptor.mail.*).
 */
public class EnvioEmailReceptor {

  /**
   * This public form names the attachment envio.xml.
   */
  public static void postMail(String[] TOs, String subject, String text, String from, String xml) throws Exception {
    postMail(TOs, subject, text, from, xml, "envio.xml");
  }

  static void postMail(String[] TOs, String subject, String text, String from, String xml, String filename)
      throws Exception {
    EnvioEmailEmisor.postMail(TOs, subject, text, from, xml, Util.getParamConfig("receptor.mail.host"),
        Util.getParamConfig("receptor.mail.user"), Util.getParamConfig("receptor.mail.pass"),
        Util.getParamConfig("mail.host.starttls.port"), null, null, filename, "smtp",
        Util.getParamConfig("mail.host.starttls"));
  }

  /** El EnvioDTE al correo de intercambio del receptor (MAEEN). */
  public static void postMail(String xml, String idPet) throws Exception {
    // The address is looked up by the envelope's RutReceptor. A null or blank result throws before
    // any mail is sent; otherwise the file is named EnvioDTE_<idPet>.xml.
    String rut = Util.get(xml, "RutReceptor");
    String email = Database.getEmailEmpresa(rut);
    if (email == null || email.trim().length() == 0) {
      throw new Exception("El receptor " + rut + " no tiene correo registrado");
    }
    postMail(new String[] {email}, Util.getParamConfig("receptor.mail.subject"),
        Util.getParamConfig("receptor.mail.content"), Util.getParamConfig("receptor.mail.from"), xml,
        "EnvioDTE_" + idPet + ".xml");
  }
}
