/*
 * Holds a TED fragment as text. sign stamps TSTED with the current time and writes FRMT as a
 * base64 SHA1withRSA signature of the compacted DD, using a PKCS#1 PEM private key. verifica
 * checks FRMT against a public key built from the M and E values inside the TED itself. getBarcode
 * renders the current text.
 */
package cl.random.dte;

import cl.random.dte.barcode.Barcode;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/**
 * Timbre electronico del DTE: FRMT es la firma SHA1withRSA del DD con la llave del CAF.
 */
public class TED {
  String xml;

  public TED(String xml) {
    this.xml = xml;
  }

  public String get(String tag) {
    return Util.get(xml, tag);
  }

  /** DD sin espacios entre etiquetas, en ISO-8859-1: lo que firma FRMT. */
  byte[] getDD() throws Exception {
    // Whitespace between tags is removed, so signing and verifying hash the same bytes regardless
    // of indentation.
    return Util.getXml(xml, "<DD>", "</DD>").replaceAll(">\\s+<", "><").getBytes("ISO-8859-1");
  }

  /** Timbra con la llave privada del CAF (RSASK, PEM PKCS#1). */
  public void sign(String rsask) throws Exception {
    if (rsask == null) {
      throw new Exception("No hay CAF para RE=" + get("RE") + " TD=" + get("TD") + " folio " + get("D"));
    }
    // Both the filled and the empty TSTED forms are replaced. This happens before getDD is read,
    // so the signed bytes reflect the new timestamp.
    xml = xml.replaceAll("<TSTED>[^<]*</TSTED>|<TSTED/>", "<TSTED>" + new Now().getCurrentDate() + "</TSTED>");
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initSign(getPrivateKey(rsask));
    sig.update(getDD());
    String frmt = "<FRMT algoritmo=\"SHA1withRSA\">" + Base64.getEncoder().encodeToString(sig.sign()) + "</FRMT>";
    // An existing FRMT, empty or filled, is replaced; without one, the new FRMT is inserted right
    // after </DD>.
    if (xml.contains("<FRMT")) {
      xml = xml.replaceAll("<FRMT[^>]*/>|<FRMT[^>]*>[^<]*</FRMT>", frmt);
    } else {
      xml = xml.replace("</DD>", "</DD>" + frmt);
    }
  }

  /** FRMT valida con la llave publica del CAF (RSAPK: M, E). */
  public boolean verifica() {
    // Any exception while decoding the key or verifying gives false instead of propagating.
    try {
      Base64.Decoder b64 = Base64.getMimeDecoder();
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
          new BigInteger(1, b64.decode(get("M"))), new BigInteger(1, b64.decode(get("E")))));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(getDD());
      return sig.verify(b64.decode(get("FRMT")));
    } catch (Exception e) {
      return false;
    }
  }

  /** PKCS#1 envuelto en PKCS#8 para KeyFactory. */
  static PrivateKey getPrivateKey(String pem) throws Exception {
    // Strips the PEM armour lines; the MIME decoder ignores line breaks. The result is wrapped as
    // SEQUENCE { INTEGER 0, the fixed algorithm identifier, OCTET STRING pkcs1 }, the PKCS#8 form
    // KeyFactory accepts.
    byte[] pkcs1 = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
    byte[] algId = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01,
        0x05, 0x00};
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(new byte[] {0x02, 0x01, 0x00});
    body.write(algId);
    body.write(der(0x04, pkcs1));
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(0x30, body.toByteArray())));
  }

  /**
   * Prepends a DER tag and length: short form below 128, 0x81 plus one byte below 256, otherwise
   * 0x82 plus two bytes. For example, 300 content bytes get the header tag, 0x82, 0x01, 0x2C.
   */
  static byte[] der(int tag, byte[] content) {
    int len = content.length;
    byte[] head = len < 0x80 ? new byte[] {(byte) tag, (byte) len}
        : len < 0x100 ? new byte[] {(byte) tag, (byte) 0x81, (byte) len}
        : new byte[] {(byte) tag, (byte) 0x82, (byte) (len >> 8), (byte) len};
    byte[] out = new byte[head.length + len];
    System.arraycopy(head, 0, out, 0, head.length);
    System.arraycopy(content, 0, out, head.length, len);
    return out;
  }

  public Barcode getBarcode() throws Exception {
    return new Barcode(xml);
  }

  public String toString() {
    return xml;
  }
}
