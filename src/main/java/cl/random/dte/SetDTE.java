/*
 * Wraps the request's documents in a SetDTE whose Caratula carries the RUTs, the resolution and
 * one SubTotDTE per TipoDTE. Subclasses can change the root element. Sobre.sign calls build and
 * then signs the SetDTE element with TmstFirmaEnv.
 */
package cl.random.dte;

import cl.random.dte.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * EnvioDTE: caratula con un SubTotDTE por tipo y los DTE firmados; se firma SetDTE.
 */
public class SetDTE extends Sobre {
  protected String root = "EnvioDTE";

  public SetDTE(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
    element = "SetDTE";
    tmst = "TmstFirmaEnv";
  }

  /** yyyyMMdd (como lo guarda la peticion) a yyyy-MM-dd */
  static String fecha(String fch) {
    // Example: 20140825 becomes 2014-08-25; any value that is not exactly eight digits passes
    // through unchanged.
    return fch.matches("\\d{8}") ? fch.substring(0, 4) + "-" + fch.substring(4, 6) + "-" + fch.substring(6) : fch;
  }

  protected String build() {
    // LinkedHashMap keeps types in first-seen order while merge counts them. Types 33, 61, 33 give
    // 33 with 2, then 61 with 1.
    Map<String, Integer> tipos = new LinkedHashMap<>();
    for (Object x : xmls) {
      tipos.merge(Util.get((String) x, "TipoDTE"), 1, Integer::sum);
    }
    StringBuilder sb = new StringBuilder("<" + root + " xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\">"
        + "<SetDTE ID=\"SetDoc\"><Caratula version=\"1.0\"><RutEmisor>" + rutEmisor + "</RutEmisor><RutEnvia>" + rutEnvia
        + "</RutEnvia><RutReceptor>" + rutReceptor + "</RutReceptor><FchResol>" + fecha(fchResol) + "</FchResol><NroResol>"
        + nroResol + "</NroResol><TmstFirmaEnv></TmstFirmaEnv>");
    for (Map.Entry<String, Integer> t : tipos.entrySet()) {
      sb.append("<SubTotDTE><TpoDTE>").append(t.getKey()).append("</TpoDTE><NroDTE>").append(t.getValue())
          .append("</NroDTE></SubTotDTE>");
    }
    // super.build appends each document without its XML declaration, one per line, inside the
    // SetDTE element.
    return sb.append("</Caratula>\n").append(super.build()).append("</SetDTE></").append(root).append(">").toString();
  }
}
