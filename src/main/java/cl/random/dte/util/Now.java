package cl.random.dte.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Now {

  /** Fecha y hora en formato del SII: yyyy-MM-dd'T'HH:mm:ss */
  public String getCurrentDate() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
  }

  public static String getNumber() {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }
}
