/*
 * Builds an unsigned RespuestaDTE text from a stored received envelope. generaRespuesta reads the
 * envelope (name in sobre[0], XML in sobre[1]) and its stored DTE rows, and writes one
 * RecepcionDTE per row. These are wrapped in a Caratula and a RecepcionEnvio that swap the
 * envelope's emitter and receiver RUTs. toString returns null until generaRespuesta has run.
 */
package cl.random.dte;

import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

/**
 * Acuse de recibo (RespuestaDTE con RecepcionEnvio) de un sobre recibido: un RecepcionDTE por
 * cada DTE del sobre, con el estado que dejo su revision.
 */
public class RespEnvio {
  String xml = null;

  /**
   * A null value yields an empty element, e.g. tag("Folio", null) gives <Folio></Folio>.
   */
  static String tag(String name, String value) {
    return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
  }

  public void generaRespuesta(int idSobreRec) throws Exception {
    String[] sobre = Database.getSobreRec(idSobreRec);
    if (sobre == null) {
      throw new Exception("No existe el sobre recibido " + idSobreRec);
    }
    String envio = sobre[1];
    StringBuilder dtes = new StringBuilder();
    int n = 0;
    for (Object o : Database.getDTERec(idSobreRec)) {
      String[] d = (String[]) o;
      // A null or empty stored estado counts as accepted ("0", glosa DTE Recibido OK); any other
      // estado keeps the stored glosa in d[7].
      String estado = d[6] == null || d[6].length() == 0 ? "0" : d[6];
      String glosa = estado.equals("0") ? "DTE Recibido OK" : d[7];
      dtes.append("<RecepcionDTE>").append(tag("TipoDTE", d[0])).append(tag("Folio", d[1])).append(tag("FchEmis", d[2]))
          .append(tag("RUTEmisor", d[3])).append(tag("RUTRecep", d[4])).append(tag("MntTotal", d[5]))
          .append(tag("EstadoRecepDTE", estado)).append(tag("RecepDTEGlosa", glosa)).append("</RecepcionDTE>");
      n++;
    }
    // Captures the ID attribute of SetDTE. If the pattern does not match, replaceFirst returns the
    // whole envelope, and the startsWith check below then sends an empty EnvioDTEID when that text
    // begins with '<'.
    String setId = envio.replaceFirst("(?s).*<SetDTE[^>]*ID=\"([^\"]*)\".*", "$1");
    xml = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Resultado ID=\"R" + idSobreRec + "\">"
        + "<Caratula version=\"1.0\">" + tag("RutResponde", Util.get(envio, "RutReceptor"))
        + tag("RutRecibe", Util.get(envio, "RutEmisor")) + tag("IdRespuesta", "" + idSobreRec)
        + tag("NroDetalles", "1") + "<TmstFirmaResp></TmstFirmaResp></Caratula><RecepcionEnvio>"
        + tag("NmbEnvio", sobre[0]) + tag("FchRecep", new Now().getCurrentDate()) + tag("CodEnvio", "" + idSobreRec)
        + tag("EnvioDTEID", setId.startsWith("<") ? "" : setId) + tag("RutEmisor", Util.get(envio, "RutEmisor"))
        + tag("RutReceptor", Util.get(envio, "RutReceptor")) + tag("EstadoRecepEnv", "0")
        + tag("RecepEnvGlosa", "Envio Recibido Conforme") + tag("NroDTE", "" + n) + dtes
        + "</RecepcionEnvio></Resultado></RespuestaDTE>";
  }

  public String toString() {
    return xml;
  }
}
