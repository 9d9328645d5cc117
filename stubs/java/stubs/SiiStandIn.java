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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SiiStandIn {
  HttpServer server;

  public SiiStandIn(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/acepta", ex -> answer(ex, acepta(ex.getRequestBody().readAllBytes())));
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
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
