package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

/**
 * Un DTE sin firmar (FPASODT): se timbra su TED y se firma el Documento.
 */
public class DTE {
  String xml;

  public DTE(String xml) {
    this.xml = xml;
  }

  public TED getTED() {
    return new TED(Util.getXml(xml, "<TED", "</TED>"));
  }

  public void setTED(TED ted) {
    xml = Util.setXml(xml, "<TED", "</TED>", ted.toString());
  }

  public void sign() throws Exception {
    xml = XmldSig.sign(xml, "Documento", "TmstFirma");
  }

  public String toString() {
    return xml;
  }
}
