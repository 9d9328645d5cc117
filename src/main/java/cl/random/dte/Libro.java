package cl.random.dte;

import java.util.Vector;

/**
 * Libro de compra/venta: el ERP entrega el libro completo (xmls[0]); se firma EnvioLibro.
 */
public class Libro extends Sobre {

  public Libro(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol, Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
    element = "EnvioLibro";
    tmst = "TmstFirma";
  }

  protected String build() {
    return sinDecl(xmls.get(0));
  }
}
