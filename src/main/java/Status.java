/*
 * Checks and reports the installation for one base path and company, given as the first two
 * arguments. After Config.init, main runs each probe (database, keystore, certificate, SII token,
 * mail reading and sending) and each configuration lookup. It stores every outcome through add as
 * a section, label and value row in the shared rows vector, then prints all rows grouped by
 * section at the end. The check helpers return short status strings such as "OK", "SI" or "NO", so
 * any of them can feed add directly. With "-out" and a file name as third and fourth arguments,
 * main only writes the certificate expiry to that file.
 */
import cl.random.dte.Database;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.mail.Mail;
import cl.random.dte.mail.MailIntercambio;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * Clase que revisa y muestra la instalacion del sistema
 *
 */
class Status {
  static Logger logger = Logger.getLogger(Status.class);
  /**
   * Holds String[3] rows {section, label, value} in insertion order. The printing loop writes a
   * heading whenever the section changes, so rows of one section must be added one after another
   * or the heading repeats.
   */
  static Vector rows = new Vector();

  public static void main(String args[]) {
    String basePath = args[0];
    String empresa = args[1];
    
    // Needs more than three arguments because args[3] is read; with exactly three, the "-out" mode
    // is skipped and the full check runs.
    if (args.length>3) {
    	  String comando = args[2];
    	  String archivo = args[3];
    	  if (comando.equals("-out")) {
        	  	// Config is initialised separately in this branch because it returns before the
        	  	// later init.
        	  	Config.init(basePath, empresa);
        	  	// The expiry is formatted with this date-time pattern before being shown and saved
        	  	// to the named file.
        	  	String expira = Config.getExpiraCert("yyyy-MM-dd HH:mm:ss");
          	System.out.println("Generando archivo "+archivo);
        	  	System.out.println("Expiracion: "+expira);
        	  	Config.savePropertyFile(archivo,expira);
          	return;
    	  }
    }
    
    // Every later lookup reads the configuration set up by this call, so it must come first.
    Config.init(basePath, empresa);
    
    String version = getVersion();
    
    System.out.println("\n\n\n\n\n\n");
    System.out.println("PRUEBA DE INSTALACION DE SISTEMA");
    System.out.println("================================");
    System.out.println("Version: "+version);
    System.out.println("\n\n");

  // Prueba conexion Base de datos
    add("PRUEBA DE CONEXION DE BASE DE DATOS","ODBC",Database.getODBC());
    // testBD asks Database for a connection, so this row shows whether one can be opened with the
    // current configuration.
    add("PRUEBA DE CONEXION DE BASE DE DATOS","CONEXION",testBD());

  // Prueba Keystore
    add("KEYSTORE","KEYSTORE EN BD?",testKeystore());
    // Only the expected keystore path is shown; the file itself is not opened here.
    add("KEYSTORE","UBICACION KEYSTORE",Config.getRandomConfEmpresa()+"/dtekeystore.jks");
    // If reading the certificate subject or expiry throws, main prints one error line and returns,
    // so none of the rows gathered so far are printed.
    try {
    		add("KEYSTORE","DATOS CERTIFICADO",Config.getSubjectCert());
    		add("KEYSTORE","EXPIRACION CERTIFICADO",Config.getExpiraCert());
    } catch (Exception e) {
			System.out.println("ERROR: CERTIFICADO NO INSTALADO EN BD O CERTIFICADO INVALIDO.");
    		return;
    }

  // Prueba conexion a SII
    add("PRUEBA DE CONEXION A SII","SERVIDOR SII (sii.server)",Util.getParamConfig("sii.server"));
    add("PRUEBA DE CONEXION A SII","AUTENTICACION A SII",testSII());

  // Lectura de correo de contacto con SII
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","SERVIDOR POP/IMAP (mail.host)",Util.getParamConfig("mail.host"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","TIPO (mail.store.protocol)",Util.getParamConfig("mail.store.protocol"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","FROM (mail.user)",Util.getParamConfig("mail.user"));
    // Appending "" turns a null value into "null", and replaceAll(".","*") then swaps every
    // character for an asterisk, so "abc" shows as "***" and an unset password as "****".
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","PASS (mail.pass)",(Util.getParamConfig("mail.pass")+"").replaceAll(".","*"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","SSL (mail.host.ssl)",Util.getParamConfig("mail.host.ssl"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","PUERTO SSL (mail.host.ssl.port)",Util.getParamConfig("mail.host.ssl.port"));
    // SI here only means both SSL properties are set; the next row actually connects through
    // Mail.main.
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","POP/IMAP SEGURO?",testLecturaCorreoSeguro());
    add("PRUEBA DE LECTURA MAIL CONTACTO CON SII","TEST LECTURA CORREO?",testLecturaCorreo());
    
//  Lectura de correo de contacto con otras empresas
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","SERVIDOR POP/IMAP (mail.intercambio.host)",Util.getParamConfig("mail.intercambio.host"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","TIPO (mail.intercambio.store.protocol)",Util.getParamConfig("mail.intercambio.store.protocol"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","FROM (mail.intercambio.user)",Util.getParamConfig("mail.intercambio.user"));
    // Same masking as for mail.pass, so only the length of the password is visible.
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","PASS (mail.intercambio.pass)",(Util.getParamConfig("mail.intercambio.pass")+"").replaceAll(".","*"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","SSL (mail.intercambio.host.ssl)",Util.getParamConfig("mail.intercambio.host.ssl"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","PUERTO SSL (mail.intercambio.host.ssl.port)",Util.getParamConfig("mail.intercambio.host.ssl.port"));
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","POP/IMAP SEGURO?",testLecturaCorreoIntercambioSeguro());
    // Connects through MailIntercambio.main in its five-argument form; a failure is printed and
    // shown as NO.
    add("PRUEBA DE LECTURA MAIL CONTACTO CON OTRAS EMPRESAS","TEST LECTURA CORREO?",testLecturaCorreoIntercambio());

//  Envio de correo a receptores electronicos
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","SERVIDOR SMTP (receptor.mail.host)",Util.getParamConfig("receptor.mail.host"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","FROM (receptor.mail.from)",Util.getParamConfig("receptor.mail.from"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","USER (receptor.mail.user)",Util.getParamConfig("receptor.mail.user"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","PASS (receptor.mail.pass)",(Util.getParamConfig("receptor.mail.pass")+"").replaceAll(".","*"));
    // This check also requires the shared mail.host.starttls properties, so a missing TLS setting
    // shows up here as well as in SMTP SEGURO?.
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","DATOS SERVIDOR SMTP?",testEnvioCorreoProp());
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","TLS (mail.host.starttls)",Util.getParamConfig("mail.host.starttls"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","PUERTO TLS (mail.host.starttls.port)",Util.getParamConfig("mail.host.starttls.port"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","SMTP SEGURO?",testEnvioCorreoSeguro());
    // The test message is addressed to the configured from address itself.
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","CORREO PRUEBA SERA ENVIADO A (receptor.mail.from)",Util.getParamConfig("receptor.mail.from"));
    add("PRUEBA DE ENVIO MAIL A RECEPTORES ELECTRONICOS","TEST ENVIO CORREO?",testEnvioCorreo());
    
//  Envio de correo a emisores electronicos
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","SERVIDOR SMTP (emisor.mail.host)",Util.getParamConfig("emisor.mail.host"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TIPO (emisor.mail.host.type)",Util.getParamConfig("emisor.mail.host.type"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","FROM (emisor.mail.from)",Util.getParamConfig("emisor.mail.from"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","USER (emisor.mail.user)",Util.getParamConfig("emisor.mail.user"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","PASS (emisor.mail.pass)",(Util.getParamConfig("emisor.mail.pass")+"").replaceAll(".","*"));
    // Requires twelve properties, so OK here means the message subjects and contents are
    // configured too.
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","DATOS SERVIDOR SMTP?",testEnvioCorreoEmisorProp());
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TLS (emisor.mail.host.starttls)",Util.getParamConfig("emisor.mail.host.starttls"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","PUERTO TLS (emisor.mail.host.starttls.port)",Util.getParamConfig("emisor.mail.host.starttls.port"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","SMTP SEGURO?",testEnvioCorreoEmisorSeguro());
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","CORREO PRUEBA SERA ENVIADO A (emisor.mail.from)",Util.getParamConfig("emisor.mail.from"));
    add("PRUEBA DE ENVIO MAIL A EMISORES ELECTRONICOS","TEST ENVIO CORREO?",testEnvioEmisorCorreo());

//  Otras configuraciones
    add("OTRAS CONFIGURACIONES","app.debug",Util.getParamConfig("app.debug"));
    add("OTRAS CONFIGURACIONES","retry.intentos",Util.getParamConfig("retry.intentos"));
    add("OTRAS CONFIGURACIONES","cesion.mail",Util.getParamConfig("cesion.mail"));
    
    // Imprime los resultados agrupados por seccion
    String section = "";
    // section starts empty, so the first row always prints its heading; for example rows A/x, A/y,
    // B/z print "-A", two entries, then "-B" and one entry.
    for (int i = 0 ; i < rows.size() ; i++) {
    	   String[] row = (String[])rows.get(i);
    	   if (!row[0].equals(section))
    	   	  System.out.println("\n-"+row[0]);
    	   System.out.println("    "+row[1]+": "+row[2]);
    	   section = row[0];
    }
  }
  
  /**
   * value+"" stores null as the text "null", so row[2] is never null when printed.
   */
  public static void add(String section, String param, String value) {
	  String[] row = new String[]{section,param,value+""};
	  rows.add(row);
  }

  public static String testBD() {
    // Only a null connection counts as failure; any returned connection reports OK.
    if (Database.getConnection() == null) return "No se pudo conectar a la BD";
    return "OK";
  }

  public static String testKeystore() {
    if (Database.getKeystore()==null) return "No hay keystore en la BD";
    return "OK";
  }
  
  public static String testSII() {
    // The property is checked first, so no token request is made without a server; getToken("")
    // returning null is the failure case.
    if (!checkProperty("sii.server")) return "Falta configurar propiedad sii.server";
    if (new SII().getToken("")==null)
    	  return "No se pudo obtener Token";
    return "OK";
  }

  /**
   * Checks run in order and the first missing property is reported, so "OK" means all five are
   * set.
   */
  public static String testLecturaCorreoProp() {
    if (!checkProperty("mail.host")) return "Falta configurar propiedad mail.host";
    if (!checkProperty("mail.user")) return "Falta configurar propiedad mail.user";
    if (!checkProperty("mail.pass")) return "Falta configurar propiedad mail.pass";
    if (!checkProperty("mail.host.ssl")) return "Falta configurar propiedad mail.host.ssl";
    if (!checkProperty("mail.host.ssl.port")) return "Falta configurar propiedad mail.host.ssl.port";
    return "OK";
  }
  
  /**
   * Same ordered check as for mail.host, using the mail.intercambio keys.
   */
  public static String testLecturaCorreoIntercambioProp() {
    if (!checkProperty("mail.intercambio.host")) return "Falta configurar propiedad mail.intercambio.host";
    if (!checkProperty("mail.intercambio.user")) return "Falta configurar propiedad mail.intercambio.user";
    if (!checkProperty("mail.intercambio.pass")) return "Falta configurar propiedad mail.intercambio.pass";
    if (!checkProperty("mail.intercambio.host.ssl")) return "Falta configurar propiedad mail.intercambio.host.ssl";
    if (!checkProperty("mail.intercambio.host.ssl.port")) return "Falta configurar propiedad mail.intercambio.host.ssl.port";
    return "OK";
  }

  /**
   * The receptor host, user and password use their prefixed keys, but the TLS keys checked are the
   * unprefixed mail.host.starttls ones.
   */
  public static String testEnvioCorreoProp() {
    if (!checkProperty("receptor.mail.host")) return "Falta configurar receptor.mail.host";
    if (!checkProperty("receptor.mail.user")) return "Falta configurar receptor.mail.user";
    if (!checkProperty("receptor.mail.pass")) return "Falta configurar receptor.mail.pass";
    if (!checkProperty("mail.host.starttls")) return "Falta configurar propiedad mail.host.starttls";
    if (!checkProperty("mail.host.starttls.port")) return "Falta configurar propiedad mail.host.starttls.port";
    return "OK";
  }
  /**
   * Besides server settings, requires the subject and content properties for the acuse, rev and
   * recibo messages; the first missing one in this order is reported.
   */
  public static String testEnvioCorreoEmisorProp() {
    if (!checkProperty("emisor.mail.host")) return "Falta configurar emisor.mail.host";
    if (!checkProperty("emisor.mail.user")) return "Falta configurar emisor.mail.user";
    if (!checkProperty("emisor.mail.pass")) return "Falta configurar emisor.mail.pass";
    if (!checkProperty("emisor.mail.host.type")) return "Falta configurar emisor.mail.host.type";
    if (!checkProperty("emisor.mail.host.starttls")) return "Falta configurar propiedad emisor.mail.host.starttls";
    if (!checkProperty("emisor.mail.host.starttls.port")) return "Falta configurar propiedad emisor.mail.host.starttls.port";
    if (!checkProperty("emisor.mail.acuse.subject")) return "Falta configurar propiedad emisor.mail.acuse.subject";
    if (!checkProperty("emisor.mail.rev.subject")) return "Falta configurar propiedad emisor.mail.rev.subject";
    if (!checkProperty("emisor.mail.recibo.subject")) return "Falta configurar propiedad emisor.mail.recibo.subject";
    if (!checkProperty("emisor.mail.acuse.content")) return "Falta configurar propiedad emisor.mail.acuse.content";
    if (!checkProperty("emisor.mail.rev.content")) return "Falta configurar propiedad emisor.mail.rev.content";
    if (!checkProperty("emisor.mail.recibo.content")) return "Falta configurar propiedad emisor.mail.recibo.content";
    return "OK";
  }
  
  public static String testEnvioCorreoProp2() {
	    if (!checkProperty("receptor.mail.subject")) return "Falta configurar propiedad receptor.mail.subject";
	    if (!checkProperty("receptor.mail.content")) return "Falta configurar propiedad receptor.mail.content";
	    return "OK";
  }

  /**
   * Answers SI when both properties are present, whatever their values.
   */
  public static String testEnvioCorreoSeguro() {
    if (checkProperty("mail.host.starttls")  && checkProperty("mail.host.starttls.port")) return "SI";
    return "NO";
  }
  
  public static String testEnvioCorreoEmisorSeguro() {
    if (checkProperty("emisor.mail.host.starttls")  && checkProperty("emisor.mail.host.starttls.port")) return "SI";
    return "NO";
  }
  
  public static String testLecturaCorreoSeguro() {
    if (checkProperty("mail.host.ssl")  && checkProperty("mail.host.ssl.port")) return "SI";
    return "NO";
  }
  
  public static String testLecturaCorreoIntercambioSeguro() {
    if (checkProperty("mail.intercambio.host.ssl")  && checkProperty("mail.intercambio.host.ssl.port")) return "SI";
    return "NO";
  }
  
  /**
   * Sends a real message to the receptor.mail.from address, with placeholder tag values as the
   * last argument; any exception yields NO without being printed.
   */
  public static String testEnvioCorreo() {
    try {
    String[] TOs = {Util.getParamConfig("receptor.mail.from")};
    String texto = 
    		"<Folio>0000</Folio>" +
			"<TipoDTE>00</TipoDTE>" +
			"<RutEmisor>00-0</RutEmisor>" +
			"<RutReceptor>00-0</RutReceptor>" +
			"<FchEmis>0-0-0</FchEmis>" +
			"<RznSoc>xyz</RznSoc>" +
			"<RznSocRecep>xyz</RznSocRecep>";
    EnvioEmailReceptor.postMail(
      TOs, 
      "[Random Factura Electronica] Prueba Envio Correo a Receptor", 
      "Texto de Prueba", 
      Util.getParamConfig("receptor.mail.from"), 
      texto);
    return "SI";
    } catch (Exception e) {
    	  return "NO";
    }
  }
  public static String testLecturaCorreo() {
    try {
    // Calls the five-argument Mail.main with a final true, while the periodic reader in mail uses
    // the four-argument form; any exception is printed and reported as NO.
    Mail.main(Util.getParamConfig("mail.host"), Util.getParamConfig("mail.user"), Util.getParamConfig("mail.pass"), Util.getParamConfig("mail.store.protocol"), true);
    return "SI";
    } catch (Exception e) {
    	e.printStackTrace();
    	  return "NO";
    }
  }
  public static String testLecturaCorreoIntercambio() {
    try {
    MailIntercambio.main(Util.getParamConfig("mail.intercambio.host"), Util.getParamConfig("mail.intercambio.user"), Util.getParamConfig("mail.intercambio.pass"), Util.getParamConfig("mail.intercambio.store.protocol"), true);
    return "SI";
    } catch (Exception e) {
    	e.printStackTrace();
    	  return "NO";
    }
  }
  public static String testEnvioEmisorCorreo() {
	    try {
	    String[] TOs = {Util.getParamConfig("emisor.mail.from")};
	    String texto = 
	    		"<Folio>0000</Folio>" +
				"<TipoDTE>00</TipoDTE>" +
				"<RutEmisor>00-0</RutEmisor>" +
				"<RutReceptor>00-0</RutReceptor>" +
				"<FchEmis>0-0-0</FchEmis>" +
				"<RznSoc>xyz</RznSoc>" +
				"<RznSocRecep>xyz</RznSocRecep>";
	    // Unlike the receptor test, every server setting is read here and passed explicitly, with
	    // emisor.mail.host.starttls.port as the port and a fixed "prueba.txt" argument.
	    EnvioEmailEmisor.postMail(
	      TOs, 
	      "[Random Factura Electronica] Prueba Envio Correo a Emisor", 
	      "Texto de Prueba", 
	      Util.getParamConfig("emisor.mail.from"), 
	      texto,
	      Util.getParamConfig("emisor.mail.host"),
	      Util.getParamConfig("emisor.mail.user"),
	      Util.getParamConfig("emisor.mail.pass"),
	      Util.getParamConfig("emisor.mail.host.starttls.port"),
	      Util.getParamConfig("emisor.mail.cc"),
	      Util.getParamConfig("emisor.mail.bcc"),
	      "prueba.txt",
	      Util.getParamConfig("emisor.mail.host.type"),
	      Util.getParamConfig("emisor.mail.host.starttls")
	    );
	    return "SI";
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	  return "NO";
	    }
	  }
  
  public static String testPropiedades() {
	  return "";
  }
  
  /**
   * Prints the property name with its check result and returns the same boolean.
   */
  public static boolean testPropiedad(String prop) {
	  boolean ok = checkProperty(prop);
	  System.out.println("   "+prop+":"+ok);
	  return ok;
  }

  public static boolean checkProperty(String prop) {
    // Only a null value counts as missing.
    if (Util.getParamConfig(prop)==null) return false;
    return true;
  }
  
  /**
   * Reads build.number and build.timestamp from buildnumber.properties on the system classpath and
   * joins them with a dot; an IOException is printed, and absent keys give "null", e.g.
   * "null.null".
   */
  public static String getVersion() {
	    Properties properties = new Properties();
	    try {
	      properties.load(ClassLoader.getSystemResourceAsStream("buildnumber.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return properties.getProperty("build.number") +"."+ properties.getProperty("build.timestamp");
  }
  
}
