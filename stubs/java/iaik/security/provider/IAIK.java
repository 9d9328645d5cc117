// Stand-in for IAIK-JCE (not served by any registry): registers a provider named "IAIK".
// The JDK's own providers do the cryptographic work.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", "1.0", "Stand-in for IAIK-JCE");
  }

  public static void addAsProvider(boolean debug) {
    if (Security.getProvider("IAIK") == null) {
      Security.addProvider(new IAIK());
    }
  }
}
