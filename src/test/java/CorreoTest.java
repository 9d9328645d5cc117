/*
 * Runs the reception and mail programs against GreenMail SMTP and POP3 servers on loopback and
 * checks the database rows they leave, read through Fixture.col. It covers loading an EnvioDTE
 * from a file, reading the exchange mailbox, matching the result mail to a stored track id, the
 * Status installation check, and how EnvioEmailEmisor picks the subject.
 */
import static org.junit.Assert.*;

import cl.random.dte.Database;
import cl.random.dte.mail.EnvioEmailEmisor;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.SiiStandIn;

public class CorreoTest {
  static final ServerSetup SMTP = new ServerSetup(13025, "127.0.0.1", "smtp");

  /**
   * The rule starts and stops the servers around each test, so received-message counts start at
   * zero in every test.
   */
  @Rule
  public GreenMailRule servidor = new GreenMailRule(new ServerSetup[] {SMTP, new ServerSetup(13110, "127.0.0.1", "pop3")});

  @Before
  public void usuarios() {
    // Two mailboxes, each with the same login and password.
    servidor.setUser("dte@localhost", "dte", "dte");
    servidor.setUser("intercambio@localhost", "intercambio", "intercambio");
  }

  /**
   * Writes the text as ISO-8859-1 bytes into a new temporary file and returns its path for the
   * programs' file argument.
   */
  static String archivo(String xml) throws Exception {
    File f = File.createTempFile("envio", ".xml");
    Files.write(f.toPath(), xml.getBytes("ISO-8859-1"));
    return f.getPath();
  }

  @Test
  public void getDteRecibeElSobreYRevisaElTimbre() throws Exception {
    String conf = Fixture.empresa();
    String envio = Fixture.envio();
    GetDTE.main(new String[] {conf, "01", archivo(envio)});
    // The envelope holds two DTEs. Loading it adds FMAESRD rows 1 and 2 with a null ESTADO and one
    // FMAEPETE entry with KOPET 70 for each.
    assertEquals(Arrays.asList("null", "null"), Fixture.col("SELECT COALESCE(ESTADO,'null') FROM FMAESRD"));
    assertEquals(Arrays.asList("70|1", "70|2"), Fixture.col("SELECT CONCAT(KOPET,'|',IDSRD) FROM FMAEPETE P "
        + "JOIN FMAEPETD D ON D.IDPET=P.IDPET ORDER BY P.IDPET"));

    // Changing MNT from 1547 to 1 breaks the stamp of one DTE. Without "ignore", that DTE gets
    // ESTADO 1 and only the intact one gets a peticion (rows 3 and 4). With "ignore", both rows 5
    // and 6 stay null and both get peticiones. That gives 2 + 1 + 2 = 5 FMAEPETE rows.
    String alterado = archivo(envio.replaceFirst("<MNT>1547<", "<MNT>1<"));
    GetDTE.main(new String[] {conf, "01", alterado});
    GetDTE.main(new String[] {conf, "01", alterado, "ignore"});
    assertEquals(Arrays.asList("1", "null", "null", "null"),
        Fixture.col("SELECT COALESCE(ESTADO,'null') FROM FMAESRD WHERE IDSRD>2 ORDER BY IDSRD"));
    assertEquals(Arrays.asList("5"), Fixture.col("SELECT COUNT(*) FROM FMAEPETE"));

    // A RespuestaDTE file is rejected with an exception whose message starts with "No es un
    // EnvioDTE".
    String[] respuesta = {conf, "01", archivo("<RespuestaDTE/>")};
    try {
      Fixture.salida(() -> GetDTE.main(respuesta));
      fail("no es un EnvioDTE");
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("No es un EnvioDTE"));
    }
  }

  @Test
  public void mailIntercambioRecibeSobresYRespuestas() throws Exception {
    String conf = Fixture.empresa();
    String envio = Fixture.envio();
    GreenMailUtil.sendAttachmentEmail("intercambio@localhost", "proveedor@localhost", "Envio", "DTE",
        envio.getBytes("ISO-8859-1"), "application/xml", "envio.xml", "", SMTP);
    // Response from the receiver rejecting folio 2 (EstadoDTE 2, Rechazado).
    String resp = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Resultado ID=\"R1\"><ResultadoDTE>"
        + "<TipoDTE>33</TipoDTE><Folio>2</Folio><RUTEmisor>76000000-0</RUTEmisor><EstadoDTE>2</EstadoDTE>"
        + "<EstadoDTEGlosa>Rechazado</EstadoDTEGlosa></ResultadoDTE></Resultado></RespuestaDTE>";
    GreenMailUtil.sendAttachmentEmail("intercambio@localhost", "cliente@localhost", "Resultado", "DTE",
        resp.getBytes("ISO-8859-1"), "application/xml", "resp.xml", "", SMTP);
    // The envelope mail yields two FMAESRD rows. The response becomes an FMAERESP row of type
    // REC_RESP linked to FMAEDTE id 2. Afterwards the server holds no messages.
    mailIntercambio.main(new String[] {conf, "01"});
    assertEquals(Arrays.asList("2"), Fixture.col("SELECT COUNT(*) FROM FMAESRD"));
    assertEquals(Arrays.asList("FMAEDTE|2|REC_RESP|2|Rechazado"), Fixture.col(
        "SELECT CONCAT(ARCHIVO,'|',IDARCHIVO,'|',TIPO,'|',ESTADO,'|',GLOSA) FROM FMAERESP"));
    assertEquals(0, servidor.getReceivedMessages().length);
  }

  @Test
  public void mailRegistraElResultadoDelSii() throws Exception {
    String conf = Fixture.empresa();
    // Stores a sobre and its SII_UPLOAD response with track id 4711, so the result mail can be
    // matched to it.
    int idSobe = Database.saveSetDTE("1", "<EnvioDTE/>");
    Database.saveResp("FMAESOBE", "" + idSobe, null, null, "<TRACKID>4711</TRACKID>", "SII_UPLOAD");
    GreenMailUtil.sendTextEmail("dte@localhost", "sii@localhost", "Resultado de Revision Envio 4711",
        "<RESULTADO_ENVIO><IDENTIFICACION><TRACKID>4711</TRACKID><ESTADO>EPR - Envio Procesado</ESTADO></IDENTIFICACION></RESULTADO_ENVIO>",
        SMTP);
    // A mail with an unknown track id 1 must not add a SII_MAIL row; one message is still on the
    // server after mail.main.
    GreenMailUtil.sendTextEmail("dte@localhost", "sii@localhost", "Otro", "<TRACKID>1</TRACKID>", SMTP);
    mail.main(new String[] {conf, "01"});
    assertEquals(Arrays.asList("SII_MAIL|EPR - Envio Procesado"), Fixture.col("SELECT CONCAT(TIPO,'|',ESTADO) FROM FMAERESP WHERE TIPO='SII_MAIL'"));
    assertEquals(1, servidor.getReceivedMessages().length);
  }

  @Test
  public void statusPruebaLaInstalacion() throws Exception {
    // Port 0 lets the server pick a free port; getPort gives the one written into sii.server.
    SiiStandIn sii = new SiiStandIn(0);
    String conf = Fixture.empresa("sii.server", "http://127.0.0.1:" + sii.getPort());
    String out = Fixture.salida(() -> Status.main(new String[] {conf, "01"}));
    for (String linea : new String[] {"CONEXION: OK", "DATOS CERTIFICADO: CN=Juan Perez", "AUTENTICACION A SII: OK"}) {
      assertTrue(linea, out.contains(linea));
    }
    // Splitting on the line and subtracting one counts its occurrences: each mail check reports SI
    // twice, and two test mails reach the server.
    assertEquals(2, out.split("TEST LECTURA CORREO\\?: SI").length - 1);
    assertEquals(2, out.split("TEST ENVIO CORREO\\?: SI").length - 1);
    assertEquals(2, servidor.getReceivedMessages().length);
    // With the server stopped, Status must report that no token could be obtained.
    sii.stop();
    assertTrue(Fixture.salida(() -> Status.main(new String[] {conf, "01"})).contains("No se pudo obtener Token"));

    File exp = File.createTempFile("expira", ".properties");
    // With -out, Status writes cert.expira including the time (yyyy-MM-dd HH:mm:ss), unlike the
    // date-only getExpiraCert().
    Status.main(new String[] {conf, "01", "-out", exp.getPath()});
    Properties p = new Properties();
    p.load(new java.io.FileReader(exp));
    assertTrue(p.getProperty("cert.expira").matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  public void envioEmailEmisorEligeAsuntoSegunDocumento() throws Exception {
    Fixture.empresa();
    // The subject follows the content: RecepcionEnvio gives Acuse de recibo, ResultadoDTE gives
    // Resultado de revision, EnvioRecibos gives Recibo de mercaderias. The recipient is formatted
    // as "name <address>".
    EnvioEmailEmisor.postMail("<RespuestaDTE><RecepcionEnvio/></RespuestaDTE>", "1", "a@localhost", "Cliente A");
    EnvioEmailEmisor.postMail("<RespuestaDTE><ResultadoDTE/></RespuestaDTE>", "2", "a@localhost", "Cliente A");
    EnvioEmailEmisor.postMail("<EnvioRecibos/>", "3", "a@localhost", "Cliente A");
    Message[] msgs = servidor.getReceivedMessages();
    assertEquals("[Random Factura Electronica] Acuse de recibo", msgs[0].getSubject());
    assertEquals("[Random Factura Electronica] Resultado de revision", msgs[1].getSubject());
    assertEquals("[Random Factura Electronica] Recibo de mercaderias", msgs[2].getSubject());
    assertEquals("Cliente A <a@localhost>", msgs[0].getRecipients(Message.RecipientType.TO)[0].toString());
  }
}
