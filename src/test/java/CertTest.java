/*
 * Checks that Cert.main turns a PKCS#12 file into a JKS keystore and that a wrong password leaves
 * no keystore behind. It also checks that GetRut and Config.getExpiraCert read the certificate of
 * the test company.
 */
import static org.junit.Assert.*;

import cl.random.dte.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertTest {

  @Test
  public void certGeneraKeystoreJks() throws Exception {
    File dir = Files.createTempDirectory("emp").toFile();
    // The keystore and key are opened below with otraclave, not the p12 password secreto, and
    // under the alias firma passed to Cert.main.
    Files.write(new File(dir, "config.properties").toPath(), "keystore.pass=otraclave\n".getBytes());
    File jks = new File(dir, "dtekeystore.jks");
    Cert.main(new String[] {"src/test/resources/test.p12", "secreto", "firma", jks.getPath()});
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(jks), "otraclave".toCharArray());
    assertNotNull(ks.getKey("firma", "otraclave".toCharArray()));
    assertEquals("CN=Juan Perez, O=Empresa de Prueba, C=CL",
        ((X509Certificate) ks.getCertificate("firma")).getSubjectX500Principal().toString());

    File malo = new File(dir, "malo.jks");
    // With a wrong p12 password, Fixture.salida captures the printed output: it must contain the
    // error text and no keystore file may be created.
    String out = Fixture.salida(() -> Cert.main(new String[] {"src/test/resources/test.p12", "otra", "test", malo.getPath()}));
    assertTrue(out.contains("Error creating new IAIK KeyStore!"));
    assertFalse(malo.exists());
  }

  @Test
  public void getRutLeeRutDelCertificado() throws Exception {
    Fixture.empresa();
    assertEquals("RUT=11111111-1", Fixture.salida(() -> GetRut.main(new String[0])).trim());
    // getExpiraCert without arguments must match the certificate's notAfter formatted as
    // yyyy-MM-dd.
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(
        cl.random.dte.sign.XmldSig.getCert().getNotAfter()), Config.getExpiraCert());
  }
}
