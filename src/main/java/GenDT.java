/*
 * Loads a stored tax-document XML by its numeric id and copies it into a KASIEDO header row plus
 * one KASIDDO line row per Detalle element. main pulls header fields and item fields out of the
 * XML text with the Util helpers, writes the header first and then passes the new header id to
 * every line insert. The remaining static methods are database helpers for folio XML, staging XML,
 * id lookups, send requests and event rows, plus a properties reader. Each helper opens its own
 * connection, closes it in finally, logs any exception and reports failure by returning -1 or null
 * instead of throwing.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;

class GenDT { 

  /**
   * Shared by every database helper and by getParamConfig; exceptions caught there are logged
   * through it rather than propagated.
   */
  static Logger logger = Logger.getLogger(Firma.class.getName());

  /**
   * Expects four arguments in order: config path, company, document id and a value that ends up
   * bound as codpostal; fewer than four throws ArrayIndexOutOfBoundsException before any work.
   */
  public static void main(String args[]) throws Exception {

    String path_config   = args[0];
    String empresa       = args[1];
    String iddt = args[2];
    String codpostal = args[3];
    // Done before the first Database call so that all later reads and writes happen after this
    // initialisation.
    cl.random.dte.util.Config.init(path_config, empresa);
    String documento = cl.random.dte.Database.getSobreReceptorXML(Integer.parseInt(iddt));
    
    System.out.println(documento);
    
    //Datos del documento
    String tipodte = cl.random.dte.util.Util.get(documento,"TipoDTE");
    String tido = "";
    // Only type code 33 yields a TIDO value; any other type leaves tido empty and the rows are
    // still written with an empty TIDO.
    if (tipodte.equals("33")) {
      tido = "FCC"; 
    }
    String folio = cl.random.dte.util.Util.get(documento,"Folio");
    // Left-pads the folio to ten digits by prefixing zeros and keeping the last ten characters,
    // e.g. "123" becomes "0000000123"; a folio longer than ten digits keeps only its last ten.
    folio = "00000000000000"+folio;
    folio = folio.substring(folio.length()-10);
    String idmaeedo = "";
    String vactdt = "";
    String rut_emisor = cl.random.dte.util.Util.get(documento,"RUTEmisor");
    // The issuer RUT is mapped to a two-element array whose first entry becomes ENDO and second
    // SUENDO for both header and lines.
    String[] ko_suendo = cl.random.dte.Database.getKoenEmpresa(rut_emisor);
    String endo = ko_suendo[0];
    String suendo = ko_suendo[1];
    // fecha and periodo come from two separate calls, taking the first eight and first six
    // characters of the returned string respectively.
    String fecha = cl.random.dte.util.Now.getNumber().substring(0,8); 
    String periodo = cl.random.dte.util.Now.getNumber().substring(0,6); 
    int caprco = 0; 
    System.out.println(cl.random.dte.util.Util.xml_getTotal(documento,"Detalle") );
    // Sums QtyItem across all Detalle entries to get the header quantity; the loop is 1-based but
    // reads index i-1, so it visits items 0 through total-1, and a non-integer quantity makes
    // parseInt throw and stops the run.
    for (int i = 1; i <= cl.random.dte.util.Util.xml_getTotal(documento,"Detalle"); i++) {
      System.out.println(i);
      caprco += Integer.parseInt(cl.random.dte.util.Util.xml_get(documento,"QtyItem",i-1)); 
    } 
    int caprnc = 0;
    // IVA, MntNeto and MntTotal must be whole-number text, otherwise parseInt throws before
    // anything is written.
    int vaivdo = Integer.parseInt(cl.random.dte.util.Util.get(documento,"IVA"));
    int vanedo = Integer.parseInt(cl.random.dte.util.Util.get(documento,"MntNeto"));
    int vabrdo = Integer.parseInt(cl.random.dte.util.Util.get(documento,"MntTotal"));
    float tasa_iva = Float.parseFloat(cl.random.dte.util.Util.get(documento,"TasaIVA"));

    // idmaeedo is still empty here and travels into the endofi parameter; iddt travels as idsrd,
    // which links the header to its FMAESRD source row.
    int idmaeedo_nuevo = insertKASIEDO(empresa, tido,folio, endo, suendo, idmaeedo,
                                               fecha, caprco, caprnc, vaivdo, vanedo,
                                               vabrdo, periodo, 0, 0,
                                               vactdt, codpostal, iddt);
    // insertKASIEDO returns -1 on any failure, and the lines need a valid header id, so the run
    // aborts here instead of writing orphan lines.
    if (idmaeedo_nuevo < 0) {
      throw new Exception("No se pudo grabar KASIEDO del documento " + iddt);
    }

    //Datos Item
    String kofulido = "";

    for (int i = 0; i < cl.random.dte.util.Util.xml_getTotal(documento,"Detalle"); i++) {
      // The item's own Detalle fragment is kept so that discount and exemption checks below look
      // only inside this item, not the whole document.
      String detalle = cl.random.dte.util.Util.xml_get(documento,"Detalle",i);
      // Line numbers are zero-padded to five characters, e.g. i=0 gives "00001" and i=11 gives
      // "000012" trimmed to "00012".
      String nulido = "0000"+(i+1);
      nulido = nulido.substring(nulido.length()-5);
      String bosulido = "";
      String nuestra_marca = cl.random.dte.util.Util.xml_get(documento,"VlrCodigo",i);
      int caprco_item = Integer.parseInt(cl.random.dte.util.Util.xml_get(documento,"QtyItem",i));
      String udtrpr = cl.random.dte.util.Util.xml_get(documento,"UnmdItem",i);
      String nusepr = cl.random.dte.util.Util.xml_get(documento,"UnmdItem",i);
      // A unit longer than two characters is split: the first two characters go to udtrpr and the
      // rest to nusepr, so "KGUN" gives "KG" and "UN"; with two or fewer characters both hold the
      // full unit.
      if (udtrpr.length() > 2) {
        nusepr = udtrpr.substring(2);
        udtrpr = udtrpr.substring(0,2);
      }
      float prbrli = Float.parseFloat(cl.random.dte.util.Util.xml_get(documento,"PrcItem",i));
      float pordlt = 0;
      float vabrli = Float.parseFloat(cl.random.dte.util.Util.xml_get(documento,"MontoItem",i));
      float vadtli = 0;
      float prneli = 0;

    System.out.println( cl.random.dte.util.Util.xml_getTotal(documento,"DescuentoMonto") );
      int vadt = 0;
      // A line discount is taken only when this item's fragment contains DescuentoMonto; otherwise
      // vadt stays 0.
      if (cl.random.dte.util.Util.xml_getTotal(detalle,"DescuentoMonto") > 0) {
      	vadt = Integer.parseInt(cl.random.dte.util.Util.xml_get(detalle,"DescuentoMonto"));
      }
      float tasa = tasa_iva;
      // An item carrying IndExento is written with a zero tax rate instead of the document's
      // TasaIVA.
      if (cl.random.dte.util.Util.xml_getTotal(detalle,"IndExento") > 0) {
      	tasa= 0;
      }
      // Arguments are positional: prneli fills the vadtli parameter and vadtli fills vadtbrli,
      // both 0 here; the returned id is not checked, so a failed line does not stop the remaining
      // lines.
      insertKASIDDO(idmaeedo_nuevo, empresa, tido,folio, endo, suendo, nulido,
             idmaeedo, bosulido, kofulido, nuestra_marca, caprco_item, udtrpr, 
             nusepr, prbrli, pordlt, prneli, vabrli,
             vadtli, fecha, cl.random.dte.util.Util.xml_get(documento,"NmbItem",i),      vadt, tasa);
    } 
  }

  /**
   * Builds the text line by line, appending "\n" after every line including the last; an empty
   * file yields "".
   */
  public static String readFile(String pathname ) throws IOException {
    BufferedReader br = null;
    String salida = "";
    try {
      String sCurrentLine;
      br = new BufferedReader(new FileReader(pathname));
      while ((sCurrentLine = br.readLine()) != null) {
        salida += sCurrentLine + "\n";
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (br != null)br.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return salida;
  }


  /**
   * Returns the XML of a folio range for the issuer and type that contains the given folio, or
   * null when no range matches or any error occurs.
   */
  public static String getCAF(String rut, String tipo, String folio ) {
    String xml  = null;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      String query = "SELECT top 1 XML FROM FFOLIOS WHERE RE=? AND TD=? AND RNG_D<=? AND RNG_H>=?";
    
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1,rut);
      stmt.setString(2,tipo);
      // The folio is bound twice as an integer, once against each bound of the range; non-numeric
      // folio text fails here and ends in a null result.
      stmt.setInt(3,Integer.parseInt(folio));
      stmt.setInt(4,Integer.parseInt(folio));

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) 
        xml = rs.getString(1);
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return xml;
  }

  /**
   * Stores raw XML and returns the identity generated for the new row, or -1 on failure.
   */
  public static int insertPASODT(String XMLDATA) {
    int id = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      // The INSERT and SELECT @@IDENTITY run as one batch on the same connection so executeQuery
      // can read back the new row's identity.
      String query = "INSERT INTO FPASODT (XML) VALUES (?) SELECT @@IDENTITY";
    
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1,XMLDATA);

      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        id = rs.getInt(1);
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return id;
  }

  /**
   * Returns the IDDTE for the given IDDT, or -1 when there is no match or the query fails.
   */
  public static int getIDDTE(int iddt) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      String query = "SELECT top 1 IDDTE FROM FMAEDTE WHERE IDDT=?";
    
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setInt(1,iddt);

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) 
        ack = rs.getInt(1);
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }

  /**
   * Creates one FMAEPETE request row and one FMAEPETD row per entry in iddte inside a single
   * transaction, returning the request id or -1.
   */
  public static int insertFMAEPETE(String rut_emisor, String rut_receptor, int[] iddte, String empresa) {
    int id = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();
      // Autocommit is switched off so the request and all of its detail rows are committed
      // together or not at all.
      con.setAutoCommit(false);
      String nroResol = "";
      String fchResol = "";
      String firmaElec  = "";
      String query = "SELECT top 1 NRORESOL,FECHRESOL,FIRMAELEC FROM CONFIGP WHERE EMPRESA=?";
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1,empresa);
      ResultSet rs = stmt.executeQuery();
      // With no CONFIGP row for the company the three values stay empty strings and the request is
      // still inserted with them.
      while (rs.next()) { 
        nroResol = rs.getString(1);
        fchResol = rs.getString(2);
        // Keeps the first ten characters and strips dashes, so a value shaped "YYYY-MM-DD..."
        // becomes "YYYYMMDD"; a NULL column makes substring throw and the whole request is rolled
        // back to -1.
        fchResol = fchResol.substring(0,10).replaceAll("-","");
        firmaElec = rs.getString(3);
      }

      System.out.println("fchResol="+fchResol);

      query = "INSERT INTO FMAEPETE (KOPET,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL,EMPRESA) VALUES (?,?,?,?,?,?,?) SELECT @@IDENTITY";
    
      stmt = con.prepareStatement(query);
      stmt.setString(1,"10");
      stmt.setString(2,rut_emisor);
      stmt.setString(3,firmaElec);
      stmt.setString(4,rut_receptor);
      stmt.setString(5,fchResol);
      stmt.setString(6,nroResol);
      stmt.setString(7, empresa);

      rs = stmt.executeQuery();
      if (rs.next())
        id = rs.getInt(1);

      // Each detail row points at the request id just obtained; IDLIBRO is always 0, and an empty
      // array commits a request with no detail rows.
      for (int i = 0; i < iddte.length; i++) {
        int idpete = iddte[i];
        query = "INSERT INTO FMAEPETD (IDPET,IDDTE,IDLIBRO) VALUES (?,?,?)";
        stmt = con.prepareStatement(query);
        stmt.setInt(1,id);
        stmt.setInt(2,idpete);
        stmt.setInt(3,0);
        stmt.executeUpdate();
      }
      con.commit();
    } catch (Exception e) {
      logger.error("Exception", e);
      id = -1; // sin commit: al cerrar la conexion se deshace la peticion
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return id;
  }



  /**
   * Inserts one KASIEDO header, then copies its keys back onto the FMAESRD row identified by
   * idsrd; returns the new header id or -1.
   */
  public static int insertKASIEDO(String empresa, String tido,String nudo, String endo, String suendo, 
                                  String endofi, String fecha, int caprco, int caprnc, int vaivdo, int vanedo, 
                                  int vabrdo, String periodo, int vabrdtbr, int mntexe,
                                  String vactdt, String codpostal, String idsrd
                                  ) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      String query = "insert into KASIEDO "+
      "([EMPRESA],[TIDO],[NUDO]      ,[ENDO]    ,[SUENDO],[ENDOFI],[TIGEDO],[SUDO],[LUVTDO],[FEEMDO]    ,[KOFUDO],[ESDO],[ESPGDO],[CAPRCO],[CAPRAD],[CAPREX],[CAPRNC],[MEARDO],[MODO],[TIMODO],[TAMODO],[NUCTAP],[VACTDTNEDO],[VACTDTBRDO],[NUIVDO],[POIVDO],[VAIVDO],[NUIMDO],[VAIMDO],[VANEDO],[VABRDO],[POPIDO],[VAPIDO],[FE01VEDO]   ,[FEULVEDO]  ,[NUVEDO],[VAABDO],[MARCA],[FEER]      ,[NUTRANSMI],[NUCOCO],[KOTU],[LIBRO]         ,[LCLV],[ESFADO],[KOTRPCVH],[NULICO],[PERIODO],[NUDONODEFI],[TRANSMASI],[POIVARET],[VAIVARET],[RESUMEN],[LAHORA]     ,[KOFUAUDO],[KOOPDO],[ESPRODDO],[DESPACHO],[HORAGRAB],[RUTCONTACT],[SUBTIDO],[TIDOELEC],[ESDOIMP],[CUOGASDIF],[BODESTI],[PROYECTO],[FECHATRIB]  ,[NUMOPERVEN],[BLOQUEAPAG],[VALORRET],[FLIQUIFCV]  ,[VADEIVDO],[KOCANAL],[KOCRYPT],[LEYZONA],[KOSIFIC],[LISACTIVA],[KOFUAUTO],[SUENDOFI],[VAIVDOZF],[ENDOMANDA],ARCHIXML,IDXML) "+
      "values  "+
      "(?        ,?     ,?           ,?         ,?       ,'',      'E'     ,?     ,''      ,?           ,?       ,'C'    ,'P'    ,?       ,?       ,0       ,?       ,'N'     ,'$'   ,'N'     ,1       ,0       ,0           ,0           ,0       ,0       ,?       ,0       ,0       ,?       ,?       ,0       ,0       ,?            ,?           ,1       ,0       ,?     ,?           ,''         ,''      ,1     ,?               ,NULL  ,''      ,''        ,''      ,''       ,0           ,''         ,?         ,?         ,''       ,?            ,''        ,''      ,''        ,2         ,43568     ,''          ,?        ,1         ,''       ,0          ,''       ,''        ,?            ,0           ,''          ,0         ,?            ,0         ,''       ,''       ,''       ,''       ,'' \t\t\t,''        ,''        ,0         ,'', ? ,? ) "+
      " SELECT @@IDENTITY";
      // Placeholders are filled strictly by position; because ENDOFI and TIGEDO are literals,
      // parameter 6 lands in SUDO, 7 in FEEMDO and 8 in KOFUDO, so adding or removing a ? shifts
      // every later binding.
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1,empresa);
      stmt.setString(2,tido); // "FCC"
      stmt.setString(3,nudo);
      stmt.setString(4,endo); 
      stmt.setString(5,suendo);
      stmt.setString(6,endofi); 

      stmt.setString(7,fecha); 
      stmt.setString(8,codpostal);
      stmt.setInt(9,caprco); 
      // The same quantity is bound to both the ninth and tenth placeholders, i.e. CAPRCO and
      // CAPRAD.
      stmt.setInt(10,caprco); 
      stmt.setInt(11,caprnc); 
      stmt.setInt(12,vaivdo); 
      stmt.setInt(13,vanedo); 
      stmt.setInt(14,vabrdo); 

      stmt.setString(15,fecha); 
      stmt.setString(16,fecha); 
      stmt.setString(17,"E"); 
      stmt.setString(18,fecha); 
      stmt.setString(19,nudo); 
      stmt.setInt(20,vabrdtbr); 
      stmt.setInt(21,mntexe); 
      stmt.setString(22,fecha); 
      stmt.setString(23,vactdt);
      stmt.setString(24,fecha); 
      stmt.setString(25,fecha); 

      // The last two placeholders, ARCHIXML and IDXML, record the source table name and row id;
      // idsrd must parse as an integer or the insert is never run.
      stmt.setString(26,"FMAESRD"); 
      stmt.setInt(27,Integer.parseInt(idsrd)); 

      ResultSet rs = stmt.executeQuery();
      // ack is set before the FMAESRD update, so if the update fails the error is logged but the
      // new header id is still returned.
      if (rs.next())
        ack = rs.getInt(1);

      query = 	""+
      "UPDATE FMAESRD set TIDO=?,NUDO=?,ENDO=?,SUENDO=?,FEEMDO=?,VABRDO=? where IDSRD=?";
      stmt = con.prepareStatement(query);
      stmt.setString(1,tido);
      stmt.setString(2,nudo);
      stmt.setString(3,endo);
      stmt.setString(4,suendo);
      stmt.setString(5,fecha);
      stmt.setInt(6,vabrdo);
      stmt.setInt(7,Integer.parseInt(idsrd));
      stmt.executeUpdate();

    } catch (Exception e) {
      logger.error("Exception", e);
      e.printStackTrace();
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }

  /**
   * Inserts one KASIDDO line tied to header idmaeedo and returns its identity or -1; IDMAEDDO is
   * given as the literal 0 and every ? is filled by the setX calls below in order, one for one.
   */
  public static int insertKASIDDO(int idmaeedo,String empresa, String tido, String nudo, String endo, 
                                  String suendo, String nulido, String endofi, 
                                  String bosulido, String kofulido, String epnudo, 
                                  int caprco, String udtrpr, String nusepr, float prbrli,
                                  float pordlt, float vadtli, float vabrli, 
                                  float vadtbrli, String fecha, String glosa, int vadt, float tasa) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();


      String query = "insert into KASIDDO "+
      "( IDMAEDDO, IDMAEEDO,ARCHIRST,IDRST,EMPRESA,TIDO,NUDO,ENDO,SUENDO,ENDOFI,LILG,NULIDO,SULIDO,LUVTLIDO,BOSULIDO,KOFULIDO,NULILG ,PRCT,TICT,TIPR ,NUSEPR,KOPRCT,UDTRPR ,RLUDPR ,CAPRCO1,CAPRAD1,CAPREX1 ,CAPRNC1 ,UD01PR,CAPRCO2,CAPRAD2,CAPREX2 ,CAPRNC2 ,UD02PR,KOLTPR    ,MOPPPR,TIMOPPPR,TAMOPPPR,PPPRNELT,PPPRNE,PPPRBRLT,PPPRBR,NUDTLI ,PODTGLLI,VADTNELI,VADTBRLI,POIVLI,VAIVLI    ,NUIMLI ,POIMGLLI,VAIMLI ,VANELI,VABRLI,TIGELI,EMPREPA,TIDOPA,NUDOPA      ,ENDOPA,NULIDOPA,LLEVADESP,FEEMLI,FEERLI,PPPRPM,OPERACION,CODMAQ,ESLIDO,PPPRNERE1,PPPRNERE2,ESFALI,CAFACO,CAFAAD,CAFAEX,CMLIDO,NULOTE,FVENLOTE,ARPROD,NULIPROD,NUCOCO,NULICO,PERIODO,FCRELOTE,SUBLOTE,NOKOPR,ALTERNAT,PRENDIDO,OBSERVA,KOFUAULIDO,KOOPLIDO,MGLTPR,PPOPPR,TIPOMG,ESPRODLI,CAPRODCO,CAPRODAD,CAPRODEX,CAPRODRE,TASADORIG,CUOGASDIF,PROYECTO,POTENCIA,HUMEDAD,IDTABITPRE,IDODDGDV,LINCONDESP,PODEIVLI,VADEIVLI,PRIIDETIQ,KOLORESCA,KOENVASE,PPPRPMSUC,PPPRPMIFRS,COSTOTRIB,COSTOIFRS,SUENDOFI,COMISION) "+
      "values  "+
      "( 0,    ?       ,?       ,?    ,?      ,?    ,?  ,?   ,?     ,''    ,'SI',?     ,?      ,?      ,?       ,?       ,'     ',0   ,' ' ,'FPN',''    ,?     ,1.00000,1.00000,?      ,?      ,0.00000 ,0.00000 ,?     ,?      ,?      ,0.00000 ,0.00000 ,?     ,'','$  ' ,'N'     ,1.00000 ,?       ,?     ,?       ,?     ,0.00000,0.00000 ,? ,0.00000 ,?     ,?         ,0.00000,0.00000 ,0.00000,?     ,?     ,'I'   ,'  '   ,'   ' ,'          ',''    ,''      ,0.00000  ,?     ,?     ,0     ,''       ,''    ,'C'   ,0        ,0        ,''    ,0     ,0     ,0     ,0     ,''     ,NULL   ,''    ,''      ,''    ,''    ,''     ,NULL    ,''     ,?     ,?      ,0       ,''      ,''       ,''      ,0     ,0     ,0     ,''      ,0       ,0       ,0       ,0       ,1        ,0        ,''      ,0       ,0      ,0         ,0       ,1         ,0       ,0       ,0        ,''       ,''      ,0        ,0         ,0        ,0        ,''      ,0) "+
      " SELECT @@IDENTITY";
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setInt(1,idmaeedo);
      stmt.setString(2,"");
      stmt.setInt(3,0);
      stmt.setString(4,empresa);
      stmt.setString(5, tido);
      stmt.setString(6,nudo);
      stmt.setString(7,endo);
      stmt.setString(8,suendo);
      stmt.setString(9,nulido);
      stmt.setString(10,endofi);
      stmt.setString(11,"");
      stmt.setString(12,bosulido);
      stmt.setString(13,kofulido); 
      stmt.setString(14,"");
      // The item quantity is bound twice, and the price twice more just below, filling paired
      // columns in the positional list.
      stmt.setInt(15, caprco);
      stmt.setInt(16, 0);
      stmt.setString(17, udtrpr); 
      stmt.setInt(18, caprco);
      stmt.setInt(19, 0);
      stmt.setString(20, nusepr); 
      stmt.setFloat(21, prbrli);
      stmt.setFloat(22, prbrli);
      stmt.setFloat(23, pordlt);
      stmt.setFloat(24, pordlt);
      stmt.setInt(25, vadt); 
      stmt.setFloat(26, tasa);
      stmt.setFloat(27, vadtli);
      stmt.setFloat(28, vabrli);
      stmt.setFloat(29, vadtbrli); 
      stmt.setString(30, fecha); 
      stmt.setString(31, fecha); 
      stmt.setString(32, glosa); 
      stmt.setString(33, epnudo);

      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        ack = rs.getInt(1);
    } catch (Exception e) {
      logger.error("Exception", e);
      e.printStackTrace();
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }

  /**
   * Writes one MEVENTO row for header idmaeedo with fixed ARCHIRVE "MAEEDO", KOTABLA "SET-FE" and
   * HORAGRAB 23313; returns the new id or -1.
   */
  public static int insertMEVENTO(int idmaeedo, String tipo, String objnum, String titulo, String texto, 
                                  String link, int idrse) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      String query = "insert into MEVENTO "+
      "( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) "+
      "values  "+
      "( ?  ,?,?,?,?,?,?,?,?,?,?,?) "+
      " SELECT @@IDENTITY";
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1, "MAEEDO");
      stmt.setInt(2, idmaeedo);
      stmt.setString(3, tipo);
      stmt.setString(4, objnum);
      stmt.setString(5, "SET-FE");
      stmt.setString(6, titulo);
      stmt.setString(7, texto);
      // Bindings follow placeholder order, not parameter names: link goes to ARCHIRSE, objnum to
      // FEVENTO, and FECHAREF and LINK themselves are set to NULL.
      stmt.setInt(8, idrse);
      stmt.setString(9, link );
      stmt.setInt(10, 23313);
      stmt.setString(11, null);
      stmt.setString(12, null);

      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        ack = rs.getInt(1);
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }


  /**
   * Same columns, fixed values and binding order as insertMEVENTO, but targets the KAIIM table.
   */
  public static int insertKAIIM(int idmaeedo, String tipo, String objnum, String titulo, String texto, 
                                  String link, int idrse) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();

      String query = "insert into KAIIM "+
      "( ARCHIRVE,IDRVE,KOFU,FEVENTO,KOTABLA,KOCARAC,NOKOCARAC,IDRSE,ARCHIRSE,HORAGRAB,FECHAREF,LINK) "+
      "values  "+
      "( ?  ,?,?,?,?,?,?,?,?,?,?,?) "+
      " SELECT @@IDENTITY";
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1, "MAEEDO");
      stmt.setInt(2, idmaeedo);
      stmt.setString(3, tipo);
      stmt.setString(4, objnum);
      stmt.setString(5, "SET-FE");
      stmt.setString(6, titulo);
      stmt.setString(7, texto);
      stmt.setInt(8, idrse);
      stmt.setString(9, link );
      stmt.setInt(10, 23313);
      stmt.setString(11, null);
      stmt.setString(12, null);

      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        ack = rs.getInt(1);
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }


  /**
   * Looks up the MAEEDO id for a document type, number and entity; returns -1 when nothing matches
   * or the query fails.
   */
  public static int buscaReferencia(String tipo,String num, String emisor) {
    int ack = -1;
    Connection con = null;
    try {
      con = cl.random.dte.Database.getConnection();
      String query = "SELECT top 1 IDMAEEDO FROM MAEEDO WHERE TIDO=? AND NUDO=? AND ENDO=?";
      PreparedStatement stmt = con.prepareStatement(query);
      stmt.setString(1,tipo);
      stmt.setString(2,num);
      stmt.setString(3,emisor);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        ack = rs.getInt(1);
      }
    } catch (Exception e) {
      logger.error("Exception", e);
    } finally {
      cl.random.dte.Database.closeConnection(con); 
    }
    return ack;
  }

  /**
   * Reads the properties file from a path relative to the working directory on every call; returns
   * null for a missing key, a missing file or any load error.
   */
  public static String getParamConfig(String param) {
    try (FileInputStream in = new FileInputStream( "certifica/certifica.properties")) {
      Properties props = new Properties();
      props.load(in);
      return props.getProperty(param);
    } catch (Exception e) {
      logger.error("Exception", e);
    }
    return null;
  }

}
