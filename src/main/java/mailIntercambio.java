/*
 * Processes exchange mail from the mailbox set by the mail.intercambio.* properties through
 * MailIntercambio.main, once or every minute. main initialises Config from the first two
 * arguments. Exactly three arguments start a background thread that waits, then processes, in an
 * endless loop; any other count processes once.
 */
import cl.random.dte.mail.MailIntercambio;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

/**
 * 
 * Clase que procesa los correos de intercambio, una vez o periodicamente.
 *
 */
class mailIntercambio {

  private Thread thread;
  /**
   * One minute, waited before each pass including the first.
   */
  long sleepTime = 60*1000;
  static Logger logger = Logger.getLogger(mailIntercambio.class);

  void init() {
    thread = new Thread(new Runnable() {
      public void run() {
        mailIntercambio.this.procesa();
      }
    }
    );
    thread.start();
  }

  public void procesa() {
    int i = 0;
    try {
      while (true) {
        System.out.println("Esperando ("+(++i)+") ...");
        logger.debug("Esperando ("+i+") ...");
        Thread.sleep(sleepTime);
        // procesaPeticion logs its own exceptions, so a failed pass leaves the loop running; an
        // interrupt during sleep ends it.
        procesaPeticion();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void procesaPeticion() {
    try {
      MailIntercambio.main(Util.getParamConfig("mail.intercambio.host"),Util.getParamConfig("mail.intercambio.user"),Util.getParamConfig("mail.intercambio.pass"),Util.getParamConfig("mail.intercambio.store.protocol"));
    }
    catch (Exception e) {
      logger.error("Exception",e);
    }
  }

  public static void main(String[] args) {
    Config.init(args[0], args[1]);
    mailIntercambio main = new mailIntercambio();

    // Con un tercer argumento se ejecuta en forma continua
    if (args.length == 3)
      main.init();
    else
      main.procesaPeticion();
  }
}
