/*
 * Reads the mailbox given by the mail.* properties through Mail.main, either once or every minute.
 * main initialises Config from the first two arguments. With exactly three arguments it starts a
 * thread that loops wait-then-read; otherwise it reads once.
 */
import cl.random.dte.mail.Mail;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import org.apache.log4j.Logger;

/**
 * 
 * Clase que lee los correos de mail.host, una vez o periodicamente.
 *
 */
class mail {

  private Thread thread;
  /**
   * One minute, waited before every read including the first.
   */
  long sleepTime = 60*1000;
  static Logger logger = Logger.getLogger(mail.class);

  void init() {
    thread = new Thread(new Runnable() {
      public void run() {
        mail.this.procesa();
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
        // Failures are logged inside procesaPeticion, so one failed read does not end the loop; an
        // interrupt during sleep does.
        procesaPeticion();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void procesaPeticion() {
    try {
      Mail.main(Util.getParamConfig("mail.host"), Util.getParamConfig("mail.user"), Util.getParamConfig("mail.pass"), Util.getParamConfig("mail.store.protocol"));
    }
    catch (Exception e) {
      logger.error("Exception",e);
    }
  }

  public static void main(String[] args) {
    Config.init(args[0], args[1]);
    mail main = new mail();

    // Con un tercer argumento se ejecuta en forma continua
    if (args.length == 3)
      main.init();
    else
      main.procesaPeticion();
  }
}
