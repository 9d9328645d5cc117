import static org.junit.Assert.*;

import cl.random.dte.Database;
import cl.random.dte.SetDTE;
import cl.random.dte.dispatch.SII;
import cl.random.dte.util.Util;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.SiiStandIn;

public class MonitorTest {
  @Rule
  public GreenMailRule servidor = new GreenMailRule(new ServerSetup[] {new ServerSetup(13025, "127.0.0.1", "smtp")});
  SiiStandIn sii;
  String conf;

  @Before
  public void inicia() throws Exception {
    servidor.setUser("dte@localhost", "dte", "dte");
    servidor.setUser("intercambio@localhost", "intercambio", "intercambio");
    // The port is read back with getPort instead of being fixed, and it becomes sii.server.
    sii = new SiiStandIn(0);
    conf = Fixture.empresa("sii.server", "http://127.0.0.1:" + sii.getPort());
    // CONFIGP supplies resolution 0 of 2014-08-22, which the FchResol assertion checks later; the
    // MAEEN rows give the receptor (cliente@localhost) and the emitter (empresa@localhost) their
    // mail addresses.
    Fixture.sql("INSERT INTO CONFIGP (EMPRESA,NRORESOL,FECHRESOL,FIRMAELEC) VALUES ('01','0','2014-08-22','11111111-1')",
        "INSERT INTO MAEEN (RTEN,NOKOEN,EMAIL) VALUES ('77000000-7','CLIENTE','cliente@localhost')",
        "INSERT INTO MAEEN (RTEN,NOKOEN,EMAIL) VALUES ('76000000-0','EMPRESA','empresa@localhost')");
  }

  @After
  public void termina() {
    sii.stop();
  }

  /** Peticion con sus items en la columna dada de FMAEPETD; la procesa Monitor. */
  String peticion(String kopet, String columna, String idenvio, int... ids) throws Exception {
    Fixture.sqlp("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA,IDENVIO,ESTADO) VALUES "
        + "(?,'76000000-0','11111111-1','77000000-7','20140822','0','01',?,'0')", kopet, idenvio);
    // The highest IDPET is taken as the new request; the column name and the item ids are pasted
    // into the SQL text, so column must be a column of FMAEPETD such as IDDTE or IDLIBRO.
    String id = Fixture.col("SELECT MAX(IDPET) FROM FMAEPETE").get(0);
    for (int i : ids) {
      Fixture.sql("INSERT INTO FMAEPETD (IDPET," + columna + ") VALUES (" + id + "," + i + ")");
    }
    // Processes only this request, with kopet as its kind.
    Monitor.main(new String[] {conf, "01", id, kopet});
    return id;
  }

  /**
   * Last row as returned by the query; with no rows, get throws.
   */
  String ultimo(String select) throws Exception {
    List<String> vals = Fixture.col(select);
    return vals.get(vals.size() - 1);
  }

  @Test
  public void enviaSetDteYReintentaSinSii() throws Exception {
    Fixture.envio();
    peticion("10", "IDDTE", null, 1, 2);
    String sobre = ultimo("SELECT XML FROM FMAESOBE");
    // With two DTEs in the envelope, 3 signatures means one per DTE plus the envelope's own.
    assertEquals(3, Fixture.firmasValidas(sobre));
    assertEquals("<TpoDTE>33</TpoDTE><NroDTE>2</NroDTE>", Util.get(sobre, "SubTotDTE"));
    assertEquals("2014-08-22", Util.get(sobre, "FchResol"));
    assertNotNull(ultimo("SELECT TRACKID FROM FMAESOBE"));

    // Kind 11 mails the DTE to the receptor, so the first received message goes to the MAEEN
    // address of 77000000-7.
    peticion("11", "IDDTE", null, 1);
    assertEquals("cliente@localhost", servidor.getReceivedMessages()[0].getAllRecipients()[0].toString());
    peticion("12", "IDDTE", null, 1);
    assertTrue(ultimo("SELECT XML FROM FMAESOBE").contains("<EnvioBOLETA"));

    sii.stop();
    String id = peticion("10", "IDDTE", null, 1);
    Monitor.main(new String[] {conf, "01", id, "10"});
    assertEquals(Arrays.asList(id + "|-1|0"), Fixture.col("SELECT CONCAT(IDPET,'|',ESTADO,'|',INTENTOS) FROM FMAEREIN"));
    // Besides the kind-11 mail, exactly one more message is expected, addressed to dte@localhost.
    assertEquals(2, servidor.getReceivedMessages().length);
    assertEquals(1, servidor.getReceivedMessagesForDomain("dte@localhost").length);

    // Summaries are per type: 33, 61, 33 give two of 33 and one of 61, so the first two NroDTE
    // values read "2|1".
    Vector tipos = new Vector(Arrays.asList("<TipoDTE>33</TipoDTE>", "<TipoDTE>61</TipoDTE>", "<TipoDTE>33</TipoDTE>"));
    SetDTE set = new SetDTE("1-9", "1-9", "2-7", "2014-08-22", "0", tipos);
    set.sign();
    assertEquals("2|1", Util.xml_get(set.toString(), "NroDTE", 0) + "|" + Util.xml_get(set.toString(), "NroDTE", 1));
  }

  /** Peticion tipo 10 con los DTE dados, pendiente en la cola. */
  String pendiente(int... ids) throws Exception {
    // Unlike peticion, this leaves the request queued without running Monitor, with no IDENVIO.
    Fixture.sql("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA) VALUES "
        + "('10','76000000-0','11111111-1','77000000-7','20140822','0','01')");
    String id = ultimo("SELECT IDPET FROM FMAEPETE ORDER BY IDPET");
    for (int i : ids) {
      Fixture.sql("INSERT INTO FMAEPETD (IDPET,IDDTE) VALUES (" + id + "," + i + ")");
    }
    return id;
  }

  @Test
  public void servicioSigueTrasUnaPeticionQueFalla() throws Exception {
    Fixture.envio();
    // An older kind-20 request with no items sits ahead of the kind-10 one, so the loop must get
    // past it to reach the pending DTE.
    Fixture.sql("INSERT INTO FMAEPETE (KOPET,EMPRESA) VALUES ('20','01')");
    String id = pendiente(1);
    Monitor monitor = new Monitor();
    monitor.sleepTime = 100;
    // lista_empresa is static, so it is set before init starts the loop thread.
    Monitor.lista_empresa = new Vector(Arrays.asList("01"));
    monitor.init();
    // Polls for up to 200 × 100 ms = 20 s until some envelope gets a track id.
    for (int i = 0; i < 200 && Fixture.col("SELECT TRACKID FROM FMAESOBE WHERE TRACKID IS NOT NULL").isEmpty(); i++) {
      Thread.sleep(100);
    }
    // The thread field is private and is reached by reflection to interrupt the loop and wait up
    // to 10 s, so it does not keep running into later tests.
    Field hilo = Monitor.class.getDeclaredField("thread");
    hilo.setAccessible(true);
    ((Thread) hilo.get(monitor)).interrupt();
    ((Thread) hilo.get(monitor)).join(10000);
    assertEquals(Arrays.asList(id), Fixture.col("SELECT IDPET FROM FMAESOBE WHERE TRACKID IS NOT NULL"));
  }

  @Test
  public void respuestaDelSiiSinStatusQuedaComoErrorYReintento() throws Exception {
    Fixture.envio();
    String id = pendiente(1);
    Monitor monitor = new Monitor();
    // The client is swapped for one that answers an HTML page with no STATUS element, and
    // procesaPeticion is called directly without going through main.
    monitor.sii = new SII() {
      public String uploadFile(String token, String xml, String name) {
        return "<html><body>Servicio no disponible</body></html>";
      }
    };
    monitor.procesaPeticion(id, "10", null);
    assertEquals(Arrays.asList(id + "|-1"), Fixture.col("SELECT CONCAT(IDPET,'|',ESTADO) FROM FMAEREIN"));
    assertEquals("-2|No se pudo Enviar Sobre", ultimo("SELECT CONCAT(ESTADO,'|',GLOSA) FROM FMAERESP ORDER BY IDRESP"));
  }

  @Test
  public void enviaLibroYRevisaSusDocumentos() throws Exception {
    Fixture.envio();
    peticion("10", "IDDTE", null, 1);
    Fixture.sqlp("INSERT INTO FMAELIBRO (XML) VALUES (?)", Fixture.recurso("libro.xml"));
    // Kind 20 sends the book stored with id 1, and its envelope is expected to carry one
    // signature.
    peticion("20", "IDLIBRO", null, 1);
    assertEquals(1, Fixture.firmasValidas(ultimo("SELECT XML FROM FMAESOBE")));
    assertNotNull(ultimo("SELECT TRACKID FROM FMAESOBE"));

    peticion("50", "IDLIBRO", null, 1);
    assertEquals(Arrays.asList("1|DOK", "2|FAU"), Fixture.col(
        "SELECT CONCAT(IDARCHIVO,'|',ESTADO) FROM FMAERESP WHERE TIPO='SII_REV' ORDER BY IDARCHIVO"));
  }

  @Test
  public void recibeConsultaYRespondeAlEmisor() throws Exception {
    File envio = File.createTempFile("envio", ".xml");
    // The envelope is written as ISO-8859-1 for GetDTE to read as a received file, after peticion
    // has sent the DTEs.
    Files.write(envio.toPath(), Fixture.envio().getBytes("ISO-8859-1"));
    peticion("10", "IDDTE", null, 1, 2);
    GetDTE.main(new String[] {conf, "01", envio.getPath()});
    // GetDTE is expected to have queued kind-70 requests; after the first one no mail is pending
    // yet, and after the second FMAESRD has two rows in state 0 and one acknowledgement covering
    // both DTEs.
    List<String> pets = Fixture.col("SELECT IDPET FROM FMAEPETE WHERE KOPET='70' ORDER BY IDPET");
    Monitor.main(new String[] {conf, "01", pets.get(0), "70"});
    assertEquals(Arrays.asList("0"), Fixture.col("SELECT COUNT(*) FROM FMAECORREO"));
    Monitor.main(new String[] {conf, "01", pets.get(1), "70"});
    assertEquals(Arrays.asList("0", "0"), Fixture.col("SELECT ESTADO FROM FMAESRD"));
    String acuse = Fixture.col("SELECT XML FROM FMAECORREO").get(0);
    assertEquals(2, Util.xml_getTotal(acuse, "RecepcionDTE"));
    assertEquals("76000000-0", Util.get(acuse, "RutRecibe"));

    String pet71 = ultimo("SELECT IDPET FROM FMAEPETE WHERE KOPET='71'");
    // Kind 71 sends that acknowledgement signed once, to the emitter under its MAEEN name,
    // "EMPRESA <empresa@localhost>".
    Monitor.main(new String[] {conf, "01", pet71, "71"});
    assertEquals(Arrays.asList("0"), Fixture.col("SELECT ESTADO FROM FMAECORREO"));
    assertEquals(1, Fixture.firmasValidas(Fixture.col("SELECT XML FROM FMAECORREO").get(0)));
    assertEquals("EMPRESA <empresa@localhost>",
        servidor.getReceivedMessages()[0].getAllRecipients()[0].toString());
  }

  @Test
  public void reenvioDeCorreoYEstadoAvanzado() throws Exception {
    Fixture.envio();
    peticion("10", "IDDTE", null, 1);
    String trackId = ultimo("SELECT TRACKID FROM FMAESOBE");
    // Kind 80 takes the track id from IDENVIO: the real one gets the mail resent, while "1" is
    // answered with state 1; kind 81 asks for the advanced status of DTE 1, and its stored XML
    // shows DOK.
    String p80 = peticion("80", "IDDTE", trackId);
    String p80b = peticion("80", "IDDTE", "1");
    String p81 = peticion("81", "IDDTE", null, 1);
    assertEquals(Arrays.asList(p80 + "|0|Correo reenviado", p80b + "|1|TrackId no existe",
        p81 + "|0|Documento Recibido por el SII. Datos Coinciden con"), Fixture.col(
        "SELECT CONCAT(IDARCHIVO,'|',ESTADO,'|',GLOSA) FROM FMAERESP WHERE ARCHIVO='FMAEPETE' ORDER BY IDRESP"));
    assertTrue(ultimo("SELECT XML FROM FMAERESP").contains("<ESTADO>DOK</ESTADO>"));
  }

  @Test
  public void certificaEmiteElSetDePruebas() throws Exception {
    String caf = Fixture.recurso("caf.xml");
    Fixture.sqlp("INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES ('76000000-0','33',1,100,?)", caf);
    Fixture.sqlp("INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES ('76000000-0','61',1,100,?)", caf);
    // Empties the CAF inside the TED of the sample invoice; the credit note is derived from it by
    // switching type 33 to 61 and inserting two references before the TED, the SET case and the
    // invoice with folio 0.
    String factura = Util.setXml(Fixture.recurso("dte.xml"), "<CAF ", "</CAF>", "<CAF version=\"1.0\"></CAF>");
    String ref = "<Referencia><NroLinRef>1</NroLinRef><TpoDocRef>SET</TpoDocRef><FolioRef>0</FolioRef>"
        + "<RazonRef>CASO 4711-2</RazonRef></Referencia><Referencia><NroLinRef>2</NroLinRef><TpoDocRef>33</TpoDocRef>"
        + "<FolioRef>0</FolioRef><FchRef>2026-12-10</FchRef><CodRef>1</CodRef></Referencia><TED ";
    String nc = factura.replace("<TipoDTE>33<", "<TipoDTE>61<").replace("<TD>33<", "<TD>61<")
        .replace("F1T33", "F1T61").replace("<TED ", ref);
    new File("certifica").mkdirs();
    // certifica.properties lists two documents, folios 5 (FCV) and 6 (NCV), with the second
    // pointing to the first through dte.2.ref=1.
    String[][] archivos = {{"prueba-factura.xml", factura}, {"prueba-nc.xml", nc}, {"certifica.properties",
        "dte.total=2\ndte.1.file=prueba-factura.xml\ndte.1.folio=5\ndte.1.tido=FCV\ndte.2.file=prueba-nc.xml\n"
        + "dte.2.folio=6\ndte.2.ref=1\ndte.2.tido=NCV\ndte.endo=77000000\ndte.suendo=1\ndte.sudo=1\ndte.kofu=CVR\n"
        + "dte.bo=01\n"}};
    try {
      for (String[] a : archivos) {
        Files.write(new File("certifica", a[0]).toPath(), a[1].getBytes("ISO-8859-1"));
      }
      Certifica.main(new String[] {conf, "01"});
    } finally {
      // The input files are removed even when Certifica fails.
      for (String[] a : archivos) {
        new File("certifica", a[0]).delete();
      }
    }
    // Both MAEEDO rows carry CAPRCO 5, there are four MAEDDO lines for the two documents, and
    // three events include the case number and the goods return.
    assertEquals(Arrays.asList("FCV|0000000005|5", "NCV|0000000006|5"),
        Fixture.col("SELECT CONCAT(TIDO,'|',NUDO,'|',CAPRCO) FROM MAEEDO ORDER BY IDMAEEDO"));
    assertEquals(Arrays.asList("4"), Fixture.col("SELECT COUNT(*) FROM MAEDDO"));
    assertEquals(Arrays.asList("||0", "DTE CASO|4711-2|0", "DTEDEVMER|Devolucion de Mercaderias|1"), Fixture.col(
        "SELECT CONCAT(KOCARAC,'|',NOKOCARAC,'|',IDRSE) FROM MEVENTO ORDER BY IDMEVENTO"));
    String nota = Fixture.col("SELECT XML FROM FMAEDTE WHERE TD='61'").get(0);
    // The credit note's second FolioRef, 0 in the input, becomes 5, the folio given to the invoice
    // it references.
    assertEquals("5", Util.xml_get(nota, "FolioRef", 1));
    assertNotNull(ultimo("SELECT TRACKID FROM FMAESOBE"));
    // A null first element from getNextPeticion means no request is left queued.
    assertNull(Database.getNextPeticion()[0]);
  }
}
