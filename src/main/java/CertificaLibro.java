/*
 * Builds a book XML from a file under certifica/, signs it, saves a copy and uploads it to the SII
 * service, printing the token, the response and its STATUS value. The other static methods are
 * separate helpers: most open their own connection from Database, run one query or insert and
 * close the connection in finally. Failures are logged, not thrown, and reported through a
 * sentinel: -1 for ids, null for strings. Inserts append SELECT @@IDENTITY so the same call
 * returns the new row's key.
 */
import cl.random.dte.Database;
import cl.random.dte.Libro;
import cl.random.dte.dispatch.SII;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

class CertificaLibro {
	static Logger logger = Logger.getLogger(Firma.class.getName());

	public static void main(String[] args) throws Exception {

		// Config is initialised from the first two arguments before the book is built or sent; the
		// third argument is a file name relative to certifica/ in the working directory.
		Config.init(args[0], args[1]);

		String libCompraventa = args[2];
		String contenido = readFile("certifica/" + libCompraventa);

		// Libro takes its contents as a Vector; here it holds exactly one element, the whole file
		// text.
		Vector contenidos = new Vector(1);
		contenidos.add(contenido);

		Libro libro = new Libro("", "", "", "", "", contenidos);
		// The book is signed before toString, and that one string is then printed, saved to
		// certifica/libro.xml (overwritten each run) and uploaded.
		libro.sign();

		String libro_xml = libro.toString();
		System.out.println(libro_xml);
		saveFile("certifica/libro.xml", libro_xml);
		
		SII sii = new SII();
		sii.init();
		// The token is requested with an empty argument and then passed to uploadFile together
		// with the fixed name envio.xml.
		String token = sii.getToken("");

		System.out.println("token=" + token);
		String resp = sii.uploadFile(token, libro_xml, "envio.xml");

		System.out.println("resp=" + resp);

		// STATUS is only extracted and printed; main does not branch on it, so a rejected upload
		// still ends normally.
		String estado = Util.get(resp, "STATUS");
		System.out.println("estado=" + estado);
	}

	/**
	 * Rebuilds the file line by line, ending every line with "\n": a file "a\r\nb" becomes
	 * "a\nb\n", so a trailing newline is always added, and an empty file gives "". A read failure
	 * is printed and rethrown; a failure while closing is only printed.
	 */
	public static String readFile(String path) throws IOException {
		BufferedReader reader = null;
		String linea = "";
		String archivo = "";

		try {
			reader = new BufferedReader(new FileReader(path));
			while ((linea = reader.readLine()) != null) {
				archivo += linea + "\n";
			}

		} catch (IOException e) {
			e.printStackTrace();
			// Rethrowing makes main stop before signing, instead of sending an empty book.
			throw e;
		} finally {

			try {
				if (reader != null) {
					reader.close();
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return archivo;
	}

	/**
	 * Returns the XML of the folio range row for the given company and document type whose bounds
	 * contain the folio: numFolio "150" matches a row with RNG_D 101 and RNG_H 200. Null comes
	 * back when no row matches, when numFolio is not an integer (the NumberFormatException is
	 * caught) or on any database error.
	 */
	public static String getCAF(String empresa, String tipoDocumento, String numFolio) {
		String caf = null;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?");
			ps.setString(1, empresa);
			ps.setString(2, tipoDocumento);
			ps.setInt(3, Integer.parseInt(numFolio));
			ps.setInt(4, Integer.parseInt(numFolio));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				caf = rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return caf;
	}

	public static int insertPASODT(String xml) {
		PreparedStatement pstmt = null;
		int ID_dt = -1;
		Connection connection = null;
		try {
			connection = Database.getConnection();
			StringBuffer sb = new StringBuffer();
			// The insert and SELECT @@IDENTITY run as one batch, so the result set read below
			// carries the key generated for this XML row.
			sb.append("INSERT INTO FPASODT ").append("(XML)").append(" VALUES ").append("(?) SELECT @@IDENTITY");
			String sql = sb.toString();
			pstmt = connection.prepareStatement(sql);

			pstmt.setString(1, xml);

			ResultSet rsKey = pstmt.executeQuery();

			if (rsKey.next()) {
				ID_dt = rsKey.getInt(1);
			}

		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(connection);
		}
		// -1 means either an error or that no key row came back.
		return ID_dt;
	}

	/**
	 * Looks up the IDDTE stored for a given IDDT; -1 when there is no such row or the query fails.
	 */
	public static int getIDDTE(int iddt) {
		int iddte = -1;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 IDDTE FROM FMAEDTE WHERE IDDT=?");
			ps.setInt(1, iddt);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				iddte = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return iddte;
	}

	/**
	 * Runs as one transaction: it reads the resolution data for the company, inserts one FMAEPETE
	 * header and then one FMAEPETD row per entry of idDtes, and commits only at the end. Any
	 * exception leaves the transaction uncommitted. An empty idDtes array commits a header with no
	 * detail rows.
	 */
	public static int insertFMAEPETE(String rutEmisor, String rutRecep, int[] idDtes, String empresa) {
		PreparedStatement pstmt = null;
		int ID_pet = -1;
		Connection connection = null;
		try {
			connection = Database.getConnection();
			connection.setAutoCommit(false);
			String NRORESOL = "";
			String FECHRESOL = "";
			String FIRMAELEC = "";

			pstmt = connection.prepareStatement("SELECT top 1 NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?");
			pstmt.setString(1, empresa);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				NRORESOL = rs.getString(1);
				// Keeps the first ten characters and drops hyphens, so a value starting
				// "YYYY-MM-DD" becomes "YYYYMMDD". A null or shorter value throws, which makes the
				// method return -1. With no CONFIGP row, all three values stay "".
				FECHRESOL = rs.getString(2).substring(0, 10).replaceAll("-", "");
				FIRMAELEC = rs.getString(3);
			}
			System.out.println("fchResol=" + FECHRESOL);
			pstmt = connection.prepareStatement("INSERT INTO FMAEPETE " + "(KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA)" + " VALUES "
					+ "(?,?,?,?,?,?,?) SELECT @@IDENTITY");
			pstmt.setString(1, "10");
			pstmt.setString(2, rutEmisor);
			// The FIRMAELEC value from CONFIGP is stored in the RUTENVI column.
			pstmt.setString(3, FIRMAELEC);
			pstmt.setString(4, rutRecep);
			pstmt.setString(5, FECHRESOL);
			pstmt.setString(6, NRORESOL);
			pstmt.setString(7, empresa);

			rs = pstmt.executeQuery();

			if (rs.next()) {
				ID_pet = rs.getInt(1);
			}

			// Every detail row points at ID_pet from the header insert and gets IDLIBRO 0.
			for (int i = 0; i < idDtes.length; i++) {
				int idDte = idDtes[i];
				pstmt = connection.prepareStatement("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,?)");
				pstmt.setInt(1, ID_pet);
				pstmt.setInt(2, idDte);
				pstmt.setInt(3, 0);
				pstmt.executeUpdate();
			}
			connection.commit();
		} catch (Exception e) {
			logger.error("Exception", e);
			ID_pet = -1; // sin commit: al cerrar la conexion se deshace la peticion
		} finally {
			Database.closeConnection(connection);
		}

		return ID_pet;
	}

	/**
	 * Inserts one MAEEDO header row and returns its identity, or -1. Only 24 columns come from
	 * parameters. The others are fixed literals in the values list, and fecha fills every date
	 * column set here.
	 */
	public static int insertMAEEDO(String empresa, String tido, String nudo, String endo, String suendo,
			String sudo, String fecha, int cantidad, int unitario, int iva, int neto, int total,
			String periodo, int tasapar, int valorpar, String vacto) {
		PreparedStatement pstmt = null;
		int ID_MAEEDO = -1;
		Connection connection = null;
		try {
			connection = Database.getConnection();
			String stmt = "insert into MAEEDO " + "([EMPRESA],[TIDO],[NUDO]"
					+ "      ,[ENDO]    ,[SUENDO],[ENDOFI],[TIGEDO],[SUDO],[LUVTDO],[FEEMDO]"
					+ "    ,[KOFUDO],[ESDO],[ESPGDO],[CAPRCO],[CAPRAD],[CAPREX],[CAPRNC],[MEARDO]"
					+ ",[MODO],[TIMODO],[TAMODO],[NUCTAP],[VACTDTNEDO],[VACTDTBRDO],[NUIVDO],[POIVDO]"
					+ ",[VAIVDO],[NUIMDO],[VAIMDO],[VANEDO],[VABRDO],[POPIDO],[VAPIDO],[FE01VEDO]"
					+ "   ,[FEULVEDO]  ,[NUVEDO],[VAABDO],[MARCA],[FEER]"
					+ "      ,[NUTRANSMI],[NUCOCO],[KOTU],[LIBRO]"
					+ "         ,[LCLV],[ESFADO],[KOTRPCVH],[NULICO],[PERIODO],[NUDONODEFI],[TRANSMASI],[POIVARET]"
					+ ",[VAIVARET],[RESUMEN],[LAHORA]     ,[KOFUAUDO],[KOOPDO],[ESPRODDO],[DESPACHO],[HORAGRAB]"
					+ ",[RUTCONTACT],[SUBTIDO],[TIDOELEC],[ESDOIMP],[CUOGASDIF],[BODESTI],[PROYECTO],[FECHATRIB]"
					+ "  ,[NUMOPERVEN],[BLOQUEAPAG],[VALORRET],[FLIQUIFCV]  ,[VADEIVDO],[KOCANAL],[KOCRYPT],[LEYZONA]"
					+ ",[KOSIFIC],[LISACTIVA],[KOFUAUTO],[SUENDOFI],[VAIVDOZF],[ENDOMANDA]) ";
			stmt += "values  ";
			// The ? markers in this list pair, in order, with setter indices 1 to 24 below.
			// Literal columns sit between them, so adding or moving a column means keeping both
			// lists aligned.
			stmt += "(?        ,?     ,?           ,?         ,?       ,'',      'I'     ,?     ,''      ,?           ,?       ,'C'    ,'P'"
					+ "    ,?       ,?       ,0       ,?       ,'N'     ,'$'   ,'N'     ,1       ,0       ,0           ,0           ,0       ,0"
					+ "       ,?       ,0       ,0       ,?       ,?       ,0       ,0       ,?            ,?           ,1       ,0       ,''     ,?"
					+ "           ,''         ,''      ,1 "
					+ "    ,?               ,NULL  ,''      ,''        ,''      ,''       ,0           ,''         ,?         ,?         ,''       ,?"
					+ "            ,''        ,''      ,''        ,2         ,43568     ,''          ,?        ,1         ,''       ,0          ,''"
					+ "       ,''        ,?            ,0           ,''          ,0         ,?            ,0         ,''       ,''       ,''       ,''"
					+ "       ,'TABPP01C' ,''        ,''        ,0         ,''"
					+ ") ";
			stmt += " SELECT @@IDENTITY";
			pstmt = connection.prepareStatement(stmt);
			pstmt.setString(1, empresa);
			pstmt.setString(2, tido); // TIDO
			pstmt.setString(3, nudo); // NUDO
			pstmt.setString(4, endo); // ENDO
			pstmt.setString(5, suendo); // SUENDO
			pstmt.setString(6, sudo); // SUDO
			pstmt.setString(7, fecha); // FEEMDO
			pstmt.setString(8, "CVR"); // KOFUDO
			pstmt.setInt(9, cantidad); // CAPRCO
			pstmt.setInt(10, cantidad); // CAPRAD
			pstmt.setInt(11, unitario); // CAPRNC
			pstmt.setInt(12, iva); // VAIVDO
			pstmt.setInt(13, neto); // VANEDO
			pstmt.setInt(14, total); // VABRDO
			pstmt.setString(15, fecha); // FE01VEDO
			pstmt.setString(16, fecha); // FEULVEDO
			pstmt.setString(17, fecha); // FEER
			// LIBRO is periodo followed by eight zeros: periodo "12" gives "1200000000".
			pstmt.setString(18, periodo + "00000000"); // LIBRO
			pstmt.setInt(19, tasapar); // POIVARET
			pstmt.setInt(20, valorpar); // VAIVARET
			pstmt.setString(21, fecha); // LAHORA
			pstmt.setString(22, vacto); // SUBTIDO
			pstmt.setString(23, fecha); // FECHATRIB
			pstmt.setString(24, fecha); // FLIQUIFCV

			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				ID_MAEEDO = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(connection);
		}
		return ID_MAEEDO;
	}

	/**
	 * Inserts one MAEDDO detail line under the header whose id is iddoc, and returns the new
	 * identity or -1. cantidad fills all four quantity columns. preu1 fills both net price columns
	 * and preu1iva both gross price columns, and the tax percentage column is always the string
	 * "19".
	 */
	public static int insertMAEDDO(int iddoc, String empresa, String tido, String nudo, String endo, String suendo,
			String nulido, String sudo, String bo, String kofu, String kopr, int cantidad, String udmv1,
			String udmv2, float preu1, float preu1iva, float ivaunit, float preu2, float total, String fecha,
			String nokopr) {
		PreparedStatement pstmt = null;
		int ID_MAEDDO = -1;
		Connection connection = null;
		try {
			connection = Database.getConnection();
			String stmt = "insert into MAEDDO "
					+ "( IDMAEEDO,ARCHIRST,IDRST,EMPRESA,TIDO,NUDO,ENDO,SUENDO,ENDOFI,LILG,NULIDO,SULIDO,LUVTLIDO,BOSULIDO,KOFULIDO,NULILG "
					+ ",PRCT,TICT,TIPR "
					+ ",NUSEPR,KOPRCT,UDTRPR ,RLUDPR ,CAPRCO1,CAPRAD1,CAPREX1 ,CAPRNC1 ,UD01PR,CAPRCO2,CAPRAD2,CAPREX2 ,CAPRNC2 ,UD02PR,KOLTPR    ,MOPPPR,TIMOPPPR,TAMOPPPR"
					+ ",PPPRNELT,PPPRNE,PPPRBRLT,PPPRBR,NUDTLI ,PODTGLLI,VADTNELI,VADTBRLI,POIVLI,VAIVLI    ,NUIMLI ,POIMGLLI,VAIMLI ,VANELI,VABRLI,TIGELI"
					+ ",EMPREPA,TIDOPA,NUDOPA      ,ENDOPA,NULIDOPA,LLEVADESP,FEEMLI,FEERLI,PPPRPM,OPERACION,CODMAQ,ESLIDO,PPPRNERE1,PPPRNERE2,ESFALI"
					+ ",CAFACO,CAFAAD,CAFAEX,CMLIDO,NULOTE,FVENLOTE,ARPROD,NULIPROD,NUCOCO,NULICO,PERIODO,FCRELOTE,SUBLOTE"
					+ ",NOKOPR,ALTERNAT,PRENDIDO,OBSERVA,KOFUAULIDO,KOOPLIDO,MGLTPR,PPOPPR,TIPOMG,ESPRODLI,CAPRODCO,CAPRODAD,CAPRODEX,CAPRODRE"
					+ ",TASADORIG,CUOGASDIF,PROYECTO,POTENCIA,HUMEDAD,IDTABITPRE,IDODDGDV,LINCONDESP,PODEIVLI,VADEIVLI,PRIIDETIQ"
					+ ",KOLORESCA,KOENVASE,PPPRPMSUC,PPPRPMIFRS,COSTOTRIB,COSTOIFRS,SUENDOFI,COMISION) ";
			stmt += "values  ";
			stmt += "( ?       ,?       ,?    ,?      ,?    ,?  ,?   ,?     ,''    ,'SI',?     ,?      ,?      ,?       ,?       ,'     ',0   ,' ' ,'FPN'"
					+ ",''    ,?     ,1.00000,1.00000,?      ,?      ,0.00000 ,0.00000 ,?     ,?      ,?      ,0.00000 ,0.00000 ,?     ,'TABPP01P','$  '"
					+ " ,'N'     ,1.00000 ,?       ,?     ,?       ,?     ,0.00000,0.00000 ,0.00000 ,0.00000 ,?     ,?         ,0.00000,0.00000 ,0.00000,?     ,?     ,'I'"
					+ "   ,'  '   ,'   ' ,'          ',''    ,''      ,0.00000  ,?     ,?     ,0     ,''       ,''    ,'C'   ,0        ,0        ,''"
					+ "    ,0     ,0     ,0     ,0     ,''     ,NULL   ,''    ,''      ,''    ,''    ,''     ,NULL    ,''     ,?     ,''      ,0       ,''"
					+ "      ,''       ,''      ,0     ,0     ,0     ,''      ,0       ,0       ,0       ,0       ,1        ,0        ,''      ,0       ,0"
					+ "      ,0         ,0       ,1         ,0       ,0       ,0        ,''       ,''      ,0        ,0         ,0        ,0        ,''      ,0)"
					+ " ";
			stmt += " SELECT @@IDENTITY";
			pstmt = connection.prepareStatement(stmt);
			pstmt.setInt(1, iddoc);
			pstmt.setString(2, ""); // ARCHIRST
			pstmt.setInt(3, 0); // IDRST
			pstmt.setString(4, empresa); // EMPRESA
			pstmt.setString(5, tido); // TIDO
			pstmt.setString(6, nudo); // NUDO
			pstmt.setString(7, endo); // ENDO
			pstmt.setString(8, suendo); // SUENDO
			pstmt.setString(9, nulido); // NULIDO
			pstmt.setString(10, sudo); // SULIDO
			pstmt.setString(11, ""); // LUVTLIDO
			pstmt.setString(12, bo); // BOSULIDO
			pstmt.setString(13, kofu); // KOFULIDO
			pstmt.setString(14, kopr); // KOPRCT
			pstmt.setInt(15, cantidad); // CAPRCO1
			pstmt.setInt(16, cantidad); // CAPRAD1
			pstmt.setString(17, udmv1); // UD01PR
			pstmt.setInt(18, cantidad); // CAPRCO2
			pstmt.setInt(19, cantidad); // CAPRAD2
			pstmt.setString(20, udmv2); // UD02PR
			pstmt.setFloat(21, preu1); // PPPRNELT
			pstmt.setFloat(22, preu1); // PPPRNE
			pstmt.setFloat(23, preu1iva); // PPPRBRLT
			pstmt.setFloat(24, preu1iva); // PPPRBR
			pstmt.setString(25, "19"); // POIVLI
			pstmt.setFloat(26, ivaunit); // VAIVLI
			pstmt.setFloat(27, preu2); // VANELI
			pstmt.setFloat(28, total); // VABRLI
			pstmt.setString(29, fecha); // FEEMLI
			pstmt.setString(30, fecha); // FEERLI
			pstmt.setString(31, nokopr); // NOKOPR

			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				ID_MAEDDO = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(connection);
		}
		return ID_MAEDDO;
	}

	/**
	 * Inserts one MEVENTO row against the MAEEDO record IDRVE. ARCHIRVE, KOTABLA and HORAGRAB are
	 * fixed, FECHAREF and LINK are null, and the new identity or -1 is returned.
	 */
	public static int insertMEVENTO(int IDRVE, String KOFU, String FEVENTO, String KOCARAC, String NOKOCARAC, String ARCHIRSE,
			int IDRSE) {
		PreparedStatement pstmt = null;
		int ID_MEVENTO = -1;
		Connection connection = null;
		try {
			connection = Database.getConnection();
			String stmt = "insert into MEVENTO "
					+ "( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) ";
			stmt += "values  ";
			stmt += "( ?  ,?,?,?,?,?,?,?,?,?,?,?) ";
			stmt += " SELECT @@IDENTITY";
			pstmt = connection.prepareStatement(stmt);
			pstmt.setString(1, "MAEEDO");
			pstmt.setInt(2, IDRVE);
			pstmt.setString(3, KOFU);
			pstmt.setString(4, FEVENTO);
			pstmt.setString(5, "SET-FE");
			pstmt.setString(6, KOCARAC);
			pstmt.setString(7, NOKOCARAC);
			pstmt.setInt(8, IDRSE);
			pstmt.setString(9, ARCHIRSE);
			pstmt.setInt(10, 23313);
			pstmt.setString(11, null);
			pstmt.setString(12, null);

			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				ID_MEVENTO = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(connection);
		}
		return ID_MEVENTO;
	}

	/**
	 * Finds the MAEEDO id for a document type, number and ENDO; -1 when none matches or the query
	 * fails.
	 */
	public static int buscaReferencia(String TIDO, String NUDO, String ENDO) {
		int IDMAEEDO = -1;
		Connection con = null;
		try {
			con = Database.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT top 1 IDMAEEDO FROM MAEEDO WHERE TIDO=? AND NUDO=? AND ENDO=?");
			ps.setString(1, TIDO);
			ps.setString(2, NUDO);
			ps.setString(3, ENDO);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				IDMAEEDO = rs.getInt(1);
			}
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			Database.closeConnection(con);
		}
		return IDMAEEDO;
	}

	/**
	 * Reloads certifica/certifica.properties on every call. It returns null both for a missing key
	 * and for a file that cannot be read.
	 */
	public static String getParamConfig(String key) {
		try (FileInputStream in = new FileInputStream("certifica/certifica.properties")) {
			Properties configurations = new Properties();
			configurations.load(in);
			return configurations.getProperty(key);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
		return null;
	}

	/**
	 * Creates the file if needed and replaces its whole content. Errors are printed, not thrown,
	 * so main carries on to the upload even if saving fails.
	 */
	public static void saveFile(String filename, String contenido) {
		try {
			File file = new File(filename);
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(contenido);
			bw.close();
		} catch (Exception e) {
			System.out.println("ERROR al grabar " + filename);
			e.printStackTrace();
		}
	}
}
