// Stand-in for IAIK-JCE's X509Certificate: delegates to the JDK's certificate.
package iaik.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;
import java.util.Set;

public class X509Certificate extends java.security.cert.X509Certificate {
  private final java.security.cert.X509Certificate c;

  public X509Certificate(java.security.cert.X509Certificate c) {
    this.c = c;
  }

  public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(); }
  public void checkValidity(Date d) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException { c.checkValidity(d); }
  public int getVersion() { return c.getVersion(); }
  public BigInteger getSerialNumber() { return c.getSerialNumber(); }
  public Principal getIssuerDN() { return c.getIssuerDN(); }
  public Principal getSubjectDN() { return c.getSubjectDN(); }
  public Date getNotBefore() { return c.getNotBefore(); }
  public Date getNotAfter() { return c.getNotAfter(); }
  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return c.getTBSCertificate(); }
  public byte[] getSignature() { return c.getSignature(); }
  public String getSigAlgName() { return c.getSigAlgName(); }
  public String getSigAlgOID() { return c.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return c.getKeyUsage(); }
  public int getBasicConstraints() { return c.getBasicConstraints(); }
  public byte[] getEncoded() throws java.security.cert.CertificateEncodingException { return c.getEncoded(); }
  public void verify(PublicKey key) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { c.verify(key); }
  public void verify(PublicKey key, String provider) throws java.security.cert.CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException { c.verify(key, provider); }
  public String toString() { return c.toString(); }
  public PublicKey getPublicKey() { return c.getPublicKey(); }
  public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
  public Set<String> getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
  public Set<String> getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
  public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }
}
