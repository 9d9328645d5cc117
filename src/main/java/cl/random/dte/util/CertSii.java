/*
 * Reads a RUT from a certificate's subjectAltName. setCert comes first; without it, the null
 * certificate throws inside the try and getRut returns null. getRut scans each otherName for the
 * OID_RUT byte pattern and decodes the string that follows.
 */
package cl.random.dte.util;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * RUT del titular de un certificado chileno: va en el subjectAltName,
 * otherName 1.3.6.1.4.1.8321.1.
 */
public class CertSii {
  /**
   * These tag and content bytes are searched for literally; parsing resumes right after them.
   */
  static final byte[] OID_RUT = {0x06, 0x08, 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0xC1, 0x01, 0x01};

  X509Certificate cert;

  public void setCert(X509Certificate cert) {
    this.cert = cert;
  }

  public String getRut() {
    Collection alts = null;
    try {
      alts = cert.getSubjectAlternativeNames();
    } catch (Exception e) {
      return null;
    }
    if (alts == null) {
      return null;
    }
    for (Iterator it = alts.iterator(); it.hasNext();) {
      List alt = (List) it.next();
      // Only type 0 (otherName) entries are examined; the JDK returns them as DER bytes.
      if (((Integer) alt.get(0)).intValue() == 0) {
        String rut = getRut((byte[]) alt.get(1));
        if (rut != null) {
          return rut;
        }
      }
    }
    return null;
  }

  /** otherName ::= SEQUENCE { OID, [0] EXPLICIT { cadena } } */
  static String getRut(byte[] der) {
    int pos = indexOf(der, OID_RUT);
    if (pos < 0) {
      return null;
    }
    pos += OID_RUT.length;
    // Skips one or more [0] headers before reaching the string's own header.
    while (der[pos] == (byte) 0xA0) { // [0], a veces doble
      pos = skipHeader(der, pos);
    }
    int tag = pos;
    pos = skipHeader(der, pos); // IA5String / PrintableString / UTF8String
    // The length comes from the string's header; the bytes are decoded with the platform charset.
    return new String(der, pos, length(der, tag + 1));
  }

  /**
   * Short form returns the byte as is; long form 0x8n reads n more bytes, e.g. 0x82 0x01 0x2C
   * gives 300.
   */
  static int length(byte[] der, int pos) {
    int len = der[pos] & 0xFF;
    if (len < 0x80) {
      return len;
    }
    int n = len & 0x7F;
    len = 0;
    for (int i = 1; i <= n; i++) {
      len = (len << 8) | (der[pos + i] & 0xFF);
    }
    return len;
  }

  /**
   * Returns the index after the tag and length bytes: plus 2 for short form, plus 2+n for long
   * form.
   */
  static int skipHeader(byte[] der, int pos) {
    int len = der[pos + 1] & 0xFF;
    return pos + 2 + (len < 0x80 ? 0 : len & 0x7F);
  }

  static int indexOf(byte[] data, byte[] find) {
    for (int i = 0; i + find.length <= data.length; i++) {
      int j = 0;
      while (j < find.length && data[i + j] == find[j]) {
        j++;
      }
      if (j == find.length) {
        return i;
      }
    }
    return -1;
  }
}
