/*
 * Wraps JDBC access to the company's tables. Each helper opens a new connection from the db.*
 * config parameters, runs one parameterised statement and closes the connection, so no connection
 * or transaction spans two calls. Errors are logged and turned into sentinel results (an empty
 * Vector, null or -1) instead of exceptions. The request queue and mailbox rows are claimed with
 * conditional UPDATEs, so only the caller whose UPDATE changes a row gets the work. The SQL uses
 * T-SQL forms such as TOP and @@IDENTITY.
 */
package cl.random.dte;

import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Acceso a la base de la empresa (Config.empresa): emision, cola de peticiones,
 * respuestas, recepcion y casillas de correo.
 */
public class Database {
  static Logger logger = Logger.getLogger(Database.class);

  public static Connection getConnection() {
    try {
      // The driver class is loaded only when db.driver is set; otherwise DriverManager must
      // already have a driver registered for the URL.
      String driver = Util.getParamConfig("db.driver");
      if (driver != null && driver.length() > 0) {
        Class.forName(driver);
      }
      return DriverManager.getConnection(getODBC(), Util.getParamConfig("db.user"), Util.getParamConfig("db.pass"));
    } catch (Exception e) {
      logger.error("No se pudo conectar a la BD", e);
      return null;
    }
  }

  public static void closeConnection(Connection con) {
    try {
      if (con != null) {
        con.close();
      }
    } catch (Exception e) {
      logger.debug("Exception", e);
    }
  }

  public static String getODBC() {
    return Util.getParamConfig("db.url");
  }

  static PreparedStatement prepare(Connection con, String sql, Object[] params) throws Exception {
    PreparedStatement ps = con.prepareStatement(sql);
    // JDBC parameters are 1-based, so params[0] binds the first ?; params needs exactly one entry
    // per placeholder.
    for (int i = 0; i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
    return ps;
  }

  /** Filas del SELECT, cada una String[]; vacio si hay error. */
  static Vector query(String sql, Object... params) {
    Vector rows = new Vector();
    Connection con = getConnection();
    try {
      ResultSet rs = prepare(con, sql, params).executeQuery();
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        String[] row = new String[n];
        for (int i = 0; i < n; i++) {
          // Every column is read as text, so numbers come back as strings and SQL NULL as a null
          // entry; intValue turns these into ints.
          row[i] = rs.getString(i + 1);
        }
        rows.add(row);
      }
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      // Runs on success and on error; rows collected before an error are still returned.
      closeConnection(con);
    }
    return rows;
  }

  /** Primera columna de la primera fila, null si no hay. */
  static String value(String sql, Object... params) {
    Vector rows = query(sql, params);
    // A null here means either no row or a NULL first column; callers cannot tell the two apart.
    return rows.isEmpty() ? null : ((String[]) rows.get(0))[0];
  }

  static int intValue(String sql, Object... params) {
    String val = value(sql, params);
    // Parsing through Double lets both "12" and "12.0" give 12; no row or NULL gives -1, which
    // callers treat as not found, and non-numeric text throws NumberFormatException to the caller.
    return val == null ? -1 : (int) Double.parseDouble(val);
  }

  static int update(String sql, Object... params) {
    Connection con = getConnection();
    try {
      return prepare(con, sql, params).executeUpdate();
    } catch (Exception e) {
      logger.error("Exception", e);
      // -1 marks an error, while 0 means the statement ran but matched no row; the queue and
      // mailbox methods use 0 to detect a lost claim.
      return -1;
    } finally {
      closeConnection(con);
    }
  }

  /** INSERT que devuelve la llave generada (SELECT @@IDENTITY), -1 si hay error. */
  static int insert(String sql, Object... params) {
    Connection con = getConnection();
    try {
      // The INSERT and SELECT @@IDENTITY run as one batch through executeQuery, so the result set
      // holds the identity this connection just generated; no row gives -1.
      ResultSet rs = prepare(con, sql + " SELECT @@IDENTITY", params).executeQuery();
      return rs.next() ? rs.getInt(1) : -1;
    } catch (Exception e) {
      logger.error("Exception", e);
      return -1;
    } finally {
      closeConnection(con);
    }
  }

  // ---------------------------------------------------------------- emision

  public static String[] getDT(String id) {
    // The array follows the SELECT order {IDDT, XML, LEY20956, LEY19497, LADOC, INDSERV}; an
    // unknown id gives null.
    Vector rows = query("SELECT IDDT,XML,LEY20956,LEY19497,LADOC,INDSERV FROM FPASODT WHERE IDDT=?", id);
    return rows.isEmpty() ? null : (String[]) rows.get(0);
  }

  /** Llave privada (RSASK) del CAF cuyo rango contiene el folio. */
  public static String getCAFSK(String re, String td, String folio) {
    // The folio must be numeric or this throws; folio "150" matches a CAF row whose range
    // RNG_D..RNG_H is, for example, 101..200, and RSASK is read from that row's XML.
    int f = Integer.parseInt(folio);
    return Util.get(value("SELECT TOP 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?", re, td, f, f),
        "RSASK");
  }

  public static int saveDTE(String iddt, String xml, String barcode, String ley20956, String ley19497, String laDoc,
      String indServ) {
    // RE, TD and F come from the RUTEmisor, TipoDTE and Folio tags of the XML itself, so getXml
    // and getIdDTE later search on the values the document carries; the result is the new IDDTE or
    // -1.
    return insert("INSERT INTO FMAEDTE (IDDT,RE,TD,F,XML,TED,LEY20956,LEY19497,LADOC,INDSERV) VALUES (?,?,?,?,?,?,?,?,?,?)",
        iddt, Util.get(xml, "RUTEmisor"), Util.get(xml, "TipoDTE"), Util.get(xml, "Folio"), xml, barcode, ley20956,
        ley19497, laDoc, indServ);
  }

  public static int saveRespPe(String iddt, String resp) {
    // Stored with no state or glosa and typed PE_UPLOAD; since archivo is not FMAESOBE, no TRACKID
    // is copied.
    return saveResp("FPASODT", iddt, null, null, resp, "PE_UPLOAD");
  }

  public static String getXml(String rutEmisor, String folio, String tipo) {
    // The same folio can be saved more than once; ORDER BY IDDTE DESC returns the newest copy.
    return value("SELECT TOP 1 XML FROM FMAEDTE WHERE RE=? AND F=? AND TD=? ORDER BY IDDTE DESC", rutEmisor, folio, tipo);
  }

  public static byte[] getKeystore() {
    Connection con = getConnection();
    try {
      // One keystore per company (Config.empresa); no row or an error gives null.
      ResultSet rs = prepare(con, "SELECT KEYSTORE FROM CONFIGP WHERE EMPRESA=?", new Object[] {Config.empresa})
          .executeQuery();
      return rs.next() ? rs.getBytes(1) : null;
    } catch (Exception e) {
      logger.error("Exception", e);
      return null;
    } finally {
      closeConnection(con);
    }
  }

  public static Vector getEmpresas() {
    Vector empresas = new Vector();
    for (Object row : query("SELECT EMPRESA FROM CONFIGP ORDER BY EMPRESA")) {
      empresas.add(((String[]) row)[0]);
    }
    return empresas;
  }

  public static String[] getKoenEmpresa(String rut) {
    Vector rows = query("SELECT KOEN,SUEN FROM MAEEN WHERE RTEN=?", rut);
    // A missing entity gives {"", ""}, so callers can index both slots without a null check; a
    // found row can still hold null columns.
    return rows.isEmpty() ? new String[] {"", ""} : (String[]) rows.get(0);
  }

  public static String getEmailEmpresa(String rut) {
    return value("SELECT EMAIL FROM MAEEN WHERE RTEN=?", rut);
  }

  public static String getNombreEmpresa(String rut) {
    return value("SELECT NOKOEN FROM MAEEN WHERE RTEN=?", rut);
  }

  // ---------------------------------------------------------------- cola

  static int getIntentos() {
    String val = Util.getParamConfig("retry.intentos");
    // Defaults to 3 attempts when retry.intentos is unset or empty; non-numeric text throws.
    return val == null || val.length() == 0 ? 3 : Integer.parseInt(val.trim());
  }

  /** {IDPET, KOPET, IDREIN}: la peticion pendiente mas antigua, si no un reintento. */
  public static String[] getNextPeticion() {
    // First pass looks at the oldest request with no ESTADO. If another instance claims it between
    // this SELECT and tomaPeticion, the claim fails and control moves on to retries rather than to
    // the next pending request.
    for (Object o : query("SELECT TOP 1 IDPET,KOPET FROM FMAEPETE WHERE EMPRESA=? AND ESTADO IS NULL ORDER BY IDPET",
        Config.empresa)) {
      String[] row = (String[]) o;
      if (tomaPeticion(row[0])) {
        return new String[] {row[0], row[1], null};
      }
    }
    // Second pass takes retries in state '-1' with fewer attempts than the limit. With a limit of
    // 3, a row at INTENTOS=2 is offered, the claim raises it to 3, and 3<3 then keeps it out of
    // every later poll.
    for (Object o : query("SELECT TOP 1 R.IDREIN,R.IDPET,P.KOPET,R.INTENTOS FROM FMAEREIN R JOIN FMAEPETE P ON P.IDPET=R.IDPET"
        + " WHERE P.EMPRESA=? AND R.ESTADO='-1' AND R.INTENTOS<? ORDER BY R.IDREIN", Config.empresa, getIntentos())) {
      String[] row = (String[]) o;
      // solo quien sube INTENTOS desde el valor leido toma el reintento
      if (update("UPDATE FMAEREIN SET INTENTOS=INTENTOS+1 WHERE IDREIN=? AND INTENTOS=?", row[0], row[3]) == 1) {
        // Reorders the row {IDREIN, IDPET, KOPET, INTENTOS} into the {IDPET, KOPET, IDREIN} shape
        // of the pending case.
        return new String[] {row[1], row[2], row[0]};
      }
    }
    // No work is signalled by three nulls, never by a null array.
    return new String[] {null, null, null};
  }

  /** Marca la peticion como tomada ('0'); true si estaba pendiente. */
  public static boolean tomaPeticion(String id) {
    // The IS NULL condition makes the claim one-shot: a second caller updates zero rows and gets
    // false.
    return update("UPDATE FMAEPETE SET ESTADO='0' WHERE IDPET=? AND ESTADO IS NULL", id) == 1;
  }

  /** Sin idRein crea el reintento (true solo si lo crea); con idRein le pone el estado. */
  public static boolean saveReintento(String idRein, String idPet, String estado) {
    if (idRein == null) {
      // Allows at most one retry row per request; any existing row, in any state, makes this
      // return false.
      if (value("SELECT IDREIN FROM FMAEREIN WHERE IDPET=?", idPet) != null) {
        return false;
      }
      return insert("INSERT INTO FMAEREIN (IDPET,ESTADO,INTENTOS) VALUES (?,?,0)", idPet, estado) > 0;
    }
    // The update count is ignored and this branch returns false, so true only ever means that a
    // new retry row was created.
    update("UPDATE FMAEREIN SET ESTADO=? WHERE IDREIN=?", estado, idRein);
    return false;
  }

  // ---------------------------------------------------------------- peticiones

  static Hashtable getPeticion(String id, String items) {
    Hashtable hash = new Hashtable();
    // An unknown id still gives a Hashtable, with every header key mapped to "" because a row of
    // nulls is used.
    Vector rows = query("SELECT IDPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,IDENVIO FROM FMAEPETE WHERE IDPET=?", id);
    String[] names = {"IDPET", "RUTEMI", "RUTENVI", "RUTRECEP", "FRESOL", "NRESOL", "IDENVIO"};
    String[] row = rows.isEmpty() ? new String[names.length] : (String[]) rows.get(0);
    for (int i = 0; i < names.length; i++) {
      hash.put(names[i], row[i] == null ? "" : row[i]);
    }
    Vector xmls = new Vector();
    if (items != null) {
      // items supplies the joined table under alias X plus its ON clause, so each variant reads
      // X.XML for the request's detail rows; with null items the XML entry is an empty Vector.
      for (Object o : query("SELECT X.XML FROM FMAEPETD D JOIN " + items + " WHERE D.IDPET=?", id)) {
        xmls.add(((String[]) o)[0]);
      }
    }
    hash.put("XML", xmls);
    return hash;
  }

  public static Hashtable getPeticion(String id) {
    // The default variant joins the emitted documents through IDDTE.
    return getPeticion(id, "FMAEDTE X ON X.IDDTE=D.IDDTE");
  }

  public static Hashtable getPeticionSobre(String id) {
    return getPeticion(id, "FMAELIBRO X ON X.IDLIBRO=D.IDLIBRO");
  }

  public static Hashtable getPeticionReceptor(String id) {
    return getPeticion(id, "FMAESRD X ON X.IDSRD=D.IDSRD");
  }

  public static Hashtable getPeticionCorreo(String id) {
    return getPeticion(id, "FMAECORREO X ON X.IDCORREO=D.IDCORREO");
  }

  public static Hashtable getPeticionReenvio(String id) {
    // Only the header fields are loaded; XML stays empty.
    return getPeticion(id, null);
  }

  public static Hashtable getPeticionEmisor(String id) {
    return getPeticion(id);
  }

  // ---------------------------------------------------------------- respuestas

  public static int saveSetDTE(String idPet, String xml) {
    // The returned IDSOBE is the id that later responses and TRACKID updates use for this sobre.
    return insert("INSERT INTO FMAESOBE (IDPET,XML,FECHA) VALUES (?,?,CURRENT_TIMESTAMP)", idPet, xml);
  }

  /** Registra una respuesta; si trae TRACKID y es de un sobre, lo guarda en FMAESOBE. */
  public static int saveResp(String archivo, String id, String estado, String glosa, String resp, String tipo) {
    int idResp = insert("INSERT INTO FMAERESP (ARCHIVO,IDARCHIVO,TIPO,ESTADO,GLOSA,XML,FECHA)"
        + " VALUES (?,?,?,?,?,?,CURRENT_TIMESTAMP)", archivo, id, tipo, estado, glosa, resp);
    // The TRACKID is copied only for sobre responses, where id is an IDSOBE; getIdSobeTrackId can
    // then find the sobre from the SII's track id.
    String trackId = Util.get(resp, "TRACKID");
    if (trackId != null && "FMAESOBE".equals(archivo)) {
      update("UPDATE FMAESOBE SET TRACKID=? WHERE IDSOBE=?", trackId.trim(), id);
    }
    return idResp;
  }

  public static int saveRespReintento(String archivo, String id, String estado, String glosa, String resp,
      String tipo) {
    return saveResp(archivo, id, estado, glosa, resp, tipo);
  }

  /** Cada fila {folio, tipoDoc, estado, glosa} queda contra el FMAEDTE de ese tipo y folio. */
  public static void saveRespSii(String estado, String glosa, Vector rows, String archivo, String xml, String tipo) {
    for (Object o : rows) {
      String[] row = (String[]) o;
      // Matches on type and folio only and takes the newest IDDTE; rows without an emitted
      // document are skipped, and each match is saved with the same full xml.
      String idDte = value("SELECT TOP 1 IDDTE FROM FMAEDTE WHERE TD=? AND F=? ORDER BY IDDTE DESC", row[1], row[0]);
      if (idDte != null) {
        saveResp("FMAEDTE", idDte, row[2], row[3], xml, tipo);
      }
    }
  }

  public static int saveRespReenvioCorreo(int idPet, int estado, String glosa) {
    // The numeric ids are stored as text, with no response XML.
    return saveResp("FMAEPETE", "" + idPet, "" + estado, glosa, null, "SII_CORREO");
  }

  /** El ultimo sobre que envio el DTE de la peticion. */
  public static int getIdSobeFromPet(String idPet) {
    // Finds sobres saved for any request that contained one of idPet's documents and takes the
    // newest; a document never sent in a sobre gives -1.
    return intValue("SELECT TOP 1 S.IDSOBE FROM FMAESOBE S JOIN FMAEPETD D ON D.IDPET=S.IDPET"
        + " WHERE D.IDDTE IN (SELECT IDDTE FROM FMAEPETD WHERE IDPET=?) ORDER BY S.IDSOBE DESC", idPet);
  }

  // ---------------------------------------------------------------- recepcion

  public static int saveSobreRec(String archivo, String xml) {
    // The returned IDSOBREREC is the key that saveDTERec, getDTERec and allDTERec use to group the
    // received documents.
    return insert("INSERT INTO FMAESOBREREC (ARCHIVO,XML,FECHA) VALUES (?,?,CURRENT_TIMESTAMP)", archivo, xml);
  }

  public static int saveDTERec(int idSobreRec, String re, String td, String f, String fe, String rr, String mnt,
      String xml, String estado, String glosa) {
    return insert("INSERT INTO FMAESRD (IDSOBREREC,RE,TD,F,FE,RR,MNT,XML,ESTADO,GLOSA) VALUES (?,?,?,?,?,?,?,?,?,?)",
        idSobreRec, re, td, f, fe, rr, mnt, xml, estado, glosa);
  }

  /** {ARCHIVO, XML} del sobre recibido. */
  public static String[] getSobreRec(int idSobreRec) {
    Vector rows = query("SELECT ARCHIVO,XML FROM FMAESOBREREC WHERE IDSOBREREC=?", idSobreRec);
    return rows.isEmpty() ? null : (String[]) rows.get(0);
  }

  /** DTE del sobre recibido: {TD, F, FE, RE, RR, MNT, ESTADO, GLOSA}. */
  public static Vector getDTERec(int idSobreRec) {
    // ORDER BY IDSRD returns the documents in the order they were saved.
    return query("SELECT TD,F,FE,RE,RR,MNT,ESTADO,GLOSA FROM FMAESRD WHERE IDSOBREREC=? ORDER BY IDSRD", idSobreRec);
  }

  public static int getIdSobeTrackId(String trackId) {
    return intValue("SELECT TOP 1 IDSOBE FROM FMAESOBE WHERE TRACKID=? ORDER BY IDSOBE DESC", trackId);
  }

  public static int getIdDTE(String re, String td, String f) {
    return intValue("SELECT TOP 1 IDDTE FROM FMAEDTE WHERE RE=? AND TD=? AND F=? ORDER BY IDDTE DESC", re, td, f);
  }

  public static String getSobreReceptorXML(int idsrd) {
    return value("SELECT XML FROM FMAESRD WHERE IDSRD=?", idsrd);
  }

  public static int getIdSobreRec(String idPet) {
    // There is no ORDER BY, so when the request links several rows, value takes whichever row
    // comes first.
    return intValue("SELECT S.IDSOBREREC FROM FMAESRD S JOIN FMAEPETD D ON D.IDSRD=S.IDSRD WHERE D.IDPET=?", idPet);
  }

  public static int updateDTERec(String idPet, String code, String glosa) {
    // Every received document linked through the request's detail rows gets the same code and
    // glosa.
    return update("UPDATE FMAESRD SET ESTADO=?,GLOSA=? WHERE IDSRD IN (SELECT IDSRD FROM FMAEPETD WHERE IDPET=?)",
        code, glosa, idPet);
  }

  /** true cuando todos los DTE del sobre tienen estado. */
  public static boolean allDTERec(int idSobreRec) {
    // COUNT always returns one row, so -1 comes only from an error and yields false; a sobre with
    // no document rows counts 0 and yields true.
    return intValue("SELECT COUNT(*) FROM FMAESRD WHERE IDSOBREREC=? AND ESTADO IS NULL", idSobreRec) == 0;
  }

  public static int saveRespFull(int idSobreRec, String glosa, String xml) {
    return insert("INSERT INTO FMAECORREO (IDSOBREREC,GLOSA,XML) VALUES (?,?,?)", idSobreRec, glosa, xml);
  }

  public static int savePeticion(int kopet, int iddte, String empresa, int idlibro, int idsrd, int idcorreo,
      String rutRecep) {
    // The header key has to exist before the detail row can reference it; the detail goes through
    // update because no generated key is needed from it.
    int idPet = insert("INSERT INTO FMAEPETE (KOPET,EMPRESA,RUTRECEP) VALUES (?,?,?)", "" + kopet, empresa, rutRecep);
    update("INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO,IDSRD,IDCORREO) VALUES (?,?,?,?,?)", idPet, iddte, idlibro, idsrd,
        idcorreo);
    return idPet;
  }

  public static int getIdCorreo(String idPet) {
    return intValue("SELECT IDCORREO FROM FMAEPETD WHERE IDPET=?", idPet);
  }

  public static String getResp(String idCorreo) {
    return value("SELECT XML FROM FMAECORREO WHERE IDCORREO=?", idCorreo);
  }

  public static int saveResp(String idCorreo, String xml) {
    // This overload, keyed by idCorreo, only replaces the XML and returns a row count, not a key.
    return update("UPDATE FMAECORREO SET XML=? WHERE IDCORREO=?", xml, idCorreo);
  }

  public static int saveRespCorreo(String idCorreo, String xml, String estado, String glosa) {
    return update("UPDATE FMAECORREO SET XML=?,ESTADO=?,GLOSA=? WHERE IDCORREO=?", xml, estado, glosa, idCorreo);
  }

  // ---------------------------------------------------------------- casillas

  public static void checkTableMail(String empresa, String tipo) {
    // Only the first caller for an empresa/tipo pair writes its own instance, so the mailbox stays
    // bound to that instance while the row exists.
    if (value("SELECT INSTANCIA FROM FMAILCONF WHERE EMPRESA=? AND TIPO=?", empresa, tipo) == null) {
      update("INSERT INTO FMAILCONF (EMPRESA,TIPO,INSTANCIA) VALUES (?,?,?)", empresa, tipo, Config.getInstanciaConf());
    }
  }

  /** true si esta instancia lee la casilla; la marca como leyendo. */
  public static boolean readMail(String empresa, String instancia, String tipo) {
    // Only the row holding this instance's INSTANCIA is updated, so any other instance gets 0 and
    // false; ESTADO is set to '1' whatever its current value.
    return update("UPDATE FMAILCONF SET ESTADO='1' WHERE EMPRESA=? AND TIPO=? AND INSTANCIA=?", empresa, tipo,
        instancia) > 0;
  }

  public static void freeMail(String empresa, String instancia, String tipo) {
    // Needs the same empresa, instancia and tipo that were given to readMail, or no row is
    // cleared.
    update("UPDATE FMAILCONF SET ESTADO=NULL WHERE EMPRESA=? AND TIPO=? AND INSTANCIA=?", empresa, tipo, instancia);
  }
}
