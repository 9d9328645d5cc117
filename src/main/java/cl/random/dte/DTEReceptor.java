package cl.random.dte;

import java.util.Vector;

/**
 * Documentos recibidos o consultados, unidos; no se firma nada propio.
 */
public class DTEReceptor extends Sobre {

  public DTEReceptor(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
  }
}
