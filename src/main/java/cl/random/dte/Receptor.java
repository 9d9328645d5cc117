/*
 * Stores a parsed EnvioDTE envelope through Database and then each DTE element found in it, in any
 * namespace. For each DTE, the TED signature is checked unless ignoreTASTED is set. Only DTEs that
 * pass, or were not checked, get a type-70 request queued against their stored id. toXml turns
 * every node back into text so that both the envelope and each DTE are saved as XML strings.
 */
package cl.random.dte;

import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Recepcion de un EnvioDTE de un proveedor: guarda el sobre y sus DTE, revisa el timbre (TED)
 * y deja una peticion 70 para consultar cada DTE en el SII.
 */
public class Receptor {
  static Logger logger = Logger.getLogger(Receptor.class);

  /**
   * Serializes any DOM node without an XML declaration, so the saved text starts at the element
   * itself.
   */
  static String toXml(Node node) throws Exception {
    Transformer tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    tf.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }

  public static void procesaSobre(Document doc, String fileName, String rutEmpresa, boolean ignoreTASTED)
      throws Exception {
    // Any other root element throws before anything is saved.
    if (!"EnvioDTE".equals(doc.getDocumentElement().getLocalName())) {
      throw new Exception("No es un EnvioDTE: " + doc.getDocumentElement().getLocalName());
    }
    int idSobreRec = Database.saveSobreRec(fileName, toXml(doc));
    System.out.println("Sobre recibido " + fileName + " (" + idSobreRec + ")");
    NodeList dtes = doc.getElementsByTagNameNS("*", "DTE");
    for (int i = 0; i < dtes.getLength(); i++) {
      String xml = toXml(dtes.item(i));
      String rr = Util.get(xml, "RUTRecep");
      String estado = null;
      String glosa = null;
      // A failed TED check does not stop the loop: that DTE is stored with estado 1 and a glosa.
      // With ignoreTASTED the check is skipped and estado stays null.
      if (!ignoreTASTED && !new TED(Util.getXml(xml, "<TED", "</TED>")).verifica()) {
        estado = "1";
        glosa = "Error en firma del timbre (TED)";
      }
      int idsrd = Database.saveDTERec(idSobreRec, Util.get(xml, "RUTEmisor"), Util.get(xml, "TipoDTE"),
          Util.get(xml, "Folio"), Util.get(xml, "FchEmis"), rr, Util.get(xml, "MntTotal"), xml, estado, glosa);
      System.out.println("DTE " + Util.get(xml, "TipoDTE") + " folio " + Util.get(xml, "Folio") + ": "
          + (estado == null ? "por consultar en SII" : glosa));
      // The request is linked to the row id returned by saveDTERec and carries the DTE's RUTRecep.
      if (estado == null) {
        Database.savePeticion(70, 0, Config.empresa, 0, idsrd, 0, rr);
      }
    }
  }
}
