package cl.random.dte.mail;

import cl.random.dte.util.Util;

/**
 * Aviso a la empresa (receptor.mail.from) de que el SII no se pudo alcanzar; el sobre va adjunto.
 */
public class EnvioEmail {

  public static void postMail(String xml) throws Exception {
    String from = Util.getParamConfig("receptor.mail.from");
    EnvioEmailReceptor.postMail(new String[] {from}, "[Random Factura Electronica] No se pudo enviar al SII",
        "No se pudo obtener token del SII. El envio queda pendiente de reintento.", from, xml, "envio.xml");
  }
}
