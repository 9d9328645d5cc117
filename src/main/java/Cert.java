import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Properties;

/**
 * Command-line tool that copies the private key and certificates of a PKCS#12 file into a new JKS
 * keystore.
 */
class Cert {

	public static void main(String[] args) {
		// Arguments in order: .p12 file, its password, entry alias, destination keystore file.
		getAlmacCertP12(new File(args[0]), args[1], args[2], new File(args[3]));
	}

	/**
	 * @param file
	 *            Ruta al archivo .p12 (ex-pfx).
	 * @param password
	 *            Clave para abrir el archivo p12.
	 * @return El nombre de alias en el Keystore, null si no se pudo crear.
	 */
	public static String getAlmacCertP12(File file, String password, String alias, File dst) {
		String ret = alias;

		try (FileInputStream fis = new FileInputStream(file)) {

			// Creamos una instancia del certificado PKCS#12
			PKCS12 pkcs12 = new PKCS12(fis);

			// Decodificar mediante password
			pkcs12.decrypt(password.toCharArray());

			addToKeyStore(pkcs12.getKeyBag().getPrivateKey(), CertificateBag.getCertificates(pkcs12
					.getCertificateBags()), alias, dst);

		} catch (Exception e) {
			System.out.println("Error creating new IAIK KeyStore!");
			e.printStackTrace();
			// Any failure, including reading config.properties or writing the keystore, ends here
			// and makes the result null.
			ret = null;
		}

		return ret;
	}

	/**
	 * Genera el Keystore JKS desde el archivo p12(pfx), con la clave keystore.pass
	 * del config.properties de la carpeta de la empresa donde queda el keystore.
	 */
	public static void addToKeyStore(PrivateKey key, X509Certificate[] certChain,
			String entryAlias, File ksfile) throws Exception {
		// Cargar configuraciones
		Properties conf = new Properties();
		// config.properties must sit in the same directory as the destination keystore, not in the
		// working directory.
		try (FileInputStream in = new FileInputStream(new File(ksfile.getAbsoluteFile().getParentFile(), "config.properties"))) {
			conf.load(in);
		}
		// keystore.pass protects both the key entry and the file; if it is missing, sp is null and
		// toCharArray throws.
		String sp = conf.getProperty("keystore.pass");

		// Keystore Algorithm = JKS
		KeyStore jks = KeyStore.getInstance("JKS");
		// The keystore starts empty, so the written file holds only this one entry and replaces
		// any existing keystore.
		jks.load(null, null);

		System.out.print("Agregando nuevo registro en Keystore... ");

		// Insertamos nuestro registro de clave privada.
		jks.setKeyEntry(entryAlias, key, sp.toCharArray(), certChain);

		// Generamos el archivo Keystore JKS.
		FileOutputStream jks_output = new FileOutputStream(ksfile);
		jks.store(jks_output, sp.toCharArray());
		jks_output.close();
		System.out.println("OK.");
	}

}
