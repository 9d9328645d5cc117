// Stand-in for IAIK-JCE's CertificateBag: holds one certificate of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {
  private java.security.cert.X509Certificate cert;

  CertificateBag(java.security.cert.X509Certificate cert) {
    this.cert = cert;
  }

  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    X509Certificate[] certs = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certs[i] = new X509Certificate(bags[i].cert);
    }
    return certs;
  }
}
