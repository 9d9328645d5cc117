/*
 * Keeps the current company as the static pair random_conf/empresa, which means one company at a
 * time per JVM. init loads that company's config.properties once per directory into a cache and
 * configures log4j. getProperties serves the cached set to Util.getParamConfig. Until init has
 * run, every lookup sees an empty set. The class also holds a per-company monitor lock file and
 * reports certificate data read through XmldSig.
 */
package cl.random.dte.util;

import cl.random.dte.sign.XmldSig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configuracion de cada empresa: <random_conf>/<empresa>/config.properties
 */
public class Config {
  static Logger logger = Logger.getLogger(Config.class);

  /**
   * Stays null until init runs. XmldSig checks it before looking for a keystore in the database or
   * the company directory.
   */
  public static String random_conf = null;
  public static String empresa = null;

  /**
   * Maps "<random_conf>/<empresa>" to its Properties. A failed read still caches the (empty or
   * partial) set, so the file is not read again in this process.
   */
  static Hashtable empresas = new Hashtable();
  /**
   * Maps each lock file path to its FileLock. Entries are never removed.
   */
  static Hashtable locks = new Hashtable();
  /**
   * Ensures BasicConfigurator runs only once, since each call adds another console appender and
   * log lines would repeat.
   */
  static boolean basicLog = false;

  /**
   * Always switches the current company, even when its properties are already cached. Logging is
   * reconfigured on every call.
   */
  public static void init(String randomConf, String emp) {
    random_conf = randomConf;
    empresa = emp;
    if (!empresas.containsKey(getRandomConfEmpresa())) {
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(getRandomConfEmpresa() + "/config.properties")) {
        props.load(in);
      } catch (Exception e) {
        logger.error("No se pudo leer " + getRandomConfEmpresa() + "/config.properties", e);
      }
      empresas.put(getRandomConfEmpresa(), props);
    }
    configureLog();
  }

  /** Propiedades de la empresa actual (Config.empresa). */
  public static Properties getProperties() {
    // Returns a new empty set before init, so Util.getParamConfig yields null for every key.
    if (random_conf == null || empresa == null) {
      return new Properties();
    }
    Properties props = (Properties) empresas.get(getRandomConfEmpresa());
    if (props == null) {
      init(random_conf, empresa);
      props = (Properties) empresas.get(getRandomConfEmpresa());
    }
    return props;
  }

  public static void configureLog() {
    // A company log4j.properties, when present, wins and is reapplied on each call; otherwise the
    // console fallback is set up only once.
    File log = new File(getRandomConfEmpresa() + "/log4j.properties");
    if (log.exists()) {
      PropertyConfigurator.configure(log.getPath());
    } else if (!basicLog) {
      BasicConfigurator.configure();
      basicLog = true;
    }
  }

  public static String getRandomConfEmpresa() {
    return random_conf + "/" + empresa;
  }

  /**
   * Uses app.instancia when it is non-empty, then the host name, then "localhost" if the lookup
   * fails.
   */
  public static String getInstanciaConf() {
    String instancia = Util.getParamConfig("app.instancia");
    if (instancia != null && instancia.length() > 0) {
      return instancia;
    }
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  /** Un solo Monitor por empresa: el candado dura lo que dura el proceso. */
  public static boolean lock() {
    // A repeat call in the same process returns true without touching the file again; this also
    // avoids the OverlappingFileLockException a second tryLock in the same JVM would raise.
    // tryLock returns null when another process holds the lock. On success the file stays open,
    // since closing its channel would release the lock; on failure it is closed.
    String path = getRandomConfEmpresa() + "/monitor.lock";
    if (locks.containsKey(path)) {
      return true;
    }
    RandomAccessFile file = null;
    try {
      file = new RandomAccessFile(path, "rw");
      FileLock lock = file.getChannel().tryLock();
      if (lock != null) {
        locks.put(path, lock);
        return true;
      }
    } catch (Exception e) {
      logger.error("Exception", e);
    }
    try {
      if (file != null) {
        file.close();
      }
    } catch (Exception x) {
      logger.debug("Exception", x);
    }
    return false;
  }

  public static String getSubjectCert() {
    return XmldSig.getCert().getSubjectX500Principal().toString();
  }

  /**
   * Expiry date of the keystore certificate, as a ten-character yyyy-MM-dd string.
   */
  public static String getExpiraCert() {
    return getExpiraCert("yyyy-MM-dd");
  }

  public static String getExpiraCert(String fmt) {
    return new SimpleDateFormat(fmt).format(XmldSig.getCert().getNotAfter());
  }

  /**
   * Overwrites the file with the single key cert.expira. Write errors are logged, not thrown.
   */
  public static void savePropertyFile(String file, String expira) {
    Properties props = new Properties();
    props.setProperty("cert.expira", expira);
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    } catch (Exception e) {
      logger.error("Exception", e);
    }
  }
}
