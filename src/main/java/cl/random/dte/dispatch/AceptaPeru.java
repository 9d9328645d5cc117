package cl.random.dte.dispatch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envio de documentos al servicio Acepta Peru.
 */
public class AceptaPeru {
  String ip;

  public AceptaPeru(String ip) {
    this.ip = ip;
  }

  public String uploadFile(String xml) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://" + ip + "/acepta").openConnection();
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
    try (OutputStream out = con.getOutputStream()) {
      out.write(xml.getBytes("ISO-8859-1"));
    }
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    return new String(in.readAllBytes(), "ISO-8859-1");
  }
}
