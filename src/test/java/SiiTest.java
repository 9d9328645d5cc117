import static org.junit.Assert.*;

import cl.random.dte.dispatch.SII;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SiiStandIn;

public class SiiTest {
  SiiStandIn sii;
  String url;

  @Before
  public void inicia() throws Exception {
    sii = new SiiStandIn(0);
    url = "http://127.0.0.1:" + sii.getPort();
  }

  @After
  public void termina() {
    sii.stop();
  }

  @Test
  public void certificaLibroFirmaYEnviaElLibro() throws Exception {
    String conf = Fixture.empresa("sii.server", url);
    new File("certifica").mkdirs();
    File libro = new File("certifica/libro-prueba.xml");
    Files.write(libro.toPath(), Fixture.recurso("libro.xml").getBytes("ISO-8859-1"));
    try {
      String out = Fixture.salida(() -> CertificaLibro.main(new String[] {conf, "01", libro.getName()}));
      // (?s) lets .* cross newlines, so the token line, a response holding RECEPCIONDTE and
      // TRACKID, and a final estado=0 must all appear in that order.
      assertTrue(out, out.matches("(?s).*token=\\w+\nresp=.*<RECEPCIONDTE>.*<TRACKID>.*\nestado=0\n"));
      String firmado = new String(Files.readAllBytes(new File("certifica/libro.xml").toPath()), "ISO-8859-1");
      assertEquals(1, Fixture.firmasValidas(firmado));
      // The single Reference URI, without its leading "#", must name LibroVenta.
      assertEquals("LibroVenta", Fixture.dom(firmado).getElementsByTagNameNS("*", "Reference").item(0)
          .getAttributes().getNamedItem("URI").getNodeValue().substring(1));
    } finally {
      libro.delete();
      new File("certifica/libro.xml").delete();
    }
    sii.stop();
    assertNull(new SII().getToken(""));
  }

  String soap(String path, String cuerpo) throws Exception {
    String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
        + cuerpo + "</soapenv:Body></soapenv:Envelope>";
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
        .POST(HttpRequest.BodyPublishers.ofString(env)).build(), HttpResponse.BodyHandlers.ofString()).body()
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
  }

  @Test
  public void tokenSoloConFirmaValida() throws Exception {
    Fixture.empresa("sii.server", url);
    String semilla = Util.get(soap("/DTEWS/CrSeed.jws", "<getSeed/>"), "SEMILLA");
    String firmado = XmldSig.sign("<getToken><item><Semilla>" + semilla + "</Semilla></item></getToken>", "getToken", "");
    // Adding an element after signing breaks the digest, so no TOKEN comes back, and that request
    // also consumes the seed.
    String alterado = firmado.replace("<item>", "<item><Otro/>");
    assertNull(Util.get(soap("/DTEWS/GetTokenFromSeed.jws", "<getToken><pszXml><![CDATA[" + alterado
        + "]]></pszXml></getToken>"), "TOKEN"));
    // la semilla ya se uso
    assertNull(Util.get(soap("/DTEWS/GetTokenFromSeed.jws", "<getToken><pszXml><![CDATA[" + firmado
        + "]]></pszXml></getToken>"), "TOKEN"));
    // The client's own request still obtains a token.
    assertNotNull(new SII().getToken(""));
  }

  @Test
  public void envioYConsultaDeEstado() throws Exception {
    Fixture.empresa("sii.server", url);
    SII cliente = new SII();
    String dte = "<EnvioDTE><SetDTE><Caratula><RutEmisor>76000000-0</RutEmisor></Caratula>"
        + Fixture.recurso("dte.xml").substring(44) + "</SetDTE></EnvioDTE>";
    // An unknown token gives STATUS 5, and a token from getToken gives 0.
    assertEquals("5", Util.get(cliente.uploadFile("NOEXISTE", dte, "envio.xml"), "STATUS"));
    String token = cliente.getToken("");
    assertEquals("0", Util.get(cliente.uploadFile(token, dte, "envio.xml"), "STATUS"));

    String libro = Fixture.recurso("libro.xml");
    // Status is queried with the Detalle entries of libro.xml: the first gives DOK with ERR_CODE 0
    // and the second gives FAU; the altered first entry with another RUT gives DNK, and the token
    // "X" gives 001.
    String resp = cliente.getEstadoDTE(token, Util.xml_get(libro, "Detalle", 0), "76000000-0", "11111111-1");
    assertEquals("DOK", Util.get(resp, "ESTADO"));
    assertEquals("0", Util.get(resp, "ERR_CODE"));
    resp = cliente.getEstadoDTE(token, Util.xml_get(libro, "Detalle", 1), "76000000-0", "11111111-1");
    assertEquals("FAU", Util.get(resp, "ESTADO"));
    resp = cliente.getEstadoDTE(token, Util.xml_get(libro, "Detalle", 0).replace("1547", "1"), "76000000-0", "1-9");
    assertEquals("DNK", Util.get(resp, "ESTADO"));
    assertEquals("001", Util.get(cliente.getEstadoDTE("X", Util.xml_get(libro, "Detalle", 0), "76000000-0", "1-9"),
        "ESTADO"));
  }
}
