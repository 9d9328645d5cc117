package cl.random.dte;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Sobre que se envia: arma el documento con los XML de la peticion y lo firma.
 * Cada tipo dice que arma (build) y que elemento firma con que timestamp.
 */
public class Sobre {
  static Logger logger = Logger.getLogger(Sobre.class);
  static final String DECL = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";

  protected String rutEmisor;
  protected String rutEnvia;
  protected String rutReceptor;
  protected String fchResol;
  protected String nroResol;
  protected Vector xmls;
  /** elemento que se firma y su timestamp; null si no se firma */
  protected String element = null;
  protected String tmst = null;
  protected String xml = "";

  public Sobre(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector xmls) {
    this.rutEmisor = rutEmisor;
    this.rutEnvia = rutEnvia;
    this.rutReceptor = rutReceptor;
    this.fchResol = fchResol;
    this.nroResol = nroResol;
    this.xmls = xmls;
  }

  static String sinDecl(Object xml) {
    return ((String) xml).replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "");
  }

  /** Los documentos unidos, sin su declaracion XML. */
  protected String build() {
    StringBuilder sb = new StringBuilder();
    for (Object x : xmls) {
      sb.append(sinDecl(x)).append("\n");
    }
    return sb.toString();
  }

  public void sign() throws Exception {
    xml = build();
    if (element != null) {
      xml = Util.replace(XmldSig.sign(xml, element, tmst));
    }
    xml = DECL + xml;
  }

  public String toString() {
    return xml;
  }
}
