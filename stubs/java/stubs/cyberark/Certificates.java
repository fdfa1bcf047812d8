package stubs.cyberark;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes, with the JDK's keytool, the certificates the CyberArk AIM stand-in and the client authenticate each other
 * with: the stand-in's key (localhost / 127.0.0.1) and the store of the client certificates it accepts, in a
 * folder of its own; the client's key in DCT_HOME/config/ssl/appKeystore/cyberark.p12; and a Java home
 * (DCT_HOME/cyberark-jre, named by DCT_HOME/jrehome.dat) whose lib/security/cacerts trusts the stand-in.
 *
 * <pre>java stubs.cyberark.Certificates [DCT_HOME] [folder for the stand-in's stores]</pre>
 */
public class Certificates {

	public static final String SERVER_KEYSTORE = "server.p12";
	public static final String SERVER_TRUSTSTORE = "client-trust.p12";
	/** the stores' password: the home's cacertPassword and cyberarkCertificatePassword */
	public static final String PASSWORD = "changeit";

	private Certificates() {
	}

	public static void main(String[] args) throws Exception {
		Path home = Path.of(args.length > 0 ? args[0] : "home");
		Path stores = Path.of(args.length > 1 ? args[1] : "target/cyberark-stub");
		make(home, stores);
		System.out.println("CyberArk certificates made in " + home + " and " + stores);
	}

	public static void make(Path dctHome, Path stores) throws IOException, InterruptedException {
		Path clientStore = dctHome.resolve("config/ssl/appKeystore/cyberark.p12");
		Path javaHome = dctHome.resolve("cyberark-jre").toAbsolutePath();
		Path cacerts = javaHome.resolve("lib/security/cacerts");
		Path serverStore = stores.resolve(SERVER_KEYSTORE);
		Path serverTrust = stores.resolve(SERVER_TRUSTSTORE);
		for (Path file : List.of(clientStore, cacerts, serverStore, serverTrust)) {
			Files.createDirectories(file.getParent());
			Files.deleteIfExists(file);
		}
		Path serverCert = stores.resolve("server.pem");
		Path clientCert = stores.resolve("client.pem");

		keytool("-genkeypair", "-alias", "cyberark", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", serverStore.toString(),
				"-storetype", "PKCS12");
		keytool("-genkeypair", "-alias", "sydanor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=sydanor-discovery-client", "-keystore", clientStore.toString(), "-storetype", "PKCS12");
		keytool("-exportcert", "-rfc", "-alias", "cyberark", "-file", serverCert.toString(), "-keystore", serverStore.toString());
		keytool("-exportcert", "-rfc", "-alias", "sydanor", "-file", clientCert.toString(), "-keystore", clientStore.toString());
		keytool("-importcert", "-noprompt", "-alias", "cyberark", "-file", serverCert.toString(), "-keystore",
				cacerts.toString(), "-storetype", "JKS");
		keytool("-importcert", "-noprompt", "-alias", "sydanor", "-file", clientCert.toString(), "-keystore",
				serverTrust.toString(), "-storetype", "PKCS12");
		Files.writeString(dctHome.resolve("jrehome.dat"), javaHome.toString(), StandardCharsets.UTF_8);
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(List.of(args));
		command.addAll(List.of("-storepass", PASSWORD));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}
}
