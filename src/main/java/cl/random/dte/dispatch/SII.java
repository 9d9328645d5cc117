/*
 * Talks to the SII over HTTP. post sends a raw body and returns the response text, soap wraps a
 * call in a SOAP envelope and unescapes the ...Return payload, and upload builds a multipart form.
 * getToken has to run first: it fetches a seed, signs it with XmldSig and exchanges it for a
 * TOKEN, which callers then pass to uploads as a cookie and to queries as a Token parameter. The
 * server base URL comes from sii.server, read in init. getToken and upload log failures and return
 * null, while the queries throw.
 */
package cl.random.dte.dispatch;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.CertSii;
import cl.random.dte.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Servicios web del SII: token desde una semilla firmada, envio de sobres, consultas de estado
 * y reenvio de correo. Servidor en sii.server de la empresa.
 */
public class SII {
  static Logger logger = Logger.getLogger(SII.class);
  /**
   * Matches an optional namespace prefix and any element name ending in Return; DOTALL lets the
   * payload span several lines.
   */
  static final Pattern RETURN = Pattern.compile("<(\\w+:)?\\w+Return[^>]*>(.*)</(\\w+:)?\\w+Return>", Pattern.DOTALL);

  /**
   * The last token obtained by getToken; it stays null until a call succeeds.
   */
  public String token = null;
  String server;

  public SII() {
    init();
  }

  public void init() {
    server = Util.getParamConfig("sii.server");
  }

  /** POST al servidor; devuelve el cuerpo de la respuesta. */
  static String post(String url, String contentType, byte[] body, String cookie) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    // Waits up to 10 seconds to connect and 60 seconds for each read.
    con.setConnectTimeout(10000);
    con.setReadTimeout(60000);
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", contentType);
    if (cookie != null) {
      con.setRequestProperty("Cookie", cookie);
    }
    try (OutputStream out = con.getOutputStream()) {
      out.write(body);
    }
    // A status of 400 or more is read from the error stream and returned as text rather than
    // thrown, so callers receive the SII's error body.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    // The response is always decoded as ISO-8859-1, whatever charset it declares.
    return new String(in.readAllBytes(), "ISO-8859-1");
  }

  /** Llamada SOAP; devuelve el XML que el SII entrega escapado en el elemento ...Return. */
  String soap(String path, String method, String params) throws Exception {
    String env = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + method
        + ">" + params + "</" + method + "></soapenv:Body></soapenv:Envelope>";
    String resp = post(server + path, "text/xml; charset=ISO-8859-1", env.getBytes("ISO-8859-1"), null);
    Matcher m = RETURN.matcher(resp);
    if (!m.find()) {
      throw new Exception("Respuesta SOAP sin Return: " + resp);
    }
    // &amp; is replaced last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
    return m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&");
  }

  static String param(String name, String value) {
    return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
  }

  /** Parametros Rut/Dv de un RUT "NNNNNNNN-D". */
  static String rut(String name, String rut) {
    // "76000000-K" gives RutX=76000000 and DvX=K; without a dash Dv is empty, and null gives both
    // empty.
    String[] r = (rut == null ? "-" : rut.trim()).split("-", -1);
    return param("Rut" + name, r[0]) + param("Dv" + name, r.length > 1 ? r[1] : "");
  }

  static String fecha(String fch) {
    String[] f = fch.trim().split("-");
    // Reorders "AAAA-MM-DD" into "DDMMAAAA"; input with fewer than three parts throws.
    return f[2] + f[1] + f[0];
  }

  public String getToken(String x) {
    try {
      String semilla = Util.get(soap("/DTEWS/CrSeed.jws", "getSeed", ""), "SEMILLA");
      // The seed is wrapped in a getToken element, which is what gets signed, with an empty
      // timestamp element name.
      String firmado = XmldSig.sign("<getToken><item><Semilla>" + semilla + "</Semilla></item></getToken>", "getToken",
          "");
      String resp = soap("/DTEWS/GetTokenFromSeed.jws", "getToken",
          "<pszXml><![CDATA[<?xml version=\"1.0\"?>\n" + firmado + "]]></pszXml>");
      token = Util.get(resp, "TOKEN");
      return token;
    } catch (Exception e) {
      logger.error("No se pudo obtener token", e);
      return null;
    }
  }

  String upload(String path, String token, String xml, String name, String rutCompany, String extra) {
    try {
      CertSii cert = new CertSii();
      cert.setCert(XmldSig.getCert());
      // The sender RUT comes from the signing certificate and the company RUT from the document;
      // both need a dash, or the [1] index throws and the upload returns null.
      String[] sender = cert.getRut().split("-");
      String[] company = rutCompany.trim().split("-");
      // nanoTime makes the boundary differ from call to call.
      String b = "----DTE" + System.nanoTime();
      StringBuilder sb = new StringBuilder();
      String[][] fields = {{"rutSender", sender[0]}, {"dvSender", sender[1]}, {"rutCompany", company[0]},
          {"dvCompany", company[1]}, {"emailNotif", extra}};
      for (String[] f : fields) {
        // Fields with a null value are left out, so emailNotif is sent only when extra is given,
        // as in AEC uploads.
        if (f[1] != null) {
          sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
              .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
      }
      sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"").append(name)
          .append("\"\r\nContent-Type: text/xml\r\n\r\n").append(xml).append("\r\n--").append(b).append("--\r\n");
      // The whole form is encoded as ISO-8859-1, and the token goes in a TOKEN cookie.
      return post(server + path, "multipart/form-data; boundary=" + b, sb.toString().getBytes("ISO-8859-1"),
          "TOKEN=" + token);
    } catch (Exception e) {
      logger.error("No se pudo enviar " + name, e);
      return null;
    }
  }

  public String uploadFile(String token, String xml, String name) {
    String rutCompany = Util.get(xml, "RutEmisor");
    if (rutCompany == null) {
      // Libros carry RutEmisorLibro in place of RutEmisor.
      rutCompany = Util.get(xml, "RutEmisorLibro");
    }
    return upload("/cgi_dte/UPL/DTEUpload", token, xml, name, rutCompany, null);
  }

  public String uploadFileAEC(String token, String xml, String name) {
    return upload("/cgi_rtc/RTC/RTCAnotEnvio.cgi", token, xml, name, Util.get(xml, "RutCedente"),
        Util.getParamConfig("cesion.mail"));
  }

  /** Estado de un DTE emitido, desde un Detalle de libro. */
  public String getEstadoDTE(String token, String detalle, String rutConsulta, String rutConsultante) throws Exception {
    // rutConsultante is the party making the query, rutConsulta is the issuing company, and RUTDoc
    // from the detalle is the receptor.
    return getEstDte(token, rutConsultante, rutConsulta, Util.get(detalle, "RUTDoc"), Util.get(detalle, "TpoDoc"),
        Util.get(detalle, "NroDoc"), Util.get(detalle, "FchDoc"), Util.get(detalle, "MntTotal"));
  }

  /** Estado de un DTE recibido. */
  public String getEstadoDTEReceptor(String token, String dte, String rutConsulta, String rutConsultante)
      throws Exception {
    return getEstDte(token, rutConsultante, Util.get(dte, "RUTEmisor"), Util.get(dte, "RUTRecep"),
        Util.get(dte, "TipoDTE"), Util.get(dte, "Folio"), Util.get(dte, "FchEmis"), Util.get(dte, "MntTotal"));
  }

  String getEstDte(String token, String consultante, String compania, String receptor, String tipo, String folio,
      String fch, String monto) throws Exception {
    return soap("/DTEWS/QueryEstDte.jws", "getEstDte", rut("Consultante", consultante) + rut("Compania", compania)
        + rut("Receptor", receptor) + param("TipoDte", tipo) + param("FolioDte", folio)
        + param("FechaEmisionDte", fecha(fch)) + param("MontoDte", monto) + param("Token", token));
  }

  public String getEstadoAdvDTEReceptor(String token, String dte, String rutConsulta, String rutConsultante)
      throws Exception {
    // The advanced query also sends the document's SignatureValue as FirmaDte.
    return soap("/DTEWS/services/QueryEstDteAv", "getEstDteAv", rut("Empresa", Util.get(dte, "RUTEmisor"))
        + rut("Receptor", Util.get(dte, "RUTRecep")) + param("TipoDte", Util.get(dte, "TipoDTE"))
        + param("FolioDte", Util.get(dte, "Folio")) + param("FechaEmisionDte", fecha(Util.get(dte, "FchEmis")))
        + param("MontoDte", Util.get(dte, "MntTotal")) + param("FirmaDte", Util.get(dte, "SignatureValue"))
        + param("Token", token));
  }

  public String getDTECorreo(String token, String rut, String trackId) throws Exception {
    return soap("/DTEWS/services/wsDTECorreo", "reenvioCorreo", param("Token", token) + rut("Empresa", rut)
        + param("TrackId", trackId));
  }
}
