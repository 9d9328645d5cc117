/*
 * Fetches a stored XML document through Database.getXml after configuration is loaded, and writes
 * it to the path given as the sixth argument.
 */
import cl.random.dte.Database;
import cl.random.dte.util.Config;

import java.io.FileOutputStream;

import org.apache.log4j.Logger;

class GetXml {
   static Logger logger = Logger.getLogger(GetXml.class.getName());

   public static void main (String[] argv) throws Exception {

      String folder = argv[0];
      String empresa = argv[1];

      // Taken as type, folio, issuer, but passed to getXml as issuer, folio, type.
      String tipoDte = argv[2];
      String folio = argv[3];
      String rutEmisor = argv[4];

		String filePath = argv[5];

      Config.init (folder, empresa);

		String xmlVal = Database.getXml (rutEmisor, folio, tipoDte);

		try (FileOutputStream outFile = new FileOutputStream (filePath)) {
			// getBytes() uses the JVM's default charset, so the file's encoding follows the
			// platform.
			byte[] bytes = xmlVal.getBytes();
			outFile.write (bytes);
		}

   }

}
