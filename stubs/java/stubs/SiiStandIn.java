// Stand-in for the SII web services (Servicio de Impuestos Internos) and the Acepta Peru service,
// on a loopback port: java -cp "target/classes:target/lib/*" stubs.SiiStandIn <port>
// Every answer is computed from the request and from what it has received; nothing is canned.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SiiStandIn {
  HttpServer server;

  public SiiStandIn(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/acepta", ex -> answer(ex, acepta(ex.getRequestBody().readAllBytes())));
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
      try {
        if (path.endsWith("/DTEUpload") || path.endsWith("/RTCAnotEnvio.cgi")) {
          answer(ex, upload(ex.getRequestHeaders().getFirst("Cookie"), body));
        } else {
          answer(ex, soap(path, body));
        }
      } catch (Exception e) {
        answer(ex, "<error>" + escape(e.toString()) + "</error>");
      }
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  final Set<String> seeds = new HashSet<>();
  /**
   * Tokens live for the whole process and never expire in this stub, unlike SII tokens, which
   * lapse after some time.
   */
  final Set<String> tokens = new HashSet<>();
  final Set<String> trackIds = new HashSet<>();
  /** DTE recibidos: RUTEmisor, TipoDTE, Folio, RUTRecep, FchEmis, MntTotal */
  final List<String[]> dtes = new ArrayList<>();
  final SecureRandom random = new SecureRandom();

  static final String[] DTE = {"RUTEmisor", "TipoDTE", "Folio", "RUTRecep", "FchEmis", "MntTotal"};

  static String get(String xml, String tag) {
    Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>([^<]*)</" + tag + ">").matcher(xml);
    return m.find() ? m.group(2).trim() : null;
  }

  static String respuesta(String hdr, String body) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SII:RESPUESTA xmlns:SII=\"http://www.sii.cl/XMLSchema\">"
        + "<SII:RESP_HDR>" + hdr + "</SII:RESP_HDR><SII:RESP_BODY>" + body + "</SII:RESP_BODY></SII:RESPUESTA>";
  }

  synchronized String soap(String path, String body) throws Exception {
    String method = path.substring(path.lastIndexOf('/') + 1);
    String resp;
    if (method.equals("CrSeed.jws")) {
      String seed = String.valueOf(100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L);
      seeds.add(seed);
      resp = respuesta("<ESTADO>00</ESTADO>", "<SEMILLA>" + seed + "</SEMILLA>");
    } else if (method.equals("GetTokenFromSeed.jws")) {
      resp = token(body);
    } else if (method.equals("QueryEstDte.jws")) {
      String estado = tokens.contains(get(body, "Token")) ? estado(body, "Compania") : "001";
      resp = respuesta("<ESTADO>" + estado + "</ESTADO><GLOSA_ESTADO>" + glosa(estado) + "</GLOSA_ESTADO><ERR_CODE>"
          + (estado.equals("DOK") ? "0" : "99") + "</ERR_CODE><GLOSA_ERR>" + glosa(estado) + "</GLOSA_ERR>", "");
    } else if (method.equals("QueryEstDteAv")) {
      if (!tokens.contains(get(body, "Token"))) {
        resp = respuesta("<SII:ESTADO>2</SII:ESTADO><SII:GLOSA>Token invalido</SII:GLOSA>", "");
      } else {
        String estado = estado(body, "Empresa");
        resp = respuesta("<SII:ESTADO>0</SII:ESTADO>", "<ESTADO>" + estado + "</ESTADO><GLOSA>" + glosa(estado)
            + "</GLOSA>");
      }
    } else if (method.equals("wsDTECorreo")) {
      String estado = !tokens.contains(get(body, "Token")) ? "2" : trackIds.contains(get(body, "TrackId")) ? "0" : "1";
      resp = respuesta("<SII:ESTADO>" + estado + "</SII:ESTADO><SII:GLOSA>" + (estado.equals("0")
          ? "Correo reenviado" : estado.equals("1") ? "TrackId no existe" : "Token invalido") + "</SII:GLOSA>", "");
    } else {
      throw new Exception("Servicio desconocido " + path);
    }
    Matcher call = Pattern.compile("<(\\w+:)?Body[^>]*>\\s*<(\\w+:)?(\\w+)").matcher(body);
    method = call.find() ? call.group(3) : method;
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope "
        + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns1:" + method + "Response "
        + "xmlns:ns1=\"http://DefaultNamespace\"><ns1:" + method + "Return>" + escape(resp) + "</ns1:" + method
        + "Return></ns1:" + method + "Response></soapenv:Body></soapenv:Envelope>";
  }

  /** Token solo para una semilla emitida, una vez, con firma XML valida. */
  String token(String body) throws Exception {
    String psz = body.substring(body.indexOf("<pszXml>") + 8, body.indexOf("</pszXml>"));
    psz = psz.startsWith("<![CDATA[") ? psz.substring(9, psz.length() - 3)
        : psz.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    psz = psz.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
    String seed = get(psz, "Semilla");
    if (!seeds.remove(seed)) {
      return respuesta("<ESTADO>-07</ESTADO><GLOSA>Semilla invalida</GLOSA>", "");
    }
    // The signature only has to verify against its own embedded KeyValue. No certificate check is
    // made, whereas the SII accepts only certificates it recognizes.
    if (!valida(parse(psz.getBytes("UTF-8")).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0))) {
      return respuesta("<ESTADO>-03</ESTADO><GLOSA>Firma invalida</GLOSA>", "");
    }
    String token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
    tokens.add(token);
    return respuesta("<ESTADO>00</ESTADO><GLOSA>Token Creado</GLOSA>", "<TOKEN>" + token + "</TOKEN>");
  }

  /** Firma XML valida con su propia KeyValue (los ID ya marcados). */
  public static boolean valida(Node sig) {
    try {
      DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
        public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c)
            throws KeySelectorException {
          for (Object o : ki.getContent()) {
            if (o instanceof KeyValue) {
              try {
                PublicKey key = ((KeyValue) o).getPublicKey();
                return () -> key;
              } catch (Exception e) {
                throw new KeySelectorException(e);
              }
            }
          }
          throw new KeySelectorException("Sin KeyValue");
        }
      }, sig);
      ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
      return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    } catch (Exception e) {
      return false;
    }
  }

  /** Envio de un sobre: STATUS 5 sin token vigente; si no, STATUS 0, TRACKID nuevo y guarda sus DTE. */
  synchronized String upload(String cookie, String body) {
    String token = cookie == null ? null : cookie.replaceAll(".*TOKEN=([^;]*).*", "$1");
    String status = "5";
    String trackId = "";
    if (tokens.contains(token)) {
      // Takes the part after the archivo field's blank line up to the next boundary, and only
      // checks that it is well formed. No schema or signature validation is done; the SII
      // validates both and reports the outcome against the track id.
      int ini = body.indexOf("\r\n\r\n", body.indexOf("name=\"archivo\"")) + 4;
      String xml = body.substring(ini, body.indexOf("\r\n--", ini));
      status = "0";
      try {
        parse(xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").getBytes("UTF-8"));
      } catch (Exception e) {
        status = "1";
      }
      if (status.equals("0")) {
        trackId = String.valueOf(1000 + trackIds.size() + random.nextInt(1000) * 10000);
        trackIds.add(trackId);
        for (String doc : xml.split("</Documento>")) {
          if (get(doc, "Folio") != null) {
            String[] dte = new String[DTE.length];
            for (int i = 0; i < DTE.length; i++) {
              dte[i] = get(doc, DTE[i]);
            }
            dtes.add(dte);
          }
        }
      }
    }
    return "<?xml version=\"1.0\"?><RECEPCIONDTE><TIMESTAMP>" + new java.util.Date() + "</TIMESTAMP><STATUS>" + status
        + "</STATUS>" + (trackId.isEmpty() ? "" : "<TRACKID>" + trackId + "</TRACKID>") + "</RECEPCIONDTE>";
  }

  /** DOK: recibido y datos coinciden; DNK: mismo emisor, tipo y folio, otros datos; FAU: no recibido. */
  String estado(String body, String emisor) {
    String rut = get(body, "Rut" + emisor) + "-" + get(body, "Dv" + emisor);
    String fch = get(body, "FechaEmisionDte");
    String[] pedido = {rut, get(body, "TipoDte"), get(body, "FolioDte"),
        get(body, "RutReceptor") + "-" + get(body, "DvReceptor"),
        fch.substring(4) + "-" + fch.substring(2, 4) + "-" + fch.substring(0, 2), get(body, "MontoDte")};
    String estado = "FAU";
    for (String[] dte : dtes) {
      if (pedido[0].equalsIgnoreCase(dte[0]) && pedido[1].equals(dte[1]) && pedido[2].equals(dte[2])) {
        estado = java.util.Arrays.equals(pedido, dte) ? "DOK" : "DNK";
        if (estado.equals("DOK")) {
          break;
        }
      }
    }
    return estado;
  }

  static String glosa(String estado) {
    return estado.equals("DOK") ? "Documento Recibido por el SII. Datos Coinciden con los Registrados"
        : estado.equals("DNK") ? "Documento Recibido por el SII pero Datos NO Coinciden con los registrados"
        : estado.equals("FAU") ? "Documento No Recibido por el SII" : "Token no valido";
  }

  static void answer(HttpExchange ex, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes("ISO-8859-1");
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  /** Acepta Peru: SHA-1 del documento recibido si esta bien formado. */
  static String acepta(byte[] body) {
    try {
      parse(body);
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
        hex.append(String.format("%02x", b));
      }
      return "<respuesta><estado>OK</estado><hash>" + hex + "</hash></respuesta>";
    } catch (Exception e) {
      return "<respuesta><estado>ERROR</estado><glosa>XML mal formado: " + escape(e.getMessage()) + "</glosa></respuesta>";
    }
  }

  static String escape(String s) {
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static void main(String[] args) throws Exception {
    SiiStandIn sii = new SiiStandIn(Integer.parseInt(args[0]));
    System.out.println("SII stand-in en http://127.0.0.1:" + sii.getPort());
  }
}
