package cl.random.dte.dispatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Envio de documentos al servicio Acepta Peru.
 */
public class AceptaPeru {
  String ip;

  public AceptaPeru(String ip) {
    this.ip = ip;
  }

  /** Se envia en la codificacion que declara el documento (ISO-8859-1 si no declara ninguna). */
  public String uploadFile(String xml) throws Exception {
    Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([^\"']+)").matcher(xml);
    String charset = m.find() ? m.group(1) : "ISO-8859-1";
    return SII.post("http://" + ip + "/acepta", "text/xml; charset=" + charset, xml.getBytes(charset), null);
  }
}
