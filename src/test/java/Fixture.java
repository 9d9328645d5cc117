/*
 * Builds a throwaway company configuration in a temporary folder, starts Config on it and loads
 * the schema into a fresh in-memory database, then offers the helpers that the tests share:
 * running SQL, reading resources, producing signed DTEs, capturing standard output and checking
 * XML signatures. Tests call empresa first, because it initialises Config before any other helper
 * opens a connection through Database.getConnection. The counter n is the only state kept between
 * calls. envio builds on cafYDte and test.main, and then wraps the stored DTEs in an EnvioDTE
 * envelope.
 */
import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.dsig.XMLSignature;

import org.h2.tools.RunScript;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubs.SiiStandIn;

/** Empresa de prueba en una carpeta nueva, y lo que las pruebas comparten. */
class Fixture {
  /**
   * Appended to the database URL so that each empresa call gets its own in-memory database (t0,
   * t1, ...); being static, it keeps counting across the tests of one JVM.
   */
  static int n = 0;

  static {
    // como XmldSig: sin saltos de linea en base64, aunque se valide antes de firmar
    System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
  }

  /** Carpeta de configuracion con la empresa 01 (keystore de test.p12); deja Config iniciado. */
  static String empresa(String... props) throws Exception {
    // The temporary folder acts as the configuration root, and company 01 lives in its subfolder,
    // matching the "01" later passed to Config.init.
    File dir = Files.createTempDirectory("conf").toFile();
    File emp = new File(dir, "01");
    emp.mkdirs();
    Properties p = new Properties();
    // Starts from the checked-in example configuration, so every setting keeps its default except
    // the ones overridden below.
    try (FileReader ejemplo = new FileReader("conf/01/config.properties")) {
      p.load(ejemplo);
    }
    // The SMTP port 13025 matches the GreenMail server that MonitorTest starts.
    p.setProperty("mail.pop3.port", "13110");
    p.setProperty("mail.smtp.port", "13025");
    p.setProperty("emisor.mail.host.starttls.port", "13025");
    p.setProperty("db.driver", "stubs.SqlServerStandIn");
    p.setProperty("db.url", "jdbc:sqlserver-standin:mem:t" + (n++));
    // The varargs are read as key/value pairs and applied after the defaults, so they win:
    // ("sii.server", url) sets one key. An odd count throws on the last key.
    for (int i = 0; i < props.length; i += 2) {
      p.setProperty(props[i], props[i + 1]);
    }
    try (FileOutputStream out = new FileOutputStream(new File(emp, "config.properties"))) {
      p.store(out, null);
    }
    // Produces the company's dtekeystore.jks from the test PKCS#12 file before Config.init is
    // called on the folder.
    Cert.main(new String[] {"src/test/resources/test.p12", "secreto", "test", emp + "/dtekeystore.jks"});
    Config.init(dir.getPath(), "01");
    // The schema is run right after Config.init, so the new, empty database has its tables before
    // any helper inserts rows.
    try (Connection con = Database.getConnection()) {
      RunScript.execute(con, new FileReader("src/main/resources/schema.sql"));
    }
    // Tests pass this path as the first argument to the Monitor, GetDTE and Certifica mains.
    return dir.getPath();
  }

  /** Ejecuta sentencias en la base de la empresa actual. */
  static void sql(String... sentencias) throws Exception {
    try (Connection con = Database.getConnection()) {
      for (String s : sentencias) {
        // Runs the statements in the given order; an exception stops the remaining ones.
        con.createStatement().execute(s);
      }
    }
  }

  /** Una sentencia con parametros. */
  static void sqlp(String sql, Object... params) throws Exception {
    try (Connection con = Database.getConnection()) {
      PreparedStatement ps = con.prepareStatement(sql);
      // JDBC parameters are 1-based, so params[0] fills the first "?".
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      ps.execute();
    }
  }

  static String recurso(String nombre) throws Exception {
    // ISO-8859-1 maps each byte to one character, and tests write the text back with the same
    // charset.
    return new String(Files.readAllBytes(new File("src/test/resources/" + nombre).toPath()), "ISO-8859-1");
  }

  /** CAF de caf.xml (folios 1 a 100) y el DTE de dte.xml con el folio dado, en FPASODT. */
  static void cafYDte(int folio) throws Exception {
    // The CAF covers folios 1 to 100 of type 33 for 76000000-0, so any folio passed in must fall
    // in that range.
    sqlp("INSERT INTO FFOLIOS (RE,TD,RNG_D,RNG_H,XML) VALUES ('76000000-0','33',1,100,?)", recurso("caf.xml"));
    // Assumes dte.xml carries folio 1 and rewrites it in three places (the Folio element, the
    // stamp's F element and the F1T33 id): folio 2 gives <Folio>2<, <F>2< and F2T33.
    sqlp("INSERT INTO FPASODT (XML) VALUES (?)", recurso("dte.xml").replace("<Folio>1<", "<Folio>" + folio + "<")
        .replace("<F>1<", "<F>" + folio + "<").replace("F1T33", "F" + folio + "T33"));
  }

  /** EnvioDTE de 76000000-0 a 77000000-7 con los DTE 33 folios 1 y 2, timbrados y firmados. */
  static String envio() throws Exception {
    // test.main runs once for each inserted row, with the arguments 1 and 2, and its output is
    // read back from FMAEDTE below.
    cafYDte(1);
    cafYDte(2);
    test.main(new String[] {Config.random_conf, "01", "1"});
    test.main(new String[] {Config.random_conf, "01", "2"});
    // The Caratula is fixed text and the SetDTE itself carries no signature here; the DTEs are
    // joined with newlines in IDDTE order.
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\">"
        + "<SetDTE ID=\"SetDoc\"><Caratula version=\"1.0\"><RutEmisor>76000000-0</RutEmisor><RutEnvia>11111111-1</RutEnvia>"
        + "<RutReceptor>77000000-7</RutReceptor><FchResol>2014-08-22</FchResol><NroResol>0</NroResol>"
        + "<TmstFirmaEnv>2026-12-10T10:00:00</TmstFirmaEnv></Caratula>"
        + String.join("\n", col("SELECT XML FROM FMAEDTE ORDER BY IDDTE")) + "</SetDTE></EnvioDTE>";
  }

  /** Primera columna de cada fila, en orden. */
  static List<String> col(String select) throws Exception {
    // Yields an empty list when the query returns no rows.
    List<String> vals = new ArrayList<>();
    try (Connection con = Database.getConnection()) {
      ResultSet rs = con.createStatement().executeQuery(select);
      while (rs.next()) {
        vals.add(rs.getString(1));
      }
    }
    return vals;
  }

  /** Salida estandar de la tarea. */
  static String salida(Tarea t) throws Exception {
    // System.out is swapped and restored in finally, so a task that throws still leaves the
    // original stream in place.
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      t.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  /**
   * Unlike Runnable, this lets lambdas throw checked exceptions, as CertificaLibro.main does.
   */
  interface Tarea {
    void run() throws Exception;
  }

  static Document dom(String xml) throws Exception {
    return Util.generaDOM(new InputSource(new StringReader(xml)));
  }

  /** Cantidad de firmas XML del documento; falla si alguna no es valida. */
  static int firmasValidas(String xml) throws Exception {
    Document doc = dom(xml);
    // A DOM parsed without a schema knows no ID attributes, so every attribute named ID is
    // registered by hand; without this, same-document references like "#SetDoc" would not resolve
    // during validation.
    NodeList all = doc.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      if (e.hasAttribute("ID")) {
        e.setIdAttribute("ID", true);
      }
    }
    // Counts Signature elements in the XMLDSig namespace at any depth, including those nested
    // inside each DTE; the first one that fails raises an error with its index.
    NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    for (int i = 0; i < sigs.getLength(); i++) {
      if (!SiiStandIn.valida(sigs.item(i))) {
        throw new AssertionError("firma invalida " + i);
      }
    }
    return sigs.getLength();
  }
}
