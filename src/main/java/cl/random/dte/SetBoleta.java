/*
 * Builds the same envelope as SetDTE, but under an EnvioBOLETA root element.
 */
package cl.random.dte;

import java.util.Vector;

/**
 * EnvioBOLETA: como EnvioDTE, con boletas.
 */
public class SetBoleta extends SetDTE {

  public SetBoleta(String rutEmisor, String rutEnvia, String rutReceptor, String fchResol, String nroResol,
      Vector xmls) {
    super(rutEmisor, rutEnvia, rutReceptor, fchResol, nroResol, xmls);
    root = "EnvioBOLETA";
  }
}
