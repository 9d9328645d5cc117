/*
 * Handles XML read from the exchange mailbox; main runs lee with the mail.intercambio. prefix. In
 * procesa, an EnvioDTE goes to Receptor.procesaSobre. RespuestaDTE and EnvioRecibos are split into
 * their RecepcionDTE, ResultadoDTE and DocumentoRecibo entries, and each entry is matched to an
 * own stored DTE. Any other XML returns false.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.Receptor;
import cl.random.dte.util.Util;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Lee la casilla de intercambio (mail.intercambio.*): los EnvioDTE de proveedores se reciben;
 * las respuestas y recibos de clientes quedan registrados contra el DTE propio que responden.
 */
public class MailIntercambio extends Mail {
  /**
   * Each row holds the element, its state tag and its glosa tag. DocumentoRecibo has neither, so
   * it is saved with estado 0 and a fixed glosa.
   */
  static final String[][] RESPUESTAS = {{"RecepcionDTE", "EstadoRecepDTE", "RecepDTEGlosa"},
      {"ResultadoDTE", "EstadoDTE", "EstadoDTEGlosa"}, {"DocumentoRecibo", null, null}};

  MailIntercambio() {
    prefix = "mail.intercambio.";
  }

  public static void main(String host, String user, String pass, String protocol) throws Exception {
    main(host, user, pass, protocol, false);
  }

  public static void main(String host, String user, String pass, String protocol, boolean test) throws Exception {
    new MailIntercambio().lee(host, user, pass, protocol, test);
  }

  boolean procesa(String xml, String name) throws Exception {
    if (xml.contains("<EnvioDTE")) {
      // rutEmpresa is passed empty and TED checking stays on.
      Receptor.procesaSobre(Util.generaDOM(new InputSource(new StringReader(xml))), name, "", false);
      return true;
    }
    if (!xml.contains("<RespuestaDTE") && !xml.contains("<EnvioRecibos")) {
      return false;
    }
    for (String[] tipo : RESPUESTAS) {
      for (int i = 0; i < Util.xml_getTotal(xml, tipo[0]); i++) {
        String doc = Util.xml_get(xml, tipo[0], i);
        // Recibos carry TipoDoc rather than TipoDTE, so the type falls back to it.
        String td = Util.get(doc, "TipoDTE") != null ? Util.get(doc, "TipoDTE") : Util.get(doc, "TipoDoc");
        int idDte = Database.getIdDTE(Util.get(doc, "RUTEmisor"), td, Util.get(doc, "Folio"));
        // Entries that match no own DTE (id 0 or less) are skipped. For a match, the whole message
        // XML is saved, not only the entry.
        if (idDte > 0) {
          String estado = tipo[1] == null ? "0" : Util.get(doc, tipo[1]);
          String glosa = tipo[2] == null ? "Recibo de mercaderias" : Util.get(doc, tipo[2]);
          System.out.println("Respuesta de cliente para DTE " + td + " folio " + Util.get(doc, "Folio") + ": " + estado);
          Database.saveResp("FMAEDTE", "" + idDte, estado, glosa, xml, "REC_RESP");
        }
      }
    }
    return true;
  }
}
