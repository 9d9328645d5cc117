package cl.random.dte;

import java.util.Vector;

/**
 * Archivo electronico de cesion (AEC): el ERP lo entrega completo; se firma DocumentoAEC.
 */
public class Cesion extends Libro {

  public Cesion(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
    element = "DocumentoAEC";
  }
}
