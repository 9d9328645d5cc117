/*
 * Command-line driver that certifies a numbered list of documents described in
 * certifica/certifica.properties. For each entry it loads an XML template, stamps the folio and
 * the current date, embeds the matching CAF from FFOLIOS, stores the result in FPASODT and passes
 * that id to test.main. It then reads amounts and items from the same XML and writes a MAEEDO
 * header, one MAEDDO row per Detalle and MEVENTO events, linking NCV and FDV entries to the
 * document their ref points to. After the loop every collected IDDTE goes into one FMAEPETE
 * request, which Monitor.main is started on. Each database helper opens and closes its own
 * connection and logs failures instead of throwing, returning -1 or null; main checks only the CAF
 * and FPASODT results.
 */
import cl.random.dte.Database;
import cl.random.dte.util.Config;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds no instance state: everything is static, and main calls the helpers in a fixed order.
 */
class Certifica {

	/**
	 * Error sink for the helpers below, which log exceptions and swallow them.
	 */
	static Logger logger = Logger.getLogger(Firma.class.getName());

	/**
	 * args[0] is the config path and args[1] the company code; both are forwarded unchanged to
	 * test.main and Monitor.main, and fewer than two arguments fails immediately.
	 */
	public static void main(String[] args) throws Exception {

		String config = args[0];
		String empresa = args[1];

		// Runs before any helper asks Database for a connection.
		Config.init(config, empresa);

		String folio;
		String tido;
		String tipo;
		String emisor = "";
		String fechaEmis;
		String xml;
		String caf;
		String dte;
		int iddte;

		/* para el documento MAEEDO */
		String nudo;
		String endo;
		String sudo;
		String suendo;
		int cantidad;
		String fecha;
		String fechan;
		int iddoc;
		float mntTotal;

		/* para el documento MAEDDO */
		String bo;
		String kofu;
		String kopr;
		float uliprec;
		int neto;
		int iva;
		String udmv1;
		String udmv2;
		String linea;
		float preu1;
		float preu1iva;

		/* para el documento MEVENTO */
		String kocarac;
		String value2;

		int tasapar;
		int valorpar;

		int idpete;

		int pasodt;

		int[] iddtes;

		int rnum;

		String vacto;

		String folioRef;
		String ref;

		String archivo = "";

		// A missing dte.total key makes getParamConfig return null, and parseInt then throws;
		// iddtes gets one slot per entry, filled at index i-1.
		int total = Integer.parseInt(getParamConfig("dte.total"));
		iddtes = new int[total];

		System.out.println("total=" + total);

		// One-based so that i matches the property keys dte.1 to dte.total.
		for (int i = 1; i < total + 1; i++) {

			archivo = getParamConfig("dte." + i + ".file");

			folio = getParamConfig("dte." + i + ".folio");
			// ref is the index of another entry, not a folio: with dte.3.ref=1, folioRef becomes
			// the value of dte.1.folio.
			ref = getParamConfig("dte." + i + ".ref");

			folioRef = null;
			if (ref != null) {
				folioRef = getParamConfig("dte." + ref + ".folio");
			}

			System.out.println("------->folio=" + folio);
			System.out.println("------->ref=" + ref);
			System.out.println("------->folio_ref=" + folioRef);

			System.out.println("111" + archivo);

			xml = readFile("certifica/" + archivo);

			/* FOLIO */
			xml = Util.setXml(xml, "<Folio>", "</Folio>", "<Folio>" + folio + "</Folio>");
			xml = Util.setXml(xml, "<F>", "</F>", "<F>" + folio + "</F>");

			/* FECHAS EMISION */
			fechaEmis = new Now().getCurrentDate().substring(0, 10);
			xml = Util.setXml(xml, "<FchEmis>", "</FchEmis>", "<FchEmis>" + fechaEmis + "</FchEmis>");
			xml = Util.setXml(xml, "<FE>", "</FE>", "<FE>" + fechaEmis + "</FE>");
			if (xml.indexOf("<FchRef>") > 0) {
				xml = Util.setXml(xml, "<FchRef>", "</FchRef>", "<FchRef>" + fechaEmis + "</FchRef>");
			}

			// This tido is the XML TipoDTE, used only to pick the CAF; it is replaced further down
			// by the configured code.
			tido = Util.get(xml, "TipoDTE");

			emisor = Util.get(xml, "RUTEmisor");

			caf = Util.getXml(getCAF(emisor, tido, folio), "<CAF ", "</CAF>");
			// Null means no CAF block came back for this issuer, type and folio, and the whole run
			// stops here.
			if (caf == null) {
				throw new Exception("No hay CAF del tipo " + tido + " para el folio " + folio);
			}
			// From here on dte, not xml, carries the document with the stored CAF in place of the
			// template's.
			dte = Util.setXml(xml, "<CAF ", "</CAF>", caf);

			/* SI VIENE FOLIO_REF, INSERTA FOLIO */
			if (folioRef != null) {
				System.out.println("111");
				// Only for entries with a ref: FolioRef takes the referenced entry's folio and
				// FchRef today's date.
				dte = Util.setXml(dte, "<FolioRef>", "</FolioRef>", "<FolioRef>" + folioRef + "</FolioRef>", 1);
				System.out.println("222");
				dte = Util.setXml(dte, "<FchRef>", "</FchRef>", "<FchRef>" + fechaEmis + "</FchRef>", 1);
				System.out.println("333");
			}

			System.out.println("dte=" + dte);
			System.out.println("tipo=" + tido);
			System.out.println("emisor=" + emisor);
			System.out.println("caf=" + caf);

			System.out.println("------->dte=" + dte);

			pasodt = insertPASODT(dte);
			// A negative id stops the run; entries already processed stay in the database.
			if (pasodt < 0) {
				throw new Exception("No se pudo grabar el DTE folio " + folio + " en FPASODT");
			}
			System.out.println("pasodt=" + pasodt);

			test.main(new String[] { config, empresa, pasodt + "" });

			// Must follow test.main: it looks up the FMAEDTE row keyed by this pasodt id, and -1
			// is stored in iddtes when none is found.
			iddte = getIDDTE(pasodt);
			System.out.println("iddte=" + iddte);
			iddtes[i - 1] = iddte;

			// Switches tido to the configured code; tipo keeps a copy because the NCV branch
			// reassigns tido before the FDV check.
			tido = getParamConfig("dte." + i + ".tido");

			tipo = tido;

			// Left-pads to ten digits: "123" becomes "00000000000000123", and its last ten
			// characters give "0000000123"; longer folios keep only their last ten digits.
			folio = "00000000000000" + folio;
			folio = folio.substring(folio.length() - 10);
			nudo = folio;

			// Shared by all entries; each call rereads the properties file.
			endo = getParamConfig("dte." + "endo");
			suendo = getParamConfig("dte." + "suendo");
			sudo = getParamConfig("dte." + "sudo");

			// fechan is the first eight characters of Now.getNumber() and fecha the first six,
			// which insertMAEEDO pads with eight zeros.
			fechan = Now.getNumber().substring(0, 8);

			fecha = Now.getNumber().substring(0, 6);

			cantidad = 0;

			String xml_temp = dte;

			/* QtyItem */
			System.out.println("1111");
			System.out.println(Util.xml_getTotal(xml_temp, "Detalle"));

			// Pairs the j-th QtyItem with the j-th Detalle and sums them: quantities 2 and 3 give
			// cantidad 5.
			for (int j = 1; j <= Util.xml_getTotal(xml_temp, "Detalle"); j++) {
				System.out.println(j);
				if (Util.xml_getTotal(xml_temp, "QtyItem") > 0) {
					cantidad = cantidad + Integer.parseInt(Util.xml_get(xml_temp, "QtyItem", j - 1));
				}
			}
			System.out.println("2222");

			/* IVA */
			iva = 0;
			// IVA and MntNeto are optional and default to 0, but when present they must be whole
			// numbers, since parseInt throws on a decimal point.
			if (Util.xml_getTotal(xml_temp, "IVA") > 0) {
				iva = Integer.parseInt(Util.get(xml_temp, "IVA"));
			}
			
			System.out.println("3333");

			/* MNT_Neto */
			neto = 0;
			if (Util.xml_getTotal(xml_temp, "MntNeto") > 0) {
				neto = Integer.parseInt(Util.get(xml_temp, "MntNeto"));
			}
			
			System.out.println("4444");

			// MntTotal has no presence check, unlike the optional totals around it.
			mntTotal = Float.parseFloat(Util.get(xml_temp, "MntTotal"));
			
			System.out.println("55555");
			/* TasaImp */
			tasapar = 0;
			if (Util.xml_getTotal(xml_temp, "TasaImp") > 0) {
				tasapar = Integer.parseInt(Util.get(xml_temp, "TasaImp"));
			}
			
			System.out.println("66666");
			/* MontoImp */
			valorpar = 0;
			if (Util.xml_getTotal(xml_temp, "MontoImp") > 0) {
				valorpar = Integer.parseInt(Util.get(xml_temp, "MontoImp"));
			}

			// vacto is "100" only for FCT entries and empty for the rest.
			vacto = "";
			if (tido.equals("FCT")) {
				vacto = "100";
			}
			
			// The returned iddoc ties the MAEDDO lines and MEVENTO events below to this header.
			iddoc = insertMAEEDO(empresa, tipo, nudo, endo, suendo, sudo, fechan, cantidad, 0, iva, neto, mntTotal, fecha, tasapar, valorpar, vacto);

			kofu = getParamConfig("dte." + "kofu");

			// Zero-based here; linea turns j=0 into the five-digit line number "00001".
			for (int j = 0; j < Util.xml_getTotal(xml_temp, "Detalle"); j++) {

				linea = "0000" + (j + 1);
				linea = linea.substring(linea.length() - 5);

				bo = getParamConfig("dte." + "bo");

				// The j-th VlrCodigo is taken as the product code of line j.
				kopr = Util.xml_get(xml_temp, "VlrCodigo", j);
				cantidad = 0;
				/* QtyItem */
				if (Util.xml_getTotal(xml_temp, "QtyItem") > 0) {
					cantidad = Integer.parseInt(Util.xml_get(xml_temp, "QtyItem", j));
				}

				// Both units start from the same UnmdItem, or "-" when the document has none.
				udmv1 = "-";
				/* UnmdItem */
				if (Util.xml_getTotal(xml_temp, "UnmdItem") > 0) {
					udmv1 = Util.xml_get(xml_temp, "UnmdItem", j);
				}
				udmv2 = "-";
				/* UnmdItem */
				if (Util.xml_getTotal(xml_temp, "UnmdItem") > 0) {
					udmv2 = Util.xml_get(xml_temp, "UnmdItem", j);
				}

				// Units longer than two characters are split: "KGM" gives udmv1 "KG" and udmv2
				// "M".
				if (udmv1.length() > 2) {
					udmv2 = udmv1.substring(2);
					udmv1 = udmv1.substring(0, 2);
				}
				uliprec = 0;
				/* PrcItem */
				if (Util.xml_getTotal(xml_temp, "PrcItem") > 0) {
					uliprec = Float.parseFloat(Util.xml_get(xml_temp, "PrcItem", j));
				}
				preu1 = uliprec;
				// Adds 19 percent to the unit price: 1000 gives 1190, matching the "19" rate
				// insertMAEDDO writes.
				preu1iva = (float) (preu1 * 1.19);

				// For a price of 1000 this passes 1190 as gross, 190 as unit tax, 1000 again as
				// preu2 and 1190 as total; all are per-unit values, not multiplied by cantidad.
				insertMAEDDO(iddoc, empresa, tipo, nudo, endo, suendo, linea, sudo, bo, kofu, kopr, cantidad, udmv1, udmv2, uliprec, preu1iva, (float) (preu1 * 0.19), preu1, (float) (preu1 * 1.19), fechan, Util.xml_get(xml_temp, "NmbItem", j));

			}

			kocarac = "";
			value2 = "";
			// When RazonRef appears, its text from the sixth character on becomes the event value;
			// shorter text makes substring throw.
			if (xml_temp.indexOf("RazonRef") > 0) {
				kocarac = "DTE CASO";
				value2 = Util.xml_get(xml_temp, "RazonRef").substring(5);
			}

			// Every document gets this base event; rse 0 and an empty archirse mean it points to
			// no other document.
			insertMEVENTO(iddoc, kofu, fechan, kocarac, value2, "", 0);

			/* eventos que enlazan el documento con el documento referenciado */
			if (tido.equals("NCV")) {

				// The NCV branch expects dte.i.ref to be set, since folioRef and the referenced
				// tido both come from it; rnum is -1 when no matching MAEEDO header exists.
				kocarac = "DTEDEVMER";
				value2 = "Devolucion de Mercaderias";
				String archirse = "MAEEDO";

				tido = getParamConfig("dte." + ref + ".tido");

				// Padded the same way as nudo, so the lookup matches headers this program wrote
				// for earlier entries.
				folioRef = "00000000000000" + folioRef;
				folioRef = folioRef.substring(folioRef.length() - 10);
				rnum = buscaReferencia(tido, folioRef, endo);

				System.out.println("------------->" + folioRef);
				System.out.println("------------->" + rnum);

				insertMEVENTO(iddoc, kofu, fechan, kocarac, value2, archirse, rnum);
			}
			// Tested on tipo because tido may already hold the referenced entry's code.
			if (tipo.equals("FDV")) {

				kocarac = "DTEANUNCV";
				value2 = "Anular Nota de Credito";
				String archirse = "MAEEDO";

				tido = getParamConfig("dte." + ref + ".tido");

				folioRef = "00000000000000" + folioRef;
				folioRef = folioRef.substring(folioRef.length() - 10);

				rnum = buscaReferencia(tido, folioRef, endo);

				insertMEVENTO(iddoc, kofu, fechan, kocarac, value2, archirse, rnum);
			}

		}

		// One request covers all documents; emisor is the RUTEmisor of the last entry, and the
		// receptor is a fixed value.
		idpete = insertFMAEPETE(emisor, "60803000-K", iddtes, empresa);
		System.out.println("idpete=" + idpete);

		Monitor.main(new String[] { config, empresa, idpete + "", "10" });

	}

	/**
	 * Appends "\n" after every line, so line endings are normalized and non-empty output always
	 * ends with a newline; read errors are printed and rethrown, close errors only printed.
	 */
	public static String readFile(String fileString) throws IOException {

		BufferedReader br = null;
		String ret = "";
		String line = null;

		try {

			br = new BufferedReader(new FileReader(fileString));
			while ((line = br.readLine()) != null) {
				ret = ret + line + "\n";
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;

	}

	/**
	 * Finds a FFOLIOS row whose range RNG_D to RNG_H contains the folio for this issuer and type;
	 * a non-numeric folio throws inside the try, is logged, and yields null.
	 */
	public static String getCAF(String emisor, String tipo, String folio) {

		Connection conn = null;
		String xml = null;

		try {
			conn = Database.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?");
			ps.setString(1, emisor);
			ps.setString(2, tipo);
			ps.setInt(3, Integer.parseInt(folio));
			ps.setInt(4, Integer.parseInt(folio));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				xml = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return xml;
	}

	public static int insertPASODT(String xml) {

		Connection conn = null;

		int n = -1;

		try {
			conn = Database.getConnection();
			PreparedStatement ps = conn.prepareStatement("INSERT INTO FPASODT (XML) VALUES (?) SELECT @@IDENTITY");
			ps.setString(1, xml);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return n;
	}

	/**
	 * Returns the IDDTE of the FMAEDTE row whose IDDT equals the given FPASODT id, or -1.
	 */
	public static int getIDDTE(int pasodt) {

		Connection conn = null;

		int n = -1;

		try {
			conn = Database.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT top 1 IDDTE FROM FMAEDTE WHERE IDDT=?");
			ps.setInt(1, pasodt);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return n;
	}

	/**
	 * Autocommit is off, so the FMAEPETE header and all its FMAEPETD rows commit together or not
	 * at all.
	 */
	public static int insertFMAEPETE(String emisor, String receptor, int[] iddtes, String empresa) {

		Connection conn = null;

		int n = -1;

		try {
			conn = Database.getConnection();
			conn.setAutoCommit(false);

			String nroResol;
			String fresol;
			String firma;
			PreparedStatement ps1 = conn.prepareStatement("SELECT top 1 NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?");
			ps1.setString(1, empresa);
			ResultSet rs1 = ps1.executeQuery();
			nroResol = "";
			fresol = "";
			firma = "";
			// With no CONFIGP row for the company, all three values stay empty strings.
			while (rs1.next()) {
				nroResol = rs1.getString(1);
				// Keeps the first ten characters and drops hyphens, turning YYYY-MM-DD into
				// YYYYMMDD.
				fresol = rs1.getString(2).substring(0, 10).replaceAll("-", "");
				firma = rs1.getString(3);
			}

			System.out.println("fchResol=" + fresol);

			PreparedStatement ps = conn.prepareStatement("INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA) VALUES (?,?,?,?,?,?,?) SELECT @@IDENTITY");
			ps.setString(1, "10");
			ps.setString(2, emisor);
			// The FIRMAELEC value from CONFIGP is written to RUTENVI.
			ps.setString(3, firma);
			ps.setString(4, receptor);
			ps.setString(5, fresol);
			ps.setString(6, nroResol);
			ps.setString(7, empresa);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				n = rs.getInt(1);
			}

			// Adds one FMAEPETD row per collected IDDTE, all under the new request id, with
			// IDLIBRO set to 0.
			for (int i = 0; i < iddtes.length; i++) {
				int st = iddtes[i];

				PreparedStatement ps2 = conn.prepareStatement("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,?)");
				ps2.setInt(1, n);
				ps2.setInt(2, st);
				ps2.setInt(3, 0);
				ps2.executeUpdate();
			}
			conn.commit();

		} catch (Exception e) {
			logger.error("Exception", e);
			n = -1; // sin commit: al cerrar la conexion se deshace la peticion
		} finally {
			Database.closeConnection(conn);
		}

		return n;
	}

	/**
	 * Binds 24 placeholders; the rest of the values list is literal constants, so each setX index
	 * must match the position of its question mark in that list.
	 */
	public static int insertMAEEDO(String empresa, String tido, String nudo, String endo, String suendo, String sudo, String fecha, int cantidad, int unitario, int iva, int neto, float total, String periodo, int tasapar, int valorpar, String vacto) {

		Connection conn = null;

		int iddoc = -1;

		try {
			conn = Database.getConnection();

			/* inserta documento maeedo */
			String sql = "insert into MAEEDO ";
			sql = sql + "([EMPRESA],[TIDO],[NUDO]      ,[ENDO]    ,[SUENDO],[ENDOFI],[TIGEDO],[SUDO],[LUVTDO],[FEEMDO]    ,[KOFUDO],[ESDO],[ESPGDO],[CAPRCO],[CAPRAD],[CAPREX],[CAPRNC],[MEARDO],[MODO],[TIMODO],[TAMODO],[NUCTAP],[VACTDTNEDO],[VACTDTBRDO],[NUIVDO],[POIVDO],[VAIVDO],[NUIMDO],[VAIMDO],[VANEDO],[VABRDO],[POPIDO],[VAPIDO],[FE01VEDO]   ,[FEULVEDO]  ,[NUVEDO],[VAABDO],[MARCA],[FEER]      ,[NUTRANSMI],[NUCOCO],[KOTU],[LIBRO]         ,[LCLV],[ESFADO],[KOTRPCVH],[NULICO],[PERIODO],[NUDONODEFI],[TRANSMASI],[POIVARET],[VAIVARET],[RESUMEN],[LAHORA]     ,[KOFUAUDO],[KOOPDO],[ESPRODDO],[DESPACHO],[HORAGRAB],[RUTCONTACT],[SUBTIDO],[TIDOELEC],[ESDOIMP],[CUOGASDIF],[BODESTI],[PROYECTO],[FECHATRIB]  ,[NUMOPERVEN],[BLOQUEAPAG],[VALORRET],[FLIQUIFCV]  ,[VADEIVDO],[KOCANAL],[KOCRYPT],[LEYZONA],[KOSIFIC],[LISACTIVA],[KOFUAUTO],[SUENDOFI],[VAIVDOZF],[ENDOMANDA]) ";
			sql = sql + "values  ";
			sql = sql + "(?        ,?     ,?           ,?         ,?       ,'',      'I'     ,?     ,''      ,?           ,?       ,'C'    ,'P'    ,?       ,?       ,0       ,?       ,'N'     ,'$'   ,'N'     ,1       ,0       ,0           ,0           ,0       ,0       ,?       ,0       ,0       ,?       ,?       ,0       ,0       ,?            ,?           ,1       ,0       ,''     ,?           ,''         ,''      ,1     ,?               ,NULL  ,''      ,''        ,''      ,''       ,0           ,''         ,?         ,?         ,''       ,?            ,''        ,''      ,''        ,2         ,43568     ,''          ,?        ,1         ,''       ,0          ,''       ,''        ,?            ,0           ,''          ,0         ,?            ,0         ,''       ,''       ,''       ,''       ,'TABPP01C' ,''        ,''        ,0         ,'') ";

			PreparedStatement ps2 = conn.prepareStatement(sql + " SELECT @@IDENTITY");
			ps2.setString(1, empresa);
			ps2.setString(2, tido);
			ps2.setString(3, nudo);
			ps2.setString(4, endo);
			ps2.setString(5, suendo);
			ps2.setString(6, sudo);
			ps2.setString(7, fecha);
			// Position 8 is KOFUDO; positions 9 to 11 fill CAPRCO, CAPRAD and CAPRNC.
			ps2.setString(8, "CVR");
			ps2.setInt(9, cantidad);
			ps2.setInt(10, cantidad);
			ps2.setInt(11, unitario);
			ps2.setInt(12, iva);
			ps2.setInt(13, neto);
			ps2.setFloat(14, total);
			ps2.setString(15, fecha);
			ps2.setString(16, fecha);
			ps2.setString(17, fecha);
			// This value lands in LIBRO, not PERIODO, which stays empty.
			ps2.setString(18, periodo + "00000000");
			ps2.setInt(19, tasapar);
			ps2.setInt(20, valorpar);
			ps2.setString(21, fecha);
			// vacto lands in SUBTIDO.
			ps2.setString(22, vacto);
			ps2.setString(23, fecha);
			ps2.setString(24, fecha);

			ResultSet rs = ps2.executeQuery();
			if (rs.next()) {
				iddoc = rs.getInt(1);
			}

		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return iddoc;
	}

	/**
	 * Binds 31 placeholders against the values list; preu1 fills PPPRNELT and PPPRNE, preu1iva
	 * fills PPPRBRLT and PPPRBR, ivaunit VAIVLI, preu2 VANELI and total VABRLI.
	 */
	public static int insertMAEDDO(int iddoc, String empresa, String tido, String nudo, String endo, String suendo, String nulido, String sudo, String bo, String kofu, String kopr, int cantidad, String udmv1, String udmv2, float preu1, float preu1iva, float ivaunit, float preu2, float total, String fecha, String nokopr) {

		Connection conn = null;

		int iddod = -1;

		try {
			conn = Database.getConnection();

			/* inserta detalle maeddo */
			String sql = "insert into MAEDDO ";
			sql = sql + "( IDMAEEDO,ARCHIRST,IDRST,EMPRESA,TIDO,NUDO,ENDO,SUENDO,ENDOFI,LILG,NULIDO,SULIDO,LUVTLIDO,BOSULIDO,KOFULIDO,NULILG ,PRCT,TICT,TIPR ,NUSEPR,KOPRCT,UDTRPR ,RLUDPR ,CAPRCO1,CAPRAD1,CAPREX1 ,CAPRNC1 ,UD01PR,CAPRCO2,CAPRAD2,CAPREX2 ,CAPRNC2 ,UD02PR,KOLTPR    ,MOPPPR,TIMOPPPR,TAMOPPPR,PPPRNELT,PPPRNE,PPPRBRLT,PPPRBR,NUDTLI ,PODTGLLI,VADTNELI,VADTBRLI,POIVLI,VAIVLI    ,NUIMLI ,POIMGLLI,VAIMLI ,VANELI,VABRLI,TIGELI,EMPREPA,TIDOPA,NUDOPA      ,ENDOPA,NULIDOPA,LLEVADESP,FEEMLI,FEERLI,PPPRPM,OPERACION,CODMAQ,ESLIDO,PPPRNERE1,PPPRNERE2,ESFALI,CAFACO,CAFAAD,CAFAEX,CMLIDO,NULOTE,FVENLOTE,ARPROD,NULIPROD,NUCOCO,NULICO,PERIODO,FCRELOTE,SUBLOTE,NOKOPR,ALTERNAT,PRENDIDO,OBSERVA,KOFUAULIDO,KOOPLIDO,MGLTPR,PPOPPR,TIPOMG,ESPRODLI,CAPRODCO,CAPRODAD,CAPRODEX,CAPRODRE,TASADORIG,CUOGASDIF,PROYECTO,POTENCIA,HUMEDAD,IDTABITPRE,IDODDGDV,LINCONDESP,PODEIVLI,VADEIVLI,PRIIDETIQ,KOLORESCA,KOENVASE,PPPRPMSUC,PPPRPMIFRS,COSTOTRIB,COSTOIFRS,SUENDOFI,COMISION) ";
			sql = sql + "values  ";
			sql = sql + "( ?       ,?       ,?    ,?      ,?    ,?  ,?   ,?     ,''    ,'SI',?     ,?      ,?      ,?       ,?       ,'     ',0   ,' ' ,'FPN',''    ,?     ,1.00000,1.00000,?      ,?      ,0.00000 ,0.00000 ,?     ,?      ,?      ,0.00000 ,0.00000 ,?     ,'TABPP01P','$  ' ,'N'     ,1.00000 ,?       ,?     ,?       ,?     ,0.00000,0.00000 ,0.00000 ,0.00000 ,?     ,?         ,0.00000,0.00000 ,0.00000,?     ,?     ,'I'   ,'  '   ,'   ' ,'          ',''    ,''      ,0.00000  ,?     ,?     ,0     ,''       ,''    ,'C'   ,0        ,0        ,''    ,0     ,0     ,0     ,0     ,''     ,NULL   ,''    ,''      ,''    ,''    ,''     ,NULL    ,''     ,?     ,''      ,0       ,''      ,''       ,''      ,0     ,0     ,0     ,''      ,0       ,0       ,0       ,0       ,1        ,0        ,''      ,0       ,0      ,0         ,0       ,1         ,0       ,0       ,0        ,''       ,''      ,0        ,0         ,0        ,0        ,''      ,0) ";

			PreparedStatement ps2 = conn.prepareStatement(sql + " SELECT @@IDENTITY");
			ps2.setInt(1, iddoc);
			ps2.setString(2, "");
			ps2.setInt(3, 0);
			ps2.setString(4, empresa);
			ps2.setString(5, tido);
			ps2.setString(6, nudo);
			ps2.setString(7, endo);
			ps2.setString(8, suendo);
			ps2.setString(9, nulido);
			ps2.setString(10, sudo);
			ps2.setString(11, "");
			ps2.setString(12, bo);
			ps2.setString(13, kofu);
			ps2.setString(14, kopr);
			ps2.setInt(15, cantidad);
			ps2.setInt(16, cantidad);
			ps2.setString(17, udmv1);
			ps2.setInt(18, cantidad);
			ps2.setInt(19, cantidad);
			ps2.setString(20, udmv2);
			ps2.setFloat(21, preu1);
			ps2.setFloat(22, preu1);
			ps2.setFloat(23, preu1iva);
			ps2.setFloat(24, preu1iva);
			ps2.setString(25, "19");
			ps2.setFloat(26, ivaunit);
			ps2.setFloat(27, preu2);
			ps2.setFloat(28, total);
			ps2.setString(29, fecha);
			ps2.setString(30, fecha);
			ps2.setString(31, nokopr);

			ResultSet rs = ps2.executeQuery();
			if (rs.next()) {
				iddod = rs.getInt(1);
			}

		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return iddod;
	}

	/**
	 * Writes one event against a MAEEDO header; ARCHIRVE, KOTABLA and HORAGRAB are fixed, while
	 * archirse and rse name the linked document, if any.
	 */
	public static int insertMEVENTO(int iddoc, String kofu, String fecha, String kocarac, String value2, String archirse, int rse) {

		Connection conn = null;

		int iddod = -1;

		try {
			conn = Database.getConnection();

			/* inserta MEVENTO */
			String sql = "insert into MEVENTO ";
			sql = sql + "( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) ";
			sql = sql + "values  ";

			sql = sql + "( ?  ,?,?,?,?,?,?,?,?,?,?,?) ";

			PreparedStatement ps2 = conn.prepareStatement(sql + " SELECT @@IDENTITY");
			ps2.setString(1, "MAEEDO");
			ps2.setInt(2, iddoc);
			ps2.setString(3, kofu);
			ps2.setString(4, fecha);
			ps2.setString(5, "SET-FE");
			ps2.setString(6, kocarac);
			ps2.setString(7, value2);
			ps2.setInt(8, rse);
			ps2.setString(9, archirse);
			ps2.setInt(10, 23313);
			ps2.setString(11, null);
			ps2.setString(12, null);

			ResultSet rs = ps2.executeQuery();
			if (rs.next()) {
				iddod = rs.getInt(1);
			}

		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return iddod;
	}

	/**
	 * Returns the IDMAEEDO of a header with this type, padded folio and endo, or -1 when none
	 * matches or the query fails.
	 */
	public static int buscaReferencia(String tipo, String folio, String endo) {

		Connection conn = null;
		int n = -1;

		try {
			conn = Database.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT top 1 IDMAEEDO FROM MAEEDO WHERE TIDO=? AND NUDO=? AND ENDO=?");
			ps.setString(1, tipo);
			ps.setString(2, folio);
			ps.setString(3, endo);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				n = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(conn);
		}

		return n;
	}

	/**
	 * Reloads the file on every call, relative to the working directory; a missing key or a read
	 * failure gives null.
	 */
	public static String getParamConfig(String key) {

		Properties prop;

		try (FileInputStream in = new FileInputStream("certifica/certifica.properties")) {
			prop = new Properties();
			prop.load(in);

			return prop.getProperty(key);

		} catch (Exception e) {
			logger.error("Exception", e);
		}

		return null;
	}
}
