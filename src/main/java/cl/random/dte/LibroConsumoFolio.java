package cl.random.dte;

import java.util.Vector;

/**
 * Reporte de consumo de folios: el ERP lo entrega completo; se firma DocumentoConsumoFolios.
 */
public class LibroConsumoFolio extends Libro {

  public LibroConsumoFolio(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
    element = "DocumentoConsumoFolios";
    tmst = "TmstFirmaEnv";
  }
}
