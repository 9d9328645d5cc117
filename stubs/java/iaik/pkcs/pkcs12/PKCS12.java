// Stand-in for IAIK-JCE's PKCS12: the JDK's PKCS12 KeyStore does the work.
package iaik.pkcs.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class PKCS12 {
  private byte[] data;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  /**
   * In this stub the constructor only buffers the bytes, so malformed data fails in decrypt;
   * IAIK's constructor parses the structure and throws there.
   */
  public PKCS12(InputStream in) throws Exception {
    data = in.readAllBytes();
  }

  public void decrypt(char[] password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(data), password);
    Enumeration<String> aliases = ks.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      if (ks.isKeyEntry(alias)) {
        keyBag = new KeyBag((PrivateKey) ks.getKey(alias, password));
        Certificate[] chain = ks.getCertificateChain(alias);
        certificateBags = new CertificateBag[chain.length];
        for (int i = 0; i < chain.length; i++) {
          certificateBags[i] = new CertificateBag((java.security.cert.X509Certificate) chain[i]);
        }
        return;
      }
    }
    throw new Exception("PKCS#12 sin llave privada");
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
