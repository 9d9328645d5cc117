/*
 * Command-line entry that loads configuration for a folder and company, parses the XML file named
 * by the third argument into a DOM, and passes it with the file's base name to
 * Receptor.procesaSobre. A processing failure is logged, printed with its stack trace and
 * rethrown.
 */
import cl.random.dte.Receptor;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

class GetDTE {
   static Logger logger = Logger.getLogger(GetDTE.class.getName());

   public static void main (String[] argv) throws Exception {

      // Stays empty and is passed unchanged to procesaSobre.
      String rutEmpresa = "";

      String folder = argv[0];
      String empresa = argv[1];
      String fileName = argv[2];

		boolean ignoreTASTED = false;
		// The fourth argument is optional; only the exact value "ignore" sets the flag.
		if (argv.length > 3) { 
			if (argv[3].equals ("ignore"))
				ignoreTASTED = true;
		}


      Config.init (folder, empresa);

      File file = new File (fileName);
      Document doc = Util.generaDOM(file);

      try {
         Receptor.procesaSobre (doc, file.getName(), rutEmpresa, ignoreTASTED);

      } catch (Exception e) {
         logger.error("Error: XML Invalido: " + e);
         System.out.println("Error: XML Invalido");
         e.printStackTrace();
         throw e;
      }

   }

}
