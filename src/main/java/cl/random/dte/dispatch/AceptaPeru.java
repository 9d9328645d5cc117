package cl.random.dte.dispatch;

/**
 * Envio de documentos al servicio Acepta Peru.
 */
public class AceptaPeru {
  String ip;

  public AceptaPeru(String ip) {
    this.ip = ip;
  }

  public String uploadFile(String xml) throws Exception {
    return SII.post("http://" + ip + "/acepta", "text/xml; charset=ISO-8859-1", xml.getBytes("ISO-8859-1"), null);
  }
}
