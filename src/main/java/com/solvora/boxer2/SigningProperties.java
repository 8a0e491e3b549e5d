/*
 * Loads and saves a properties file that holds a keystore path, a keystore password, a key alias
 * and a key password. The two passwords can be encrypted under a key that PBKDF2 derives from a
 * user password. load(File, String) reads the "encryption-info" entry, derives the key, decrypts
 * both passwords and checks them against a stored checksum, throwing PasswordRequiredException
 * when the password is missing or wrong. load(File, PasswordReader) catches that exception and
 * keeps prompting, adding the time spent waiting to a shared static counter. save writes the
 * entries back, encrypted with a fresh random IV and salt, or in plain text.
 */
package com.solvora.boxer2;

import com.solvora.crypto.PBKDF2;
import com.solvora.mime.Base64;

import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SigningProperties {
	// ------------------------------------------------------------------------
	// Public static methods:
	public static void resetInteractiveTime() {
		// Clears the static total of time spent waiting for passwords; each prompt in loadGUI and
		// loadCLI adds to it, and nothing else sets it to zero.
		SigningProperties.interactiveTime = 0;
	}
	public static long getInteractiveTime() {
		// Milliseconds summed over every prompt since the last reset, across all loads, since the
		// counter is static.
		return interactiveTime;
	}

	/**
	 * Load a file into a SigningProperties object; if the file is encrypted
	 * and the password is missing or wrong, keep asking until the user gives
	 * up.
	 *
	 * @param file The configuration file to load.
	 * @param passwordReader Source of passwords, or null to ask on the console.
	 * @return The SigningProperties object, or null if no password was given.
	 */
	public static SigningProperties load(File file, PasswordReader passwordReader) {
		if (passwordReader == null) {
			return loadCLI(file);
		}

		return loadGUI(file, passwordReader);
	}

	private static SigningProperties loadGUI(File file, PasswordReader passwordReader) {
		// The first try uses a null password, so an unencrypted file loads without a prompt. An
		// encrypted file throws, which leads to the first prompt, and each wrong password throws
		// the same exception and loops again.
		String password = null;
		while (true) {
			try {
				return load(file, password);
			} catch (PasswordRequiredException x) {
				long start = System.currentTimeMillis();
				password = passwordReader.readPassword();
				interactiveTime += System.currentTimeMillis() - start;
				// A null from the reader means the user gave up, so the whole load yields null.
				if (password == null) {
					return null;
				}
			} catch (NoClassDefFoundError x) {
				x.printStackTrace();
				System.exit(0);
			}
		}
	}

	private static SigningProperties loadCLI(File file) {
		String password = null;
		Console console = null;
		while (true) {
			try {
				SigningProperties rval = load(file, password);
				// Printed only when a password was actually used and accepted.
				if (password != null) System.out.println("OK");
				return rval;
			} catch (PasswordRequiredException x) {
				// The console is fetched lazily, so an unencrypted file needs none. Its being null
				// marks the first failure, a missing password, so only later failures report an
				// incorrect one.
				if (console == null) {
					console = System.console();
					if (console == null) {
						System.err.println("No Console available, cannot ask for password!");
						return null;
					}
				} else {
					System.out.println("Password incorrect!");
				}

				long start = System.currentTimeMillis();
				// The format string starts with the ASCII bell character before the prompt;
				// readPassword returns null at end of input, and an empty answer is also taken as
				// giving up.
				char[] pwd = console.readPassword("\007%s", "Password: ");
				interactiveTime += System.currentTimeMillis() - start;
				if (pwd == null || pwd.length == 0) return null;
				password = new String(pwd);
			} catch (NoClassDefFoundError x) {
				x.printStackTrace();
				System.exit(0);
			}
		}
	}

	public static SigningProperties load(File file) throws PasswordRequiredException {
		return load(file, (String) null);
	}

	public static SigningProperties load(File file, String password) throws PasswordRequiredException {
		Properties p = new Properties();
		// Any IOException, including a missing file, leaves p empty, so every entry below falls
		// back to its default.
		try (InputStream is = new FileInputStream(file)) {
			p.load(is);
		} catch (IOException x) {
			// a missing or unreadable file yields empty properties
		}

		Cipher        cipher = null;
		byte[]        iv     = null;
		byte[]        salt   = null;
		SecretKeySpec secret = null;

		{
			String  s               = p.getProperty("encryption-info", "");
					s               = s.trim();
			// Any non-blank encryption-info marks the file as encrypted.
			boolean fileIsEncrypted = (s.length() > 0);
			if (fileIsEncrypted) {
				// Expected form is "cipher,iv,salt,PBKDF2", with IV and salt in Base64. For
				// "A,B,C,PBKDF2" the commas fall at 1, 3 and 5, giving the parts "A", "B", "C" and
				// "PBKDF2"; fewer than three commas leaves comma3 at -1.
				int comma1 = s.indexOf(",");
				int comma2 = s.indexOf(",", comma1 + 1);
				int comma3 = s.indexOf(",", comma2 + 1);
				if (comma3 < 0) {
					throw new IllegalArgumentException(
							"The file contents seem encrypted, but some required information is missing or malformed: "
							+ file);
				}

				if (comma2 > -1) {
					// The format is checked before the password, so a malformed entry fails even
					// when no password is given.
					if (password == null) {
						throw new PasswordRequiredException(
								"Cannot access encrypted contents of file without password: "
								+ file);
					}

					String cryptProvider = s.substring(0, comma1).trim();
					iv = Base64.decode(s.substring(comma1 + 1, comma2).getBytes());

					salt = Base64.decode(s.substring(comma2 + 1, comma3).getBytes());

					String keyDeriveProvider = s.substring(comma3 + 1);
					if (!"PBKDF2".equals(keyDeriveProvider)) {
						throw new IllegalArgumentException(
								"The file contents seem encrypted, but some required information is missing or malformed: "
								+ file);
					}

					try {
						int keySize;
						// This mapping must match the one in save so the same key size is derived.
						// "AES" and "AES/CBC/NoPadding" are both read with PKCS5 padding and a
						// 32-byte key, Blowfish names use a 16-byte key, and any other name, such
						// as "AES/CBC/PKCS5Padding" as save writes it, goes straight to
						// getInstance with a 32-byte key.
						switch (cryptProvider) {
						case "AES":
						case "AES/CBC/NoPadding":
							cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
							keySize = 256 / 8;
							break;
						case "Blowfish/CFB/NoPadding":
						case "Blowfish":
							cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
							keySize = 128 / 8;
							break;
						default:
							cipher = Cipher.getInstance(cryptProvider);
							keySize = 256 / 8;
							break;
						}

						// Same salt, 1024 iterations and key size as save used, so the same
						// password yields the same key.
						byte[] keyData = PBKDF2.deriveKey(password.getBytes(utf8), salt, 1024, keySize);
						String algo    = cipher.getAlgorithm();
						int    slash   = algo.indexOf("/");
						// The key algorithm is the part of the transformation before the first
						// slash, e.g. "Blowfish/CFB/NoPadding" gives "Blowfish".
						String keyAlgo = (slash < 0) ? algo : algo.substring(0, slash);

						secret = new SecretKeySpec(keyData, keyAlgo);
					} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException x) {
						IllegalArgumentException x2 = new IllegalArgumentException(
								"The file contents seem encrypted, but some required information is missing or malformed: "
								+ file);
						x2.initCause(x);
						throw x2;
					}
				}
			}
		}

		String keystoreFilename = p.getProperty("keystore-file", "~/.keystore");

		String keystorePassword = p.getProperty("keystore-pass");
		// Only decrypted when the file is encrypted; otherwise the stored value is already the
		// plain password.
		if ((cipher != null) && (keystorePassword != null)) {
			try {
				keystorePassword = new String(decrypt(Base64.decode(keystorePassword.getBytes()), cipher, iv, secret), utf8);
			} catch (BadPaddingException x) {
				// Under a padding, a wrong password mostly shows as bad padding.
				throw new PasswordRequiredException("Wrong password");
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException x) {
				IllegalArgumentException x2 = new IllegalArgumentException(
						"The file contents seem encrypted, but some required information is missing or malformed: "
						+ file);
				x2.initCause(x);
				throw x2;
			}
		}

		// When no alias is stored, the operating system user name is used.
		String keyAlias = p.getProperty("key-alias", System.getProperty("user.name"));

		String keyPassword = p.getProperty("key-pass");
		if ((cipher != null) && (keyPassword != null)) {
			// Files saved before key-pass-iv was written used one IV for both passwords
			String keyIv = p.getProperty("key-pass-iv");
			try {
				// Without a key-pass-iv entry the main IV from encryption-info decrypts the key
				// password.
				keyPassword = new String(decrypt(Base64.decode(keyPassword.getBytes()), cipher, (keyIv == null) ? iv : Base64.decode(keyIv.getBytes()), secret), utf8);
			} catch (BadPaddingException x) {
				// Under a padding, a wrong password mostly shows as bad padding.
				throw new PasswordRequiredException("Wrong password");
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException x) {
				IllegalArgumentException x2 = new IllegalArgumentException(
						"The file contents seem encrypted, but some required information is missing or malformed: "
						+ file);
				x2.initCause(x);
				throw x2;
			}
		}

		// Under CFB without padding, a wrong key decrypts to garbage without an exception, so this
		// checksum is the check that catches a wrong password there. The unsalted SHA-256 and the
		// salted PBKDF2 form of "keystorePassword\nkeyPassword" are both accepted.
		if (cipher != null) {
			try {
				String         checkStr = keystorePassword + "\n" + keyPassword;
				MessageDigest  md       = MessageDigest.getInstance("SHA-256");
				byte[]         digest   = md.digest(checkStr.getBytes(utf8));
				String         checkHash = new String(Base64.encode(digest));
				String         saltedHash = new String(Base64.encode(PBKDF2.deriveKey(checkStr.getBytes(utf8), salt, 1024, 256 / 8)));
				// Files saved before the salted checksum carry a plain SHA-256 one
				String         stored   = p.getProperty("encryption-checksum");
				if (!checkHash.equals(stored) && !saltedHash.equals(stored)) {
					throw new PasswordRequiredException("Wrong password");
				}
			} catch (NoSuchAlgorithmException | InvalidKeyException x) {
				// If the hash cannot be computed, the trace is printed and loading goes on without
				// the check.
				x.printStackTrace();
			}
		}

		SigningProperties rval = new SigningProperties(p, keystoreFilename, keystorePassword, keyAlias, keyPassword, cipher);
		// Kept so getPassword can return the password that opened the file; it stays null for a
		// plain file.
		rval.password = password;
		return rval;
	}

	private String keystoreFilename;
	private String keystorePassword;
	private String keyAlias;
	private String keyPassword;
	/**
	 * Null when the file was loaded without encryption.
	 */
	private Cipher cipher;
	private String password;

	public String getKeystoreFilename() {
		return keystoreFilename;
	}
	public void setKeystoreFilename(String file) {
		this.keystoreFilename = file;
	}
	public String getKeystorePassword() {
		return keystorePassword;
	}
	public void setKeystorePassword(String password) {
		this.keystorePassword = password;
	}
	public String getKeyAlias() {
		return keyAlias;
	}
	public void setKeyAlias(String alias) {
		this.keyAlias = alias;
	}
	public String getKeyPassword() {
		return keyPassword;
	}
	public void setKeyPassword(String password) {
		this.keyPassword = password;
	}
	public Cipher getCipher() {
		return cipher;
	}
	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}
	public String getPassword() {
		return password;
	}
	private Properties getProperties() {
		return properties;
	}

	public void save(File file, String cryptAlgo, String password) throws IOException {
		// Writes into the same Properties object that load filled, so entries this class does not
		// know about are kept.
		Properties p = getProperties();

		// Encryption needs both an algorithm and a password; otherwise the passwords are stored in
		// plain text.
		if ((cryptAlgo != null) && (password != null)) {
			try {
				Cipher cipher;
				int saltSize;
				int keySize;
				// saltSize is really the IV length and follows the cipher block size: 16 bytes for
				// AES and 8 for Blowfish.
				switch (cryptAlgo) {
				case "AES":
				case "AES/CBC/NoPadding":
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					saltSize = 16;
					keySize = 256 / 8;
					break;
				case "Blowfish/CFB/NoPadding":
				case "Blowfish":
					cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
					saltSize = 8;
					keySize = 128 / 8;
					break;
				default:
					cipher = Cipher.getInstance(cryptAlgo);
					saltSize = 16;
					keySize = 256 / 8;
				}

				byte[] iv     = randomData(new byte[saltSize]);
				byte[] keyIv  = randomData(new byte[saltSize]);
				// The salt is always 16 bytes and serves both key derivation and the checksum.
				byte[] salt   = randomData(new byte[16]);
				byte[] keyVec = PBKDF2.deriveKey(password.getBytes(utf8), salt, 1024, keySize);

				String algo    = cipher.getAlgorithm();
				int    slash   = algo.indexOf("/");
				String keyAlgo = (slash < 0) ? algo : algo.substring(0, slash);

				SecretKeySpec secret = new SecretKeySpec(keyVec, keyAlgo);

				// A salted, slow hash, so the checksum gives no quicker way to guess the passwords
				String        checkStr = getKeystorePassword() + "\n" + getKeyPassword();
				byte[]        digest   = PBKDF2.deriveKey(checkStr.getBytes(utf8), salt, 1024, 256 / 8);
				p.put("encryption-checksum", new String(Base64.encode(digest)));

				// Each password has an IV of its own, so no key and IV pair encrypts twice
				p.put("keystore-pass",  new String(Base64.encode(encrypt(getKeystorePassword().getBytes(utf8), cipher, iv, secret))));
				p.put("key-pass",       new String(Base64.encode(encrypt(getKeyPassword()     .getBytes(utf8), cipher, keyIv, secret))));
				p.put("key-pass-iv",    new String(Base64.encode(keyIv)));
				// The name written is cipher.getAlgorithm(), e.g. "AES/CBC/PKCS5Padding", which
				// load passes straight back to getInstance.
				p.put("encryption-info",
						cipher.getAlgorithm() + ","
						+ new String(Base64.encode(iv)) + ","
						+ new String(Base64.encode(salt)) + ","
						+ "PBKDF2"
						);
			} catch (
					NoSuchAlgorithmException           |
					NoSuchPaddingException             |
					InvalidKeyException                |
					InvalidAlgorithmParameterException |
					IllegalBlockSizeException          |
					BadPaddingException                x) {
				IllegalArgumentException x2 = new IllegalArgumentException(
						"The file contents seem encrypted, but some required information is missing or malformed: "
						+ file);
				x2.initCause(x);
				throw x2;
			}
		} else {
			// Dropping these entries makes load treat the file as unencrypted.
			p.remove("encryption-info");
			p.remove("encryption-checksum");
			p.remove("key-pass-iv");
			p.put("keystore-pass", getKeystorePassword());
			p.put("key-pass",      getKeyPassword());
		}
		p.put("keystore-file", getKeystoreFilename());
		p.put("key-alias",     getKeyAlias());

		try (
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				) {
			// Properties.store adds the comment and a timestamp line, and escapes the values.
			p.store(bos,
				"Saved by Boxer 2.0, edit with caution, do not distribute!");
		}
	}

	private static byte[] randomData(byte[] a) {
		// Fills the given array in place and returns it, so a call can create and fill in one
		// expression.
		new SecureRandom().nextBytes(a);
		return a;
	}

	/**
	 * The loaded Properties object is kept so save can write back every entry it contains.
	 */
	private SigningProperties(Properties properties, String keystoreFilename, String keystorePassword, String keyAlias, String keyPassword, Cipher cipher) {
		this.properties       = properties;
		this.keystoreFilename = keystoreFilename;
				setKeystorePassword(keystorePassword);
				setKeyAlias(keyAlias);
				setKeyPassword(keyPassword);
				setCipher(cipher);
	}

	// Crypto stuff:

	private final static Charset utf8 = Charset.forName("UTF-8");

	/**
	 * The cipher is re-initialised on each call, so one Cipher instance serves both passwords one
	 * after another. A padded cipher with the wrong key usually ends in BadPaddingException from
	 * doFinal.
	 */
	private static byte[] decrypt(byte[] input, Cipher cipher, byte[] iv, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

		byte[] plainText = cipher.doFinal(input);

		return plainText;
	}

	private static byte[] encrypt(byte[] input, Cipher cipher, byte[] iv, Key key) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

		byte[] cipherText = cipher.doFinal(input);

		return cipherText;
	}
	private final Properties properties;

	/**
	 * Returns the password typed by the user, or null to give up on loading.
	 */
	public interface PasswordReader {
		public String readPassword();
	}

	/**
	 * Thrown both when an encrypted file is opened without a password and when the password is
	 * wrong; the loaders retry on either.
	 */
	static class PasswordRequiredException extends Exception {
		private static final long serialVersionUID = 8734151065268930096L;

		PasswordRequiredException(String message) {
			super(message);
		}
	}

	private static long interactiveTime = 0;
}
