/*
 * Checks the emission programs end to end. test.main stamps, signs and stores a DTE, whose TED
 * stamp, PDF417 image and signature are verified; a folio outside every CAF range stores nothing.
 * With app.pais PERU it sends documents to the configured endpoint and stores its replies.
 * FirmaRecibo signs both each recibo and the set.
 */
import static org.junit.Assert.*;

import cl.random.dte.TED;
import cl.random.dte.util.Util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import stubs.SiiStandIn;

public class EmisionTest {

  @Test
  public void testTimbraFirmaYGuardaElDte() throws Exception {
    String conf = Fixture.empresa();
    Fixture.cafYDte(1);
    test.main(new String[] {conf, "01", "1"});
    List<String> row = Fixture.col("SELECT CONCAT(RE,'|',TD,'|',F) FROM FMAEDTE");
    assertEquals(Arrays.asList("76000000-0|33|1"), row);
    String dte = Fixture.col("SELECT XML FROM FMAEDTE").get(0);
    // Fixture.firmasValidas must find exactly one valid signature in the stored DTE.
    assertEquals(1, Fixture.firmasValidas(dte));
    TED ted = new TED(Util.getXml(dte, "<TED", "</TED>"));
    assertTrue(ted.verifica());
    // The TSTED timestamp has the 19-character yyyy-MM-ddTHH:mm:ss form.
    assertEquals(19, ted.get("TSTED").length());

    // The TED column holds a base64 image; decoding it as PDF417 must give back the TED XML text.
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(
        Base64.getDecoder().decode(Fixture.col("SELECT TED FROM FMAEDTE").get(0))));
    int w = img.getWidth();
    int h = img.getHeight();
    String leido = new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))))).getText();
    assertEquals(ted.toString(), leido);

    // el timbre cubre el DD: otro monto ya no valida
    assertFalse(new TED(ted.toString().replace("<MNT>1547<", "<MNT>1548<")).verifica());
  }

  @Test
  public void testSinCafQueCubraElFolioNoGuardaNada() throws Exception {
    String conf = Fixture.empresa();
    Fixture.cafYDte(1);
    // A CAF range of 200–300 does not cover folio 1, so test.main throws and FMAEDTE stays empty.
    Fixture.sql("UPDATE FFOLIOS SET RNG_D=200, RNG_H=300");
    try {
      test.main(new String[] {conf, "01", "1"});
      fail("sin CAF");
    } catch (Exception e) {
    }
    assertEquals(Arrays.asList("0"), Fixture.col("SELECT COUNT(*) FROM FMAEDTE"));
  }

  @Test
  public void testPeruEnviaAAceptaYGuardaLaRespuesta() throws Exception {
    SiiStandIn sii = new SiiStandIn(0);
    try {
      // Port 0 gives a free port for SiiStandIn, which is then set as app.acepta.ip.
      String conf = Fixture.empresa("app.pais", "PERU", "app.acepta.ip", "127.0.0.1:" + sii.getPort());
      String utf8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Invoice><ID>F001-1</ID><Nombre>Mu\u00f1oz</Nombre></Invoice>";
      // The first row is well-formed UTF-8 with ñ; the second is truncated XML and must get an
      // ERROR response.
      Fixture.sqlp("INSERT INTO FPASODT (XML) VALUES (?)", utf8);
      Fixture.sqlp("INSERT INTO FPASODT (XML) VALUES (?)", "<Invoice><ID>");
      test.main(new String[] {conf, "01", "1"});
      test.main(new String[] {conf, "01", "2"});
      StringBuilder sha = new StringBuilder();
      // The expected hash is the lowercase two-digit hex SHA-1 of the stored XML's UTF-8 bytes.
      for (byte b : MessageDigest.getInstance("SHA-1").digest(utf8.getBytes("UTF-8"))) {
        sha.append(String.format("%02x", b));
      }
      List<String> resp = Fixture.col("SELECT CONCAT(ARCHIVO,IDARCHIVO,XML) FROM FMAERESP ORDER BY IDRESP");
      assertEquals("FPASODT1" + "<respuesta><estado>OK</estado><hash>" + sha + "</hash></respuesta>", resp.get(0));
      assertTrue(resp.get(1).startsWith("FPASODT2<respuesta><estado>ERROR</estado>"));
    } finally {
      sii.stop();
    }
  }

  @Test
  public void firmaReciboFirmaReciboYSetRecibos() throws Exception {
    String conf = Fixture.empresa();
    // A set with ID SetRecibos holding one DocumentoRecibo with ID R1, both with empty timestamps.
    Fixture.sqlp("INSERT INTO FMAECORREO (XML) VALUES (?)", "<EnvioRecibos xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\">"
        + "<SetRecibos ID=\"SetRecibos\"><Caratula version=\"1.0\"><RutResponde>77000000-7</RutResponde>"
        + "<RutRecibe>76000000-0</RutRecibe><TmstFirmaEnv></TmstFirmaEnv></Caratula>"
        + "<Recibo xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><DocumentoRecibo ID=\"R1\"><TipoDoc>33</TipoDoc>"
        + "<Folio>1</Folio><TmstFirmaRecibo></TmstFirmaRecibo></DocumentoRecibo></Recibo></SetRecibos></EnvioRecibos>");
    FirmaRecibo.main(new String[] {conf, "01", "1"});
    String firmado = Fixture.col("SELECT XML FROM FMAECORREO").get(0);
    // Two valid signatures are expected, one for the recibo and one for the set, and the recibo
    // timestamp is filled with 19 characters.
    assertEquals(2, Fixture.firmasValidas(firmado));
    assertEquals(19, Util.get(firmado, "TmstFirmaRecibo").length());
  }
}
