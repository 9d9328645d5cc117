package cl.random.dte;

import java.util.Vector;

/**
 * Libro de guias de despacho: el ERP entrega el libro completo; se firma EnvioLibro.
 */
public class LibroGuia extends Libro {

  public LibroGuia(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
  }
}
