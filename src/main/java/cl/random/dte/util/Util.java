package cl.random.dte.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Lectura y reemplazo de etiquetas XML sobre el texto, como las usan los programas.
 */
public class Util {

  public static String getParamConfig(String key) {
    return Config.getProperties().getProperty(key);
  }

  public static String get(String xml, String tag) {
    return xml_get(xml, tag, 0);
  }

  public static String xml_get(String xml, String tag) {
    return xml_get(xml, tag, 0);
  }

  /** Texto de la ocurrencia i (desde 0) de la etiqueta, null si no esta. */
  public static String xml_get(String xml, String tag, int i) {
    int start = find(xml, tag, i);
    if (start < 0) {
      return null;
    }
    // open is the '>' that ends the start tag. A '/' before it means a self-closing tag, which
    // yields "" rather than null.
    int open = xml.indexOf('>', start);
    if (xml.charAt(open - 1) == '/') {
      return "";
    }
    // The closing tag must be exactly "</tag>". Without one the result is null.
    int close = xml.indexOf("</" + tag + ">", open);
    if (close < 0) {
      return null;
    }
    return xml.substring(open + 1, close);
  }

  public static int xml_getTotal(String xml, String tag) {
    int n = 0;
    // Asks for occurrence 0, 1, 2... until none is left. Each call rescans from the start of the
    // text.
    while (find(xml, tag, n) >= 0) {
      n++;
    }
    return n;
  }

  /** Posicion de la ocurrencia n de "<tag>" o "<tag ...>". */
  static int find(String xml, String tag, int n) {
    if (xml == null) {
      return -1;
    }
    String open = "<" + tag;
    int pos = xml.indexOf(open);
    while (pos >= 0) {
      // The character after the name must end it, so "<Qty" does not match "<QtyItem>". At the end
      // of the text a space stands in.
      int end = pos + open.length();
      char c = end < xml.length() ? xml.charAt(end) : ' ';
      if (c == '>' || c == '/' || Character.isWhitespace(c)) {
        // Post-decrement: n counts down the matches still to skip. n = 1 returns the second match.
        if (n-- == 0) {
          return pos;
        }
      }
      pos = xml.indexOf(open, end);
    }
    return -1;
  }

  /** Desde start hasta end, ambos incluidos. */
  public static String getXml(String xml, String start, String end) {
    if (xml == null) {
      return null;
    }
    int ini = xml.indexOf(start);
    // end is searched from where start begins. The result includes both markers.
    int fin = ini < 0 ? -1 : xml.indexOf(end, ini);
    if (fin < 0) {
      return null;
    }
    return xml.substring(ini, fin + end.length());
  }

  public static String setXml(String xml, String start, String end, String repl) {
    return setXml(xml, start, end, repl, 0);
  }

  /** Reemplaza la ocurrencia n (desde 0) de start...end por repl. */
  public static String setXml(String xml, String start, String end, String repl, int n) {
    int ini = -1;
    for (int i = 0; i <= n; i++) {
      // Each search begins one past the previous hit. With n = 1, the second start is replaced,
      // and the text is unchanged if it is absent.
      ini = xml.indexOf(start, ini + 1);
      if (ini < 0) {
        return xml;
      }
    }
    int fin = xml.indexOf(end, ini);
    if (fin < 0) {
      return xml;
    }
    return xml.substring(0, ini) + repl + xml.substring(fin + end.length());
  }

  public static Document generaDOM(File file) throws Exception {
    return generaDOM(new InputSource(file.toURI().toString()));
  }

  /** DOM con espacios de nombres, sin DOCTYPE; new InputSource(new StringReader(xml)) para un texto. */
  public static Document generaDOM(InputSource in) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Rejects any DOCTYPE, so external entities are never resolved. Documents that carry one fail
    // to parse.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return dbf.newDocumentBuilder().parse(in);
  }

  /** Quita los &#13; que deja la firma dentro de los valores base64. */
  public static String replace(String xml) {
    // The pattern has no regex metacharacters, so it matches literally.
    return xml.replaceAll("&#13;", "");
  }
}
