/*
 * Signs one XML element with XML-DSig and returns the whole document as text. sign parses the text
 * into a DOM, writes the current time into the timestamp tag inside the element, and references
 * the element by its ID attribute, or the whole document when it has none. It loads the key and
 * certificate from a JKS keystore, inserts the Signature right after the element (or inside it
 * when it is the root), and serializes without an XML declaration. getCert reads the certificate
 * through the same getKeyStore and getKeyStoreStream path. The static block sets the line-break
 * property before any signing runs.
 */
package cl.random.dte.sign;

import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Firma XML-DSig (RSA-SHA1) con el certificado del keystore JKS que genera Cert; su clave es
 * keystore.pass de la empresa (sin ella solo se lee el certificado).
 */
public class XmldSig {
  static Logger logger = Logger.getLogger(XmldSig.class);

  /**
   * Both the private key and the certificate are looked up under this alias, so the keystore must
   * hold its entry under this exact name.
   */
  static final String ALIAS = "test";

  static {
    // base64 sin saltos de linea: los &#13; romperian las firmas anidadas
    System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
  }

  /**
   * Reloads the keystore from its source on every call; nothing is cached. getPass may return
   * null, and the keystore is still loaded with it.
   */
  static KeyStore getKeyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    try (InputStream in = getKeyStoreStream()) {
      ks.load(in, getPass());
    }
    return ks;
  }

  /**
   * Returns null when keystore.pass is missing from the company's config.properties, which is also
   * the case before Config.init has run.
   */
  static char[] getPass() {
    String pass = Util.getParamConfig("keystore.pass");
    return pass == null ? null : pass.toCharArray();
  }

  /**
   * Sources are tried in a fixed order. First come the keystore bytes from Database, asked for
   * only when db.url is configured. Next is dtekeystore.jks in the company directory. Last is
   * dtekeystore.jks in the working directory. The first two are tried only after Config.init has
   * set random_conf. If the last file is missing, FileInputStream throws FileNotFoundException.
   */
  static InputStream getKeyStoreStream() throws Exception {
    if (Config.random_conf != null) {
      byte[] ks = Util.getParamConfig("db.url") == null ? null : Database.getKeystore();
      if (ks != null) {
        return new ByteArrayInputStream(ks);
      }
      File file = new File(Config.getRandomConfEmpresa() + "/dtekeystore.jks");
      if (file.exists()) {
        return new FileInputStream(file);
      }
    }
    return new FileInputStream("dtekeystore.jks");
  }

  /**
   * Any checked failure is wrapped in a RuntimeException, so callers such as Config.getSubjectCert
   * need not declare exceptions. KeyStore.getCertificate returns null for an unknown alias, and
   * that null is passed on.
   */
  public static X509Certificate getCert() {
    try {
      return (X509Certificate) getKeyStore().getCertificate(ALIAS);
    } catch (Exception e) {
      throw new RuntimeException("No se pudo leer el keystore", e);
    }
  }

  /**
   * Firma el elemento (por su atributo ID) y deja la firma a continuacion de el.
   * Devuelve el documento sin declaracion XML.
   */
  public static String sign(String xml, String element, String tmstTag) throws Exception {
    // Util.generaDOM builds a namespace-aware DOM and rejects any DOCTYPE, so local names can be
    // matched in any namespace below.
    Document doc = Util.generaDOM(new InputSource(new StringReader(xml)));

    // Takes the first element with this local name in any namespace. If there is none, el is null
    // and the next line throws NullPointerException.
    Element el = (Element) doc.getElementsByTagNameNS("*", element).item(0);
    // The timestamp tag is searched only inside the signed element. It is filled before signing so
    // the digest covers it: the yyyy-MM-dd'T'HH:mm:ss value is always 19 characters. A missing tag
    // is simply skipped.
    Node tmst = el.getElementsByTagNameNS("*", tmstTag).item(0);
    if (tmst != null) {
      tmst.setTextContent(new Now().getCurrentDate());
    }

    String uri = "";
    // setIdAttribute lets the DOM dereferencer resolve "#F1T33" to this element, since no DTD or
    // schema declares ID as an ID type. Without an ID attribute the URI stays "", which means the
    // whole document.
    if (el.hasAttribute("ID")) {
      el.setIdAttribute("ID", true);
      uri = "#" + el.getAttribute("ID");
    }
    // Decides both whether the enveloped transform is used and where the Signature element is
    // placed.
    boolean root = el == doc.getDocumentElement();

    KeyStore ks = getKeyStore();
    PrivateKey key = (PrivateKey) ks.getKey(ALIAS, getPass());
    X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);

    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
    // The enveloped transform is needed only when the Signature ends up inside the signed element,
    // which is the root case. A sibling signature lies outside the digested subtree, so there are
    // no transforms (null).
    List transforms = root
        ? Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null))
        : null;
    // SHA-1 digest of the referenced node, with no Id and no Type on the Reference.
    Reference ref = fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
    // Inclusive canonicalization without comments, and RSA-SHA1 over the SignedInfo.
    SignedInfo si = fac.newSignedInfo(
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));

    KeyInfoFactory kif = fac.getKeyInfoFactory();
    // KeyInfo carries both the raw RSA public key value and the X.509 certificate.
    List content = new ArrayList();
    content.add(kif.newKeyValue(cert.getPublicKey()));
    content.add(kif.newX509Data(Collections.singletonList(cert)));
    KeyInfo ki = kif.newKeyInfo(content);

    DOMSignContext ctx;
    // Placement of the Signature. For the root it is appended as the root's last child. If the
    // element is its parent's last child, it is appended to the parent. Otherwise it is inserted
    // before the next sibling. In every case it lands right after the element:
    // <DTE><Documento/></DTE> becomes <DTE><Documento/><Signature/></DTE>.
    if (root) {
      ctx = new DOMSignContext(key, el);
    } else if (el.getNextSibling() == null) {
      ctx = new DOMSignContext(key, el.getParentNode());
    } else {
      ctx = new DOMSignContext(key, el.getParentNode(), el.getNextSibling());
    }
    // Digests the DOM as it is now, timestamp included, and inserts the Signature at the chosen
    // place.
    fac.newXMLSignature(si, ki).sign(ctx);

    // Serializes the whole document, not just the signed element, with the identity transformer's
    // default output settings.
    Transformer tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    tf.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }
}
