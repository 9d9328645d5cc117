/*
 * Polls a per-company queue of pending requests, turns each one into a signed XML envelope or
 * query, and sends it either to SII web services or by email, writing every outcome back through
 * Database. main reads the company list, locks and prepares each company, and then either handles
 * one request given on the command line or starts a background thread running procesa. procesa
 * cycles through the companies without end, setting the global Config.empresa before each step,
 * reading mailboxes now and then and taking one request per company per pass. procesaPeticion
 * branches on the request type code to load data, build an envelope, upload or query, and record
 * the result or schedule a retry. A single SII client and its cached token are shared across all
 * requests; a token is fetched only when the field is null and is cleared whenever a response
 * signals expiry.
 */
import cl.random.dte.Cesion;
import cl.random.dte.DTEReceptor;
import cl.random.dte.Database;
import cl.random.dte.Libro;
import cl.random.dte.LibroBoleta;
import cl.random.dte.LibroConsumoFolio;
import cl.random.dte.LibroGuia;
import cl.random.dte.RespEnvio;
import cl.random.dte.SetBoleta;
import cl.random.dte.SetDTE;
import cl.random.dte.Sobre;
import cl.random.dte.dispatch.SII;
import cl.random.dte.mail.EnvioEmail;
import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.mail.EnvioEmailReceptor;
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import iaik.security.provider.IAIK;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds the worker thread, the shared SII session state and the company list that main fills
 * before processing starts.
 */
class Monitor {
    private Thread thread;
    /**
     * Base pause in milliseconds: 10000. The loop sleeps either this value or a fifth of it (2000
     * ms).
     */
    long sleepTime = 5*2000;
    /**
     * Cached SII token reused across requests. It is set to null, together with sii.token,
     * whenever a response signals expiry, so the next request asks for a new one.
     */
    String token = null;
    static Logger logger = Logger.getLogger(Monitor.class);


    /**
     * One SII client for the life of the monitor. init() is called on it before each token or web
     * service use.
     */
    SII sii = new SII();
    /**
     * Company codes in the order they are served each pass. It is static because main fills it
     * before any Monitor exists.
     */
    static Vector lista_empresa = new Vector();
    static Hashtable lista_token = new Hashtable();

    /**
     * Runs procesa on a separate thread so main can return while polling goes on.
     */
    void init() {
      thread = new Thread(new Runnable() {
        public void run() {
          procesa();
        }
      });
      thread.start();
    }

  /**
   * Endless polling loop. Each pass visits every company once, and a counter decides on which
   * passes the mailboxes are read. An exception from one request is logged and the loop goes on.
   * Any other exception ends the method, and with it the thread.
   */
  public void procesa() {
    try {
        System.out.println("Iniciando...");
        System.out.println("signer.init()");

        boolean debugOn = true;
        // Registers the IAIK security provider once, before any signing takes place.
        IAIK.addAsProvider(debugOn);




        // Default interval of 30 passes between mailbox reads. The config key app.process.total
        // can override it.
        int totalProcesos = 5*6;
        String val = Util.getParamConfig("app.process.total");
        if(val != null && val.length()>0) {
          try {
            int total = Integer.parseInt(val);
            // Zero or negative values are turned into the same exception as text that does not
            // parse, so both fall back to 30.
            if(total < 1) throw new NumberFormatException(val);
            totalProcesos = total;
          }
          catch (Exception e) {
            System.out.println("Valor de app.process.total invalido. app.process.total igual " + (totalProcesos/6));
            logger.debug("Valor de app.process.total invalido. app.process.total igual " + (totalProcesos/6));
          }
        }
        System.out.println("app.process.total=" + totalProcesos);
        logger.debug("app.process.total=" + totalProcesos);

        // Pass counter, starting at 1 so that mail is read on the very first pass.
        int cont = 1;
        while(true) {
          for (int j = 0; j < lista_empresa.size(); j++) {
            String empresa = (String) lista_empresa.get(j);
            // Config.empresa is global state. procesaPeticion and the Database calls that follow
            // depend on it being set to the current company first.
            Config.empresa = empresa;
            Config.configureLog();


            // With the default of 30, mail is read when cont is 1, 31, 61 and so on, that is, once
            // every 30 full passes over all companies.
            if((cont - 1) % totalProcesos == 0) {//cada cuanto
              //mail
              String[] argsCorreo = {Config.random_conf,Config.empresa};
              //revisa en que instancia corre SII
              if(Database.readMail(Config.empresa,Config.getInstanciaConf(),"SII")) {
                  // Reached only when readMail returns true for this company, instance and the SII
                  // mailbox. freeMail is called after the reader finishes.
                  System.out.println("("+empresa+") LECTURA CORREO SII");
                  System.out.println(Config.getInstanciaConf()+" en SII");
                  mail.main(argsCorreo);
                  Database.freeMail(Config.empresa,Config.getInstanciaConf(),"SII");
              }
              //revisa en que instancia corre Intercambio
              if(Database.readMail(Config.empresa,Config.getInstanciaConf(),"REC")) {
                  System.out.println("("+empresa+") LECTURA CORREO INTERCAMBIO");
                  System.out.println(Config.getInstanciaConf()+" en REC");
                  mailIntercambio.main(argsCorreo);
                  Database.freeMail(Config.empresa,Config.getInstanciaConf(),"REC");
              }
            }



            //get next peticion
            String[] vals = Database.getNextPeticion();
            // The next pending request comes back as {id, type, retry id}. A null id means nothing
            // is waiting.
            String idPeticion = vals[0];
            String tipoPeticion = vals[1];
            String idReintento = vals[2];
            //procesa la peticion
            if(idPeticion != null) {
              try {
                // Failures inside a single request are caught here so the loop and the other
                // companies keep running.
                procesaPeticion(idPeticion, tipoPeticion, idReintento);
              } catch(Exception e) {
                logger.error("Error en Peticion " + idPeticion, e);
              }
            }

            //espera mas si hay una sola empresa y no hubo peticion
            System.out.println("("+Config.empresa+") Esperando ("+cont+") ...");
            // A single company with nothing to do waits the full 10 s. Otherwise the pause is 2 s,
            // so several companies or a busy queue are polled faster.
            if(lista_empresa.size() == 1) {
              if(idPeticion == null) {Thread.sleep(sleepTime);}
              else {Thread.sleep(sleepTime/5);}
            }
            else {Thread.sleep(sleepTime/5);}

          }

          // Goes up once per full pass over the company list, not once per request.
          cont++;
        }
    } catch(Exception e) {
      logger.error("Exception",e);
      return;
    }
  }

  /**
   * Handles one request. It loads its data by type code, builds and signs an envelope where the
   * type has one, then runs the type-specific send or query steps. A failure is recorded through
   * Database, often together with a retry entry. idReintento is null when this is not a retry;
   * main always passes null.
   */
  public void procesaPeticion(String idPeticion, String tipoPeticion, String idReintento)
  throws Exception {
    String empresa = Config.empresa;
    // Falls back to company code "01" when Config.empresa is null or shorter than two characters.
    // The value is used only when a follow-up request is queued for type 70.
    if(empresa == null || empresa.length() < 2) {
      empresa = "01";
    }

    System.out.println("Procesando Peticion " + idPeticion);
    logger.debug("Procesando Peticion " + idPeticion);
    if(idReintento != null) {
      System.out.println("Procesando Reintento " + idReintento);
      logger.debug("Procesando Reintento " + idReintento);
    }

    Hashtable hash = null;
    //obtiene los datos de la peticion segun su tipo
    if(tipoPeticion.equals("10") ||
       tipoPeticion.equals("11") ||
       tipoPeticion.equals("12") ||
       tipoPeticion.equals("13") ||
       tipoPeticion.equals("14") ||
       tipoPeticion.equals("110") ||
       tipoPeticion.equals("111")) {
      // Each group of type codes has its own loader. Any code not listed falls through to
      // getPeticionSobre.
      hash = Database.getPeticion(idPeticion);
    }
    else if(tipoPeticion.equals("70")) {
      hash = Database.getPeticionReceptor(idPeticion);
    }
    else if(tipoPeticion.equals("71") ||
            tipoPeticion.equals("72") ||
            tipoPeticion.equals("73")) {
      hash = Database.getPeticionCorreo(idPeticion);
    }
    else if(tipoPeticion.equals("80")) {
      hash = Database.getPeticionReenvio(idPeticion);
    }
    else if(tipoPeticion.equals("81")) {
      hash = Database.getPeticionEmisor(idPeticion);
    }
    else {
      hash = Database.getPeticionSobre(idPeticion);
    }

    String IDPET = (String) hash.get("IDPET");
    String RUTEMI = (String) hash.get("RUTEMI");

    String RUTENVI = (String) hash.get("RUTENVI");
    String RUTRECEP = (String) hash.get("RUTRECEP");
    String FRESOL = (String) hash.get("FRESOL");
    String NRESOL = (String) hash.get("NRESOL");

    // Document XMLs making up the envelope. The count is logged and, for DTE set types, checked
    // for emptiness further on.
    Vector XMLs = (Vector) hash.get("XML");
    String IDENVIO = (String) hash.get("IDENVIO");
    logger.debug("total=" + XMLs.size());


    // Type 80 leaves this null, and so do idSobe and the later signing and saving steps. Codes not
    // matched below get a Libro by default.
    Sobre sobre = null;

    if(tipoPeticion.equals("10") ||
       tipoPeticion.equals("11") ||
       tipoPeticion.equals("14")) {
      sobre = new SetDTE(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("12") || tipoPeticion.equals("13")) {
      sobre = new SetBoleta(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("110") ||
            tipoPeticion.equals("111")) {
      sobre = new SetDTE(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("20") || tipoPeticion.equals("50")) {
      sobre = new Libro(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("21")) {
      sobre = new LibroBoleta(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("22")) {
      sobre = new LibroConsumoFolio(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("23")) {
      sobre = new LibroGuia(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("24")) {
      sobre = new Cesion(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("70")) {
      sobre = new DTEReceptor(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("71") ||
            tipoPeticion.equals("72") ||
            tipoPeticion.equals("73")) {
      sobre = new DTEReceptor(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else if(tipoPeticion.equals("80")) {
      sobre = null;
    }
    else if(tipoPeticion.equals("81")) {
      sobre = new DTEReceptor(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }
    else {
      sobre = new Libro(RUTEMI, RUTENVI, RUTRECEP, FRESOL, NRESOL, XMLs);
    }

    int idSobe = -1;
    if(sobre != null) {
      // Signs the envelope before it is serialised, so every later toString() holds the signed
      // XML.
      sobre.sign();

      logger.debug("total"+ XMLs.size());
      logger.debug(sobre.toString());

      // Types 70 and 81 are not saved as new envelopes. Type 81 instead reuses the envelope id
      // already tied to its request, and type 70 keeps idSobe at -1.
      if(!tipoPeticion.equals("70") && !tipoPeticion.equals("81")) {
        //se guarda XML en FMAESOBE

        idSobe = Database.saveSetDTE(idPeticion,sobre.toString());
      }

      if(tipoPeticion.equals("81")) {
        idSobe = Database.getIdSobeFromPet(idPeticion);
      }

    }


    //sin xmls ?
    if((tipoPeticion.equals("10") ||
        tipoPeticion.equals("11") ||
        tipoPeticion.equals("14") ||
        tipoPeticion.equals("110") ||
        tipoPeticion.equals("111")) && XMLs.size() == 0) {
        Database.saveResp("FMAESOBE",""+idSobe,"-2","Error Grave, Sobre Vacío.",null, "SII_UPLOAD");
        System.out.println("Error Grave, Sobre Vacío.");
        logger.debug("Error Grave, Sobre Vacío.");
        return;
    }

    // Upload to SII happens only for codes 10, 13, 14, 20, 22, 23, 110 and any code not listed
    // anywhere. Types 24 and 50 are sent or checked in their own blocks further down.
    if(!tipoPeticion.equals("11") &&
       !tipoPeticion.equals("12") &&
       !tipoPeticion.equals("21") &&
       !tipoPeticion.equals("24") &&
       !tipoPeticion.equals("50") &&
       !tipoPeticion.equals("70") &&
       !tipoPeticion.equals("71") &&
       !tipoPeticion.equals("72") &&
       !tipoPeticion.equals("73") &&
       !tipoPeticion.equals("111") &&
       !tipoPeticion.equals("80") &&
       !tipoPeticion.equals("81")) {
      sii.init();

      //se envia al SII
      if(token == null) {
         // The token is requested only when none is cached. If this call fails, a retry is saved,
         // a notice email is sent when saveReintento returns true, and the request stops.
         token = sii.getToken("");

         //si no puede obtener token (se cae el SII)
         if (token == null) {
          //genera reintento
          if(Database.saveReintento(idReintento, idPeticion, "-1")) {
            //primera vez de reintento, se envia el correo
            System.out.println("Enviando Email de Aviso");
            EnvioEmail.postMail( sobre.toString() );
          }
          Database.saveResp("FMAESOBE",""+idSobe,"-1","No se pudo Generar Token",null, "SII_UPLOAD");
          return;
         }
      }

      // The same signed XML is uploaded under the file name envio.xml, and the raw SII response is
      // kept for parsing and storage.
      String respuesta = sii.uploadFile(token, sobre.toString(), "envio.xml");
      if(respuesta == null) {
        Database.saveResp("FMAESOBE",""+idSobe,"-2","Error Grave, Respuesta SII Vacía.",null, "SII_UPLOAD");
        System.out.println("Error Grave, Respuesta SII Vacía.");
        logger.debug("Error Grave, Respuesta SII Vacía.");
        return;
      }
      String estado = Util.get(respuesta, "STATUS");
      System.out.println("estado="+estado);
      // Comparing against the literal first avoids a null check. STATUS 5 means the token expired:
      // the cache is cleared and a retry is queued, but no response is saved, so the retry resends
      // the envelope with a fresh token.
      if("5".equals(estado)) {
        System.out.println("Token Expirado");
        token = null;
        sii.token = null;
        logger.debug("Token Expirado");
        Database.saveReintento(idReintento, idPeticion, "-1");
        return;
      }
      System.out.println("Token OK");

      if(respuesta != null && estado != null) {
        //reporta exito ?
        Database.saveResp("FMAESOBE",""+idSobe,null,null,respuesta, "SII_UPLOAD");
        if(idReintento != null) {
          Database.saveReintento(idReintento, idPeticion, "0");
        }
      }
      else {
        if(Database.saveReintento(idReintento, idPeticion, "-1")) {
          //primera vez de reintento, se envia el correo
          System.out.println("Enviando Email de Aviso");
          EnvioEmail.postMail( sobre.toString() );
        }

        Database.saveResp("FMAESOBE",""+idSobe,"-2","No se pudo Enviar Sobre",null, "SII_UPLOAD");
      }
    }


    //getEstadoDTE
    if(tipoPeticion.equals("50")) {
      System.out.println("Validando Libro de Venta");
      logger.debug("Validando Libro de Venta");

      String xml = sobre.toString();
      // With three Detalle elements, total is 3 and indices 0, 1 and 2 are looked up in turn.
      int total = Util.xml_getTotal(xml, "Detalle");
      System.out.println("Hay "+total+" Detalles");
      Vector v = new Vector();

      for(int i=0; i<total; i++) {
        System.out.println("Procesando: "+i);
        String detalle = Util.xml_get(xml, "Detalle", i);
        System.out.println("Procesando: "+detalle);

        sii.init();

        //se envia al SII
        if(token == null) {
           token = sii.getToken("");

           //si no puede obtener token (se cae el SII)
           if (token == null) {
            //genera reintento
            if(Database.saveReintento(idReintento, idPeticion, "-1")) {
            }
            Database.saveResp("FMAESOBE",""+idSobe,"-1","No se pudo Generar Token",null, "SII_UPLOAD");
            return;
           }

        }

        // Both RUTs come from the envelope header, so they stay the same on every pass of the
        // loop.
        String RUTCONSULTA = Util.xml_get(xml, "RutEmisorLibro");
        String RUTCONSULTANTE = Util.xml_get(xml, "RutEnvia");
        String resp = null;

        try {
          resp =  sii.getEstadoDTE(token, detalle, RUTCONSULTA, RUTCONSULTANTE);
        } catch(Exception e) {
          resp = null;
          logger.error("Exception",e);
        }

        if(resp == null || resp.length() == 0) {
          //ws caido, se deja un reintento
          System.out.println("Web Service de Comsulta getEstadoDTE caido.");
          logger.debug("Web Service de Comsulta getEstadoDTE caido.");
          if(Database.saveReintento(idReintento, idPeticion, "-1")) {
            //primera vez de reintento, se envia el correo
            System.out.println("Enviando Email de Aviso");
            EnvioEmail.postMail( sobre.toString() );
          }
          Database.saveResp("FMAESOBE",""+idSobe,"-2","Error en Web Service de Consulta",null, "SII_UPLOAD");
          return;
        }
        else {
          System.out.println("Web Service de Comsulta getEstadoDTE ok.");
          System.out.println("resp==" + resp + ".");
        }

        String estado = Util.xml_get(resp, "ESTADO");
        String glosa = Util.xml_get(resp, "GLOSA_ESTADO");
        System.out.println("estado="+estado);


        // For this query an ESTADO of "1" is treated as an expired token. The cache is cleared and
        // the whole request is retried later, including entries already checked.
        if(estado.equals("1")) {
          System.out.println("Token Expirado");
          token = null;
          sii.token = null;
          logger.debug("Token Expirado");
          Database.saveReintento(idReintento, idPeticion, "-1");
          return;
        }
        System.out.println("Token OK");



        if(resp != null) {
          String tpoDoc = Util.xml_get(detalle, "TpoDoc");
          String folio = Util.xml_get(detalle, "NroDoc");
          // Each row is {folio, document type, state, state text}. All rows go to saveRespSii in
          // one call once the loop ends.
          String res[] = {folio,tpoDoc,estado,glosa};
          v.add(res);
        }


      }//end for
      Database.saveRespSii("0","0",v,"DTE","","SII_REV");

    }//end LIB VENTAS


    // Types 11 and 111 skip SII and email the signed envelope to the receiver. The result is
    // recorded under REC_SMTP either way, with the exception message when there is one.
    if(tipoPeticion.equals("11") ||
       tipoPeticion.equals("111")) {
       System.out.println("Enviando correo a Receptor Electronico");
       logger.debug("Enviando correo a Receptor Electronico");

       try {
         EnvioEmailReceptor.postMail( sobre.toString(), idPeticion );
         Database.saveResp("FMAESOBE",""+idSobe,"0","El Correo fue enviado",null, "REC_SMTP");
       }
       catch(Exception e) {
         e.printStackTrace();

         String msg = e.toString();
         //trata de obtener un mensaje mas claro
         if(e.getMessage() != null) {
           msg = e.getMessage();
         }

         Database.saveResp("FMAESOBE",""+idSobe,"-1","Error en Servidor SMTP: " + msg,null, "REC_SMTP");
       }
    }//end 11

    // Type 24 is sent with uploadFileAEC instead of uploadFile. The whole block is wrapped so that
    // any exception, including one from retry or notice handling, ends up as state -3 instead of
    // spreading to the loop.
    if(tipoPeticion.equals("24")) {
      sii.init();

      try {
        //se envia al SII
        if(token == null) {
           token = sii.getToken("");

           //si no puede obtener token (se cae el SII)
           if (token == null) {
            //genera reintento
            if(Database.saveReintento(idReintento, idPeticion, "-1")) {
              //primera vez de reintento, se envia el correo
              System.out.println("Enviando Email de Aviso");
              EnvioEmail.postMail( sobre.toString() );
            }
            Database.saveResp("FMAESOBE",""+idSobe,"-1","No se pudo Generar Token",null, "SII_UPLOAD");
            return;
           }
        }

        // The response is not checked for null before parsing here. A missing STATUS takes the
        // else branch and is recorded as a failed send.
        String respuesta = sii.uploadFileAEC(token, sobre.toString(), "envioAEC.xml");
        String estado = Util.get(respuesta, "STATUS");
        System.out.println("estado="+estado);
        if(estado != null && estado.equals("5")) {
          System.out.println("Token Expirado");
          token = null;
          sii.token = null;
          logger.debug("Token Expirado");
          Database.saveReintento(idReintento, idPeticion, "-1");
          return;
        }
        System.out.println("Token OK");

        if(respuesta != null && estado != null) {
          //reporta exito ?
          Database.saveResp("FMAESOBE",""+idSobe,null,null,respuesta, "SII_UPLOAD");
          if(idReintento != null) {
            Database.saveReintento(idReintento, idPeticion, "0");
          }
        }
        else {
          if(Database.saveReintento(idReintento, idPeticion, "-1")) {
            //primera vez de reintento, se envia el correo
            System.out.println("Enviando Email de Aviso");
            EnvioEmail.postMail( sobre.toString() );
          }
          Database.saveResp("FMAESOBE",""+idSobe,"-2","No se pudo Enviar Sobre",null, "SII_UPLOAD");
        }


      }
      catch(Exception e) {
        e.printStackTrace();
        logger.debug("Error en SII, no se pudo enviar");
        System.out.println("Error en SII, no se pudo enviar");
        try {
          Database.saveResp("FMAESOBE",""+idSobe,"-3","Error en SII, no se pudo enviar",null, "SII_UPLOAD");
        }
        catch(Exception x) {
          x.printStackTrace();
          logger.debug("Error en SII");
          System.out.println("Error en SII");
        }
      }
    }


    // Type 70 checks a received DTE against SII, records the result on the received-document row
    // and, once every document of the received envelope has a result, queues an acknowledgment as
    // a new type 71 request.
    if(tipoPeticion.equals("70")) {//recepcionar DTE
      System.out.println("Revisando DTE en SII");
      logger.debug("Revisando DTE en SII");
      logger.debug(sobre.toString());
      System.out.println(sobre.toString());

      // Id of the received envelope this request belongs to. It drives the completeness check and
      // the acknowledgment further down.
      int idSobreRec = Database.getIdSobreRec(""+idPeticion);

      sii.init();

      //se obtiene token
      if(token == null) {
         token = sii.getToken("");
      }
      if(token == null) {
        System.out.println("Error al obtener token");

        // Unlike uploads, no retry entry is created here. The failure is written straight to the
        // received-document row.
        Database.updateDTERec(""+idPeticion,"-1","Error al obtener token de SII");
        return ;
      }


      String xml = sobre.toString();
      String RUTCONSULTA = Util.xml_get(xml, "RUTEmisor");
      // Both consulted RUTs are the same RUTEmisor value taken from the document.
      String RUTCONSULTANTE = Util.xml_get(xml, "RUTEmisor");
      String resp = null;

      try {
        resp =  sii.getEstadoDTEReceptor(token, xml, RUTCONSULTA, RUTCONSULTANTE);
      } catch(Exception e) {
        resp = null;
        logger.error("Exception",e);

        // The failure is recorded but processing goes on with a null response, which the length
        // check further down skips, so this row is not overwritten.
        Database.updateDTERec(""+idPeticion,"-1","Error al consultar webservice de SII.");
      }

      System.out.println("Web Service de Comsulta getEstadoDTE ok.");
      System.out.println("resp==" + resp + ".");


      String estado = Util.xml_get(resp, "ESTADO");
      String glosa = Util.xml_get(resp, "GLOSA_ESTADO");
      String code = Util.xml_get(resp, "ERR_CODE");
      String glosa2 = Util.xml_get(resp, "GLOSA_ERR");
      System.out.println("estado="+estado);


      // For this web service the states 001, 002 and 003 count as an expired token. The method
      // returns without updating the row.
      if(estado != null && (estado.equals("001") ||
                            estado.equals("002") ||
                            estado.equals("003"))) {
        System.out.println("Token Expirado: "+estado);
        token = null;
        sii.token = null;
        logger.debug("Token Expirado: "+estado);
        return;
      }
      System.out.println("Token OK");



    if(resp != null && resp.length() > 0) {
        // A response without ERR_CODE leaves the row unchanged, as the existing comment notes.
        if(code==null) {
          //sin codigo de error no se actualiza
        }
        else {
          String code_sii = code;
          String glosa_sii = glosa2;

          // Code "0" is stored with an empty text. Codes 10 to 15 are folded into "0", for example
          // "12" is saved as "0" with the SII error text kept.
          if(code_sii.equals("0")) {
            glosa_sii = "";
          }

          if(code_sii.equals("10") ||
             code_sii.equals("11") ||
             code_sii.equals("12") ||
             code_sii.equals("13") ||
             code_sii.equals("14") ||
             code_sii.equals("15")) {
            code_sii = "0";
          }

          Database.updateDTERec(""+idPeticion,code_sii,glosa_sii);

          // The acknowledgment is built only when allDTERec returns true for the envelope. Until
          // then each type 70 request just records its own row.
          if(!Database.allDTERec(idSobreRec)) {
            return;
          }

          //todo ok
          //generar acuse recibo
          try {
            RespEnvio re = new RespEnvio();
            re.generaRespuesta( idSobreRec );
            String xmlRE = re.toString();

            String RUTRECIBE = Util.xml_get(xmlRE, "RutRecibe");

            // The response XML is stored first so that its new id can be passed to the queued type
            // 71 request, which this loop later picks up to sign and email.
            int idCorreo = Database.saveRespFull(idSobreRec,"",xmlRE);
            Database.savePeticion(71,0,empresa,0,0,idCorreo,RUTRECIBE);

          }
          catch(Exception e) {
            // A failure here is only logged. The row update above has already been written.
            e.printStackTrace();
            System.out.println("ERROR al generar Acuse de Recibo");
            logger.debug("ERROR al generar Acuse de Recibo");
          }
        }
      }//end esta recibido
    }


    // Types 71, 72 and 73 sign a stored response and email it to the company named in RutRecibe.
    // The result is recorded against the stored mail id.
    if(tipoPeticion.equals("71") || tipoPeticion.equals("72") ||
       tipoPeticion.equals("73")) {
      System.out.println("Acuse de Recibo");
      logger.debug("Acuse de Recibo");

      int idCorreo = Database.getIdCorreo(idPeticion);
      String xml_full = Database.getResp(""+idCorreo);

      // Prepended before signing, and prepended again to the signer's output, so the emailed
      // document starts with this declaration.
      String xml_encoding = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n";

      String xml_final = null;
      String xml_aux = null;
      if(tipoPeticion.equals("71")) {
        xml_aux = xml_encoding + xml_full;
        xml_aux = XmldSig.sign(xml_aux,"Resultado","TmstFirmaResp");
        xml_final = xml_encoding + xml_aux;
        xml_final = Util.replace(xml_final);
      }
      else if(tipoPeticion.equals("72")) {
        // Type 72 wraps the stored fragment in a RespuestaDTE root before signing, because the
        // stored XML has no root of its own.
        String root_header = "<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sii.cl/SiiDte RespuestaEnvioDTE_v10.xsd\" version=\"1.0\">\n";
        xml_aux = xml_encoding + root_header + xml_full + "</RespuestaDTE>\n";
        xml_final = xml_encoding + XmldSig.sign(xml_aux,"Resultado","TmstFirmaResp");
        xml_final = Util.replace(xml_final);
      }
      else {
        //73
        String aux = getRecibo(xml_full);
        aux = xml_encoding + aux;

        aux = XmldSig.sign(aux,"DocumentoRecibo","TmstFirmaRecibo");
        aux = setRecibo(xml_full,aux);

        aux = Util.replace(aux);

        aux = xml_encoding + aux;
        aux = XmldSig.sign(aux,"SetRecibos","TmstFirmaEnv");

        xml_final = xml_encoding + aux;
        xml_final = Util.replace(xml_final);
      }
     try {
      sobre.toString();
      String xml = xml_final;
      System.out.println("xml="+xml);
      String RUTRECIBE = Util.xml_get(xml, "RutRecibe");
      System.out.println("rut="+RUTRECIBE);

      // Address and name are looked up by the RutRecibe found in the final signed XML. An empty or
      // missing address is recorded as "-1" without trying to send.
      String email = Database.getEmailEmpresa( RUTRECIBE );
      String razon = Database.getNombreEmpresa( RUTRECIBE );
      if(email == null || email.length() == 0) {
        //no tiene correo de destinatario
        Database.saveRespCorreo(""+idCorreo,xml_final,"-1","No existe correo registrado para la empresa.");
      }
      else {

        EnvioEmailEmisor.postMail( xml_final, idPeticion, email,razon );
        Database.saveRespCorreo(""+idCorreo,xml_final,"0","El Correo fue enviado");
      }
     }
     catch(Exception e) {

         String msg = "Error en envío de correo: " + e.toString();
         //trata de obtener un mensaje mas claro
         if(e.getMessage() != null) {
           msg = "Error en Servidor SMTP: " + e.getMessage();
         }
         e.printStackTrace();
         // The stored error text is cut to 100 characters, so a 130-character message keeps only
         // its first 100.
         if(msg.length() > 100) {
           msg = msg.substring(0,100);
         }
         Database.saveRespCorreo(""+idCorreo,xml_final,"-1",msg);
    }
  }



    // Type 80 has no envelope. It asks SII, through getDTECorreo, to send again the mail for the
    // shipment IDENVIO of RUTEMI, and stores the numeric state with an optional text.
    if(tipoPeticion.equals("80")) {//getDTECorreo
      System.out.println("Solicitando Reenvio Correo en SII");
      logger.debug("Solicitando Reenvio Correo en SII");

      sii.init();

      //se obtiene token
      if(token == null) {
         token = sii.getToken("");
      }
      // Here a token failure returns without recording anything on the request.
      if(token == null) {
        System.out.println("Error al obtener token");
        return ;
      }


      String RUTCONSULTA = RUTEMI;
      String resp = null;

      try {
        resp =  sii.getDTECorreo(token, RUTCONSULTA, IDENVIO);
        System.out.println("Web Service de Comsulta getDTECorreo ok.");
        System.out.println("resp==" + resp + ".");
        String codigo_string = Util.xml_get(resp,"SII:ESTADO");
        // A missing or non-numeric SII:ESTADO makes parseInt throw, and the catch below records
        // the request as -1.
        int estadoSII = Integer.parseInt(codigo_string);
        String glosa = "";
        // The text is read only when the tag occurs after the first character of the response.
        if(resp.indexOf("SII:GLOSA") > 0) {
          glosa = Util.xml_get(resp,"SII:GLOSA");
        }
        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion), estadoSII, glosa);
      }
      catch(Exception e) {
        resp = null;
        logger.error("Exception",e);

        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion),-1,"Error al consultar webservice de SII.");
      }
    }


    // Type 81 queries getEstadoAdvDTEReceptor for a document. It writes each outcome twice, once
    // on the request and once as a retry response on its envelope.
    if(tipoPeticion.equals("81")) {//getEstadoAdvDTEReceptor
      System.out.println("Revisando DTE en SII");
      logger.debug("Revisando DTE en SII");
      logger.debug(sobre.toString());
      System.out.println(sobre.toString());

      String resp = null;
      String estado = null;
      String glosa = null;

      sii.init();
      //se obtiene token
      if(token == null) {
         token = sii.getToken("");
      }
      if(token == null) {
        System.out.println("Error al obtener token");
        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion),-1,"Error al consultar webservice de SII.");
        Database.saveRespReintento("FMAESOBE",""+idSobe,"-1","No se pudo Generar Token",null, "SII_UPLOAD");
        return ;
      }


      String xml = sobre.toString();
      String RUTCONSULTA = Util.xml_get(xml, "RUTEmisor");
      String RUTCONSULTANTE = Util.xml_get(xml, "RUTEmisor");


      try {
        resp =  sii.getEstadoAdvDTEReceptor(token, xml, RUTCONSULTA, RUTCONSULTANTE);
      } catch(Exception e) {
        resp = null;
        logger.error("Exception",e);
        e.printStackTrace();

        //ws caido
        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion),-1,"Error al consultar webservice de SII.");
        Database.saveRespReintento("FMAESOBE",""+idSobe,"-1","Error en SII al consultar getEstadoAdvDTEReceptor",null, "SII_UPLOAD");

        return;
      }

      System.out.println("Web Service de Comsulta getEstadoAdvDTEReceptor ok.");
      System.out.println("resp==" + resp + ".");


      estado = Util.xml_get(resp, "ESTADO");
      glosa = Util.xml_get(resp, "GLOSA");
      String codigo = Util.xml_get(resp, "SII:ESTADO");


      System.out.println("estado="+estado);


      // SII:ESTADO values 1 and 2 are treated as an expired token. The method returns without
      // recording, so nothing is written for this attempt.
      if(codigo != null && (codigo.equals("1") ||
                            codigo.equals("2"))) {
        System.out.println("Token Expirado: "+estado);
        token = null;
        sii.token = null;
        logger.debug("Token Expirado: "+estado);

        return;
      }
      System.out.println("Token OK");

      // Any other non-zero code is recorded as an error and also clears the cached token.
      if(codigo != null && !codigo.equals("0")) {
        //otro tipo de error
        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion),-1,"Error al consultar webservice de SII.");
        Database.saveRespReintento("FMAESOBE",""+idSobe,"-1","Error en SII al consultar getEstadoAdvDTEReceptor",null, "SII_UPLOAD");
        System.out.println("Error: "+ codigo);

        token = null;
        sii.token = null;
        logger.debug("Error en WS: "+codigo);

        return;
      }

      // A null codigo gets past both checks above and records nothing. The stored text is cut to
      // 50 characters.
      if(resp != null && resp.length() > 0 && codigo != null) {
        String glosa_sii = glosa;

        if(glosa_sii != null && glosa_sii.length() > 50) {
          glosa_sii = glosa_sii.substring(0,50);
        }

        Database.saveRespReenvioCorreo(Integer.parseInt(idPeticion),0,glosa_sii);
        Database.saveRespReintento("FMAESOBE",""+idSobe,null,null,resp, "SII_UPLOAD");
      }//end esta recibido

    }



  }


 /**
  * Returns the first Recibo element, from "<Recibo " up to and including "</Recibo>". The 9 is the
  * length of that closing tag. If either tag is absent, indexOf gives -1 and substring throws.
  */
 public static String getRecibo(String xml) {
    int ini = xml.indexOf("<Recibo ");
    int fin = xml.indexOf("</Recibo>");
    String recibo = xml.substring(ini,(fin+9));
    return recibo;
 }

 /**
  * Rebuilds the document with its first Recibo element replaced by recibo_xml, keeping everything
  * before the opening tag and after the closing tag. For "<a><Recibo x>..</Recibo></a>", the text
  * from index 3 up to the end of "</Recibo>" is swapped.
  */
 public static String setRecibo(String xml, String recibo_xml) {

    int ini = xml.indexOf("<Recibo ");
    int fin = xml.indexOf("</Recibo>");

    String aux = xml.substring(0,ini);
    aux += recibo_xml;
    aux += xml.substring(fin+9); //"</Recibo>".length();

    return aux;
 }



  /**
   * args[0] is the config path and args[1] a company code, where "00" means all companies from the
   * database. With four arguments, only the request given by args[2] and args[3] is processed.
   * Otherwise the polling thread is started.
   */
  public static void main(String[] args) throws Exception{
      String random_conf = args[0];

      String empresa = args[1];
      if(empresa.equals("00")) {
        // Config is initialised with "00" first so that the database can be reached to read the
        // company list.
        Config.init(random_conf,empresa);
        lista_empresa = Database.getEmpresas();
      }
      else {
        lista_empresa.add(empresa);
      }

      for(int i=0; i < lista_empresa.size(); i++) {
        String codEmpresa = (String) lista_empresa.get(i);

        System.out.println("("+codEmpresa+") CONFIGURANDO EMPRESA");

        Config.init(random_conf,codEmpresa);

        // A company that cannot be locked stops main entirely, before any processing starts.
        if (!Config.lock()) {
          System.out.println("ERROR: ya hay otro runMonitor ejecutandose");
          return;
        }


        //SII
        Database.checkTableMail(codEmpresa,"SII");
        //Intercambio
        Database.checkTableMail(codEmpresa,"REC");
      }


      Monitor monitor = new Monitor();
      if(args.length == 4) {
        String idPeticion = args[2];
        String tipoPeticion = args[3];

        boolean debugOn = true;
        // The provider is added here because the one-shot path skips procesa, where it is
        // registered otherwise.
        IAIK.addAsProvider(debugOn);
        // The request is taken before processing, and it runs without a retry id.
        Database.tomaPeticion(idPeticion);

        monitor.procesaPeticion(idPeticion, tipoPeticion, null);
      }
      else {
        monitor.init();
      }

  }

}
