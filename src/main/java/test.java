/*
 * Command-line entry that loads settings for the company given in the arguments, then processes
 * one stored document by its ID. When "app.pais" is PERU, the stored XML is uploaded to a service
 * at the configured IP and the response is saved. Any other nonempty country is only reported as
 * unsupported. With no country set, the document's stamp is signed, put back, the document signed
 * and saved with its barcode.
 */
import cl.random.dte.DTE;
import cl.random.dte.Database;
import cl.random.dte.TED;
import cl.random.dte.barcode.Barcode;
import cl.random.dte.dispatch.AceptaPeru;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

class test{
	static Logger logger = Logger.getLogger(test.class);
	public static void main(String args[]) throws Exception{
		String config    = args[0]; //Config con Conexion
		String empresa   = args[1]; //Empresa
		String Id        = args[2]; //ID DTE
		
		Config.init(config, empresa);
		
		logger.info("Ejecutando Generacion DTE con ID "+Id);
		String pais = Util.getParamConfig("app.pais");
		// A null or empty country falls through to the default signing branch.
		if(pais != null && pais.length() > 0) {
			System.out.println("PAIS="+pais);
			if(pais.equals("PERU")) { //Proceso de Envio de Peru
				// Only index 1 of the stored row, the XML, is used here.
				String xml = Database.getDT(Id)[1];
				System.out.println("Enviando...");
				String ip = Util.getParamConfig("app.acepta.ip");
				System.out.println("IP="+ip);
				AceptaPeru acepta = new AceptaPeru(ip);
				String resp = acepta.uploadFile(xml);
				System.out.println("resp="+resp);
				Database.saveRespPe(Id, resp);
			}
			else
				System.out.println("Pais no Soportado");
		}else {
			// Index 1 holds the XML, while indexes 2 to 5 are passed unchanged to saveDTE.
			String[] dt = Database.getDT(Id);
			String xml         = dt[1];
			String ley20956    = dt[2];
			String ley19497    = dt[3];
			String laDoc       = dt[4];
			String indServ     = dt[5];
			
			// The stamp is signed and reattached before dte.sign() runs, and the barcode is built
			// from the signed stamp.
			DTE dte = new DTE(xml);
			System.out.println("xml="+xml);
			// Capturar TED
			TED ted = dte.getTED();
			// Firmar TED
			ted.sign(Database.getCAFSK(ted.get("RE"), ted.get("TD"), ted.get("D")));
			// Barcode
			Barcode barcode = ted.getBarcode();
			// Agregar TED al DTE
			dte.setTED(ted);
			// Firmar DTE
			dte.sign();
			// Guardar DTE
			Database.saveDTE(Id, dte.toString(), barcode.toString(), ley20956, ley19497, laDoc, indServ);
		}
		
	    logger.info("Finalizando Generacion DTE con ID "+Id);
	}
}
