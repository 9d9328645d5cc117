/*
 * Loads the stored response for a mail id, signs its first Recibo element with an XML declaration
 * in front, splices that back in, signs the whole SetRecibos, and saves it with the declaration
 * prepended.
 */
import cl.random.dte.Database;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

class FirmaRecibo {
	static Logger logger = Logger.getLogger(Firma.class.getName());
	
	public static void main(String[] args) throws Exception {
		String config = args[0];
		String empresa = args[1];
		String idCorreo = args[2];

		Config.init(config, empresa);

		
		String resp = Database.getResp(idCorreo);

		// firmo el recibo
		String resp_completa = setRecibo(resp, XmldSig.sign("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
		        + getRecibo(resp), "DocumentoRecibo", "TmstFirmaRecibo"));

		String envio = XmldSig.sign(resp_completa, "SetRecibos", "TmstFirmaEnv");

		logger.debug(envio);

		Database.saveResp(idCorreo, "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n"
		        + Util.replace(envio));

	}

	/**
	 * Spans from the first "<Recibo " to the end of the first "</Recibo>". The trailing space
	 * needs an attribute-bearing tag, and a missing tag throws.
	 */
	public static String getRecibo(String resp) {
		String inicio = "<Recibo ";
		String fin = "</Recibo>";
		return resp.substring(resp.indexOf(inicio), resp.indexOf(fin) + fin.length());

	}

	/**
	 * Replaces that same span with recibo and keeps the text on both sides.
	 */
	public static String setRecibo(String resp, String recibo) {
		String inicio = "<Recibo ";
		String fin = "</Recibo>";
		int posInicio = resp.indexOf(inicio);
		int posFin = resp.indexOf(fin);
		return resp.substring(0, posInicio) + recibo + resp.substring(posFin + fin.length());

	}

}
