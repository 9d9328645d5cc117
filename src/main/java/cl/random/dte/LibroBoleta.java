package cl.random.dte;

import java.util.Vector;

/**
 * Libro de boletas: el ERP entrega el libro completo; se firma EnvioLibro.
 */
public class LibroBoleta extends Libro {

  public LibroBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
  }
}
