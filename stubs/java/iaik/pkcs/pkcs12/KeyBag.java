// Stand-in for IAIK-JCE's KeyBag: holds the private key of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {
  private PrivateKey key;

  KeyBag(PrivateKey key) {
    this.key = key;
  }

  public PrivateKey getPrivateKey() {
    return key;
  }
}
