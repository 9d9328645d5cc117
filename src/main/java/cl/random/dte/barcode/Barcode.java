/*
 * Encodes the TED text as a PDF417 symbol with ZXing, then stores it as base64 PNG text returned
 * by toString.
 */
package cl.random.dte.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * PDF417 (nivel de correccion 5) del TED, como imagen PNG en base64.
 */
public class Barcode {
  String png;

  public Barcode(String ted) throws Exception {
    Hashtable hints = new Hashtable();
    // The hints request error correction level 5, ISO-8859-1 text and a margin of 10.
    hints.put(EncodeHintType.ERROR_CORRECTION, 5);
    hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
    hints.put(EncodeHintType.MARGIN, 10);
    // With width and height 0, ZXing returns the matrix at its natural size, unscaled.
    BitMatrix m = new PDF417Writer().encode(ted, BarcodeFormat.PDF_417, 0, 0, hints);
    BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < m.getHeight(); y++) {
      for (int x = 0; x < m.getWidth(); x++) {
        // Each set module becomes a black pixel and every other module a white one, in a grayscale
        // image the size of the matrix.
        img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    png = Base64.getEncoder().encodeToString(out.toByteArray());
  }

  public String toString() {
    return png;
  }
}
