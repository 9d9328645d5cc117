/*
 * Checks the programs and Database methods that read and write the company tables. It covers
 * exporting a stored DTE, generating KASIEDO/KASIDDO from a received DTE, the peticion queue with
 * retries, and how saveResp records a track id.
 */
import static org.junit.Assert.*;

import cl.random.dte.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DatabaseTest {

  @Test
  public void getXmlEscribeElDteGuardado() throws Exception {
    String conf = Fixture.empresa();
    // The ñ checks character handling; the file is compared using the platform default charset.
    Fixture.sql("INSERT INTO FMAEDTE (IDDT,RE,TD,F,XML) VALUES (1,'76000000-0','33',5,'<DTE><Folio>5</Folio>ñ</DTE>')");
    File out = File.createTempFile("dte", ".xml");
    GetXml.main(new String[] {conf, "01", "33", "5", "76000000-0", out.getPath()});
    assertEquals("<DTE><Folio>5</Folio>ñ</DTE>", new String(Files.readAllBytes(out.toPath())));
  }

  @Test
  public void genDtEscribeKasiedoYKasiddo() throws Exception {
    String conf = Fixture.empresa();
    // Two detail lines, 2 × 500 = 1000 and 3 × 100 = 300. They add up to MntNeto 1300, and with
    // IVA 247 (19%) the total is 1547.
    String det = "<Detalle><NroLinDet>%d</NroLinDet><NmbItem>Item %d</NmbItem><QtyItem>%d</QtyItem>"
        + "<UnmdItem>UN</UnmdItem><PrcItem>%d</PrcItem><MontoItem>%d</MontoItem></Detalle>";
    String dte = "<DTE><Documento><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>7</Folio></IdDoc>"
        + "<Emisor><RUTEmisor>77000000-7</RUTEmisor></Emisor><Totales><MntNeto>1300</MntNeto><TasaIVA>19</TasaIVA>"
        + "<IVA>247</IVA><MntTotal>1547</MntTotal></Totales></Encabezado>"
        + String.format(det, 1, 1, 2, 500, 1000) + String.format(det, 2, 2, 3, 100, 300) + "</Documento></DTE>";
    // MAEEN maps the issuer RUT 77000000-7 to entity PROV1, branch SU1.
    Fixture.sql("INSERT INTO MAEEN (KOEN,SUEN,RTEN) VALUES ('PROV1','SU1','77000000-7')",
        "INSERT INTO FMAESRD (IDSOBREREC,RE,TD,F,XML) VALUES (1,'77000000-7','33',7,'" + dte + "')");
    GenDT.main(new String[] {conf, "01", "1", "8320000"});
    // CAPRCO is 5, the sum of the line quantities 2 + 3.
    assertEquals(Arrays.asList("5"), Fixture.col("SELECT CAPRCO FROM KASIEDO"));
    assertEquals(Arrays.asList("2|500.0|1000.0", "3|100.0|300.0"),
        Fixture.col("SELECT CONCAT(CAPRCO1,'|',PPPRNE,'|',VANELI) FROM KASIDDO ORDER BY NULIDO"));
    // Type 33 becomes TIDO FCC, folio 7 is zero-padded to ten digits, and VABRDO takes MntTotal
    // 1547.
    assertEquals(Arrays.asList("FCC|0000000007|PROV1|SU1|1547"),
        Fixture.col("SELECT CONCAT(TIDO,'|',NUDO,'|',ENDO,'|',SUENDO,'|',VABRDO) FROM FMAESRD"));

    // sin cabecera no se graba el detalle
    Fixture.sql("DROP TABLE KASIEDO");
    // Without KASIEDO, GenDT must throw, and the count of 2 shows no new detail rows were written.
    try {
      GenDT.main(new String[] {conf, "01", "1", "8320000"});
      fail("sin KASIEDO");
    } catch (Exception e) {
    }
    assertEquals(Arrays.asList("2"), Fixture.col("SELECT COUNT(*) FROM KASIDDO"));
  }

  @Test
  public void colaEntregaCadaPeticionUnaVezYReintentaHastaElLimite() throws Exception {
    // Only the peticion of company 01 is handed out; the one for 02 never appears.
    Fixture.empresa("retry.intentos", "2");
    Fixture.sql("INSERT INTO FMAEPETE (KOPET,EMPRESA) VALUES ('10','01')",
        "INSERT INTO FMAEPETE (KOPET,EMPRESA) VALUES ('20','02')");
    // getNextPeticion gives id, KOPET and a third field that is null for a first delivery; the
    // next call returns all nulls.
    assertArrayEquals(new String[] {"1", "10", null}, Database.getNextPeticion());
    assertArrayEquals(new String[] {null, null, null}, Database.getNextPeticion());

    // The first saveReintento for peticion 1 returns true and the duplicate returns false. The
    // retry is then handed out exactly twice, as retry.intentos is 2, and after that nothing.
    assertTrue(Database.saveReintento(null, "1", "-1"));
    assertFalse(Database.saveReintento(null, "1", "-1"));
    assertArrayEquals(new String[] {"1", "10", "1"}, Database.getNextPeticion());
    assertArrayEquals(new String[] {"1", "10", "1"}, Database.getNextPeticion());
    assertArrayEquals(new String[] {null, null, null}, Database.getNextPeticion());

    // Even with the counters reset to zero, saving the peticion with "0" leaves the queue empty.
    Fixture.sql("UPDATE FMAEREIN SET INTENTOS=0");
    Database.saveReintento("1", "1", "0");
    assertArrayEquals(new String[] {null, null, null}, Database.getNextPeticion());
  }

  @Test
  public void saveRespGuardaTrackIdDelSobre() throws Exception {
    Fixture.empresa();
    int idSobe = Database.saveSetDTE("1", "<EnvioDTE/>");
    // Only a response for FMAESOBE copies its TRACKID 4711 into the sobre; the FMAEDTE response
    // with 9 leaves it unchanged, while both are logged in FMAERESP in call order.
    Database.saveResp("FMAESOBE", "" + idSobe, null, null,
        "<RECEPCIONDTE><STATUS>0</STATUS><TRACKID>4711</TRACKID></RECEPCIONDTE>", "SII_UPLOAD");
    Database.saveResp("FMAEDTE", "" + idSobe, null, null, "<TRACKID>9</TRACKID>", "X");
    assertEquals(Arrays.asList("4711"), Fixture.col("SELECT TRACKID FROM FMAESOBE"));
    assertEquals(Arrays.asList("FMAESOBE", "FMAEDTE"), Fixture.col("SELECT ARCHIVO FROM FMAERESP ORDER BY IDRESP"));
  }
}
