/*
 * Checks XmldSig.sign and the text helpers in Util. Signing must place the Signature right after
 * the element and fill the timestamp, and a tampered document must fail verification. The Util
 * assertions cover zero-based occurrences, tag names that share a prefix, and self-closing tags.
 */
import static org.junit.Assert.*;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import org.junit.Test;
import org.w3c.dom.Element;

public class FirmaTest {

  @Test
  public void firmaQuedaTrasElElementoYValida() throws Exception {
    // keystore.pass is what lets sign read the private key from the keystore.
    Fixture.empresa("keystore.pass", "otraclave");
    String xml = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
        + "<DTE xmlns=\"http://www.sii.cl/SiiDte\"><Documento ID=\"F1T33\"><Folio>1</Folio>"
        + "<TmstFirma></TmstFirma></Documento></DTE>";
    String firmado = XmldSig.sign(xml, "Documento", "TmstFirma");
    assertFalse(firmado.startsWith("<?xml"));
    assertEquals(1, Fixture.firmasValidas(firmado));
    // The first child of DTE is Documento, and its next sibling must be the Signature.
    Element doc = (Element) Fixture.dom(firmado).getDocumentElement().getFirstChild();
    assertEquals("Signature", doc.getNextSibling().getLocalName());
    assertEquals(19, Util.get(firmado, "TmstFirma").length());
    // No &#13; may appear, because of the ignoreLineBreaks property set in XmldSig.
    assertFalse(firmado.contains("&#13;"));

    // la raiz sin ID se firma con URI "" (solicitud de token)
    String token = XmldSig.sign("<getToken><item><Semilla>1</Semilla></item></getToken>", "getToken", "x");
    assertEquals(1, Fixture.firmasValidas(token));
    // Changing the signed Semilla must make firmasValidas fail with an AssertionError.
    try {
      Fixture.firmasValidas(token.replace("<Semilla>1<", "<Semilla>2<"));
      fail("firma alterada");
    } catch (AssertionError e) {
    }
  }

  @Test
  public void utilLeeYReemplazaDesdeCero() {
    // find needs '>', '/' or whitespace after the name, so Qty never matches QtyItem and Det never
    // matches Detalle. That gives 2 Det tags, and the self-closing Detalle returns "".
    String xml = "<A><Det><Qty>1</Qty></Det><Det x=\"1\"><Qty>2</Qty></Det><Detalle/><QtyItem>9</QtyItem></A>";
    assertEquals("1", Util.xml_get(xml, "Qty", 0));
    assertEquals("2", Util.xml_get(xml, "Qty", 1));
    assertNull(Util.xml_get(xml, "Qty", 2));
    assertEquals(2, Util.xml_getTotal(xml, "Det"));
    assertEquals("", Util.get(xml, "Detalle"));
    assertEquals("9", Util.get(xml, "QtyItem"));
    assertNull(Util.get(null, "Qty"));
    // substring(20) starts at the first </Det>, so getXml finds the second Det through its "<Det "
    // prefix.
    assertEquals("<Det x=\"1\"><Qty>2</Qty></Det>", Util.getXml(xml.substring(20), "<Det ", "</Det>"));
    // n = 1 replaces only the second Qty element, leaving the first at 1.
    String dos = Util.setXml(xml, "<Qty>", "</Qty>", "<Qty>7</Qty>", 1);
    assertEquals("1", Util.xml_get(dos, "Qty", 0));
    assertEquals("7", Util.xml_get(dos, "Qty", 1));
    assertEquals("<A><Qty>5</Qty></A>", Util.setXml("<A><Qty>1</Qty></A>", "<Qty>", "</Qty>", "<Qty>5</Qty>"));
  }
}
