/*
 * Tests signing a built JAR. Each test starts from a fixture project App with signing switched on,
 * its App.jar already assembled and written, and a fresh keystore made by keytool with alias me.
 * Tests call Builder.signJAR and check the result with jarsigner -verify. Signing credentials come
 * from a properties file that the properties helper writes and sets on the project. Some tests
 * re-save that file encrypted through SigningProperties, or fill it in through the Swing
 * SigningPropertiesEditor. Dialog tests find components and act on the event dispatch thread
 * through the Gui helpers.
 */
package com.solvora.boxer2;

import static com.solvora.boxer2.Gui.button;
import static com.solvora.boxer2.Gui.find;
import static com.solvora.boxer2.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.boxer2.swing7.PasswordReaderGUI;
import com.solvora.boxer2.swing7.SigningPropertiesEditor;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing with jarsigner and the signing properties file.
 */
class SigningTest {
	/**
	 * JUnit gives each test a fresh directory, so the JAR, the keystore and the properties files
	 * are never shared between tests.
	 */
	@TempDir
	Path tmp;
	Fixture fixture;
	Project app;
	File jar;
	File keystore;

	@BeforeEach
	void setUp() throws Exception {
		fixture = new Fixture(tmp);
		app = fixture.project("App");
		app.setSignJAR(true);
		jar = tmp.resolve("App.jar").toFile();
		// Builds App into a work folder and writes App.jar, so each test has a JAR to sign and
		// verify.
		Builder.writeJAR(app, jar, Builder.assemble(app, tmp.resolve("work").toFile(), new ArrayList<>()));
		keystore = tmp.resolve("ks.p12").toFile();
		// The store password storepass1 and the alias me are repeated in the properties helper
		// below, so the two places must change together.
		Fixture.run(Fixture.jdkTool("keytool"), "-genkeypair", "-keystore", keystore.toString(), "-storepass",
				"storepass1", "-alias", "me", "-dname", "CN=Test", "-keyalg", "RSA", "-validity", "30");
		// Setup stops here if checkJarsigner rejects the JDK's jarsigner.
		assertTrue(Builder.checkJarsigner(Fixture.jdkTool("jarsigner")));
	}

	@AfterEach
	void tearDown() throws Exception {
		// Runs after every test, failed ones included, so windows a test left open do not carry
		// over into the next one.
		Gui.disposeAll();
	}

	/**
	 * Writes plain, unencrypted properties that match the keystore from setUp and points the
	 * project at the file. Tests that need encryption re-save it afterwards.
	 */
	private File properties(final String name) throws Exception {
		final File file = tmp.resolve(name).toFile();
		Files.writeString(file.toPath(), "keystore-file=" + keystore + "\nkeystore-pass=storepass1\nkey-alias=me\nkey-pass=storepass1\n");
		app.setSigningPropertiesFile(file.toString());
		return file;
	}

	/**
	 * A signed, intact JAR makes this output contain "jar verified.".
	 */
	private String verify() throws Exception {
		return Fixture.run(Fixture.jdkTool("jarsigner"), "-verify", jar.toString());
	}

	@Test
	void signsJarWithJarsignerFromThePropertiesFile() throws Exception {
		properties("signing.properties");
		// A null password reader is enough here because the file holds plain passwords.
		Builder.signJAR(app, jar, null);
		assertTrue(verify().contains("jar verified."));
	}

	@Test
	void encryptedPropertiesAskThePasswordInADialogUntilItIsRight() throws Exception {
		final File file = properties("signing.properties");
		// Re-saves the same values encrypted with Blowfish under the password pw, so signing now
		// needs that password.
		SigningProperties.load(file).save(file, "Blowfish", "pw");
		assertFalse(Files.readString(file.toPath()).contains("storepass1"));
		final Properties saved = new Properties();
		saved.load(new StringReader(Files.readString(file.toPath())));
		assertNotEquals(saved.getProperty("keystore-pass"), saved.getProperty("key-pass"), "equal passwords under one IV");
		// SHA-256 of the two plain passwords joined by a newline; the stored encryption-checksum
		// must differ from it.
		final byte[] plainHash = MessageDigest.getInstance("SHA-256").digest("storepass1\nstorepass1".getBytes());
		assertNotEquals(Base64.getEncoder().encodeToString(plainHash), saved.getProperty("encryption-checksum"));
		final JTextArea owner = onEdt(JTextArea::new);
		// Signing runs on its own thread because it waits while the PasswordReaderGUI dialog asks
		// for the password, and the test thread is the one that answers.
		final Thread signing = new Thread(() -> Builder.signJAR(app, jar, new PasswordReaderGUI(owner)));
		signing.start();
		// The wrong answer must make the dialog ask again; the second answer, pw, lets signing go
		// on.
		Gui.answer("wrong", "Okay");
		Gui.answer("pw", "Okay");
		// Waits at most 30 seconds; the verify below shows whether signing finished.
		signing.join(30000);
		assertTrue(verify().contains("jar verified."));
	}

	@Test
	void propertiesSavedWithOneIvAndAPlainChecksumStillLoad() throws Exception {
		final File file = tmp.resolve("old.properties").toFile();
		// The values are written as they stand, with '=' escaped as Properties requires; both
		// passwords carry the same stored text, and the file must still decrypt with pw.
		Files.writeString(file.toPath(), "key-pass=J1jmq0Gjj0RbEA\\=\\=\nkey-alias=me\nkeystore-pass=J1jmq0Gjj0RbEA\\=\\=\n"
				+ "encryption-info=Blowfish/CFB/NoPadding,UlaVDDulwKQ\\=,5TGBwB+yGbguzzhbyLiCsQ\\=\\=,PBKDF2\n"
				+ "encryption-checksum=q5deKAYIIEUA0NVk6T3mW76XlzI/1Sq5Qfk+dTnMjxI\\=\n");
		final SigningProperties read = SigningProperties.load(file, "pw");
		assertEquals("storepass1", read.getKeystorePassword());
		assertEquals("storepass1", read.getKeyPassword());
	}

	@Test
	void jarsignerFailureIsAnErrorAndNoSigningIsReported() throws Exception {
		final File file = properties("signing.properties");
		// An alias the keystore lacks makes jarsigner itself fail.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("key-alias=me", "key-alias=nobody"));
		final List<LogRecord> records = new ArrayList<>();
		// Collects every record logged through Util.logger() while signing runs.
		final Handler handler = new Handler() {
			@Override
			public void publish(final LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Util.logger().addHandler(handler);
		try {
			Builder.signJAR(app, jar, null);
		} finally {
			// Removed in finally, so the handler stops collecting even when signJAR throws.
			Util.logger().removeHandler(handler);
		}
		// The jarsigner exit must be logged as SEVERE, and no "Finished signing" message may
		// follow it.
		assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("jarsigner exited")));
		assertFalse(records.stream().anyMatch(r -> r.getMessage().startsWith("Finished signing")));
	}

	@Test
	void wrongOrMissingPasswordIsRefused() throws Exception {
		final File file = properties("signing.properties");
		SigningProperties.load(file).save(file, "AES", "pw");
		// Both a wrong password and no password throw PasswordRequiredException.
		assertThrows(SigningProperties.PasswordRequiredException.class, () -> SigningProperties.load(file, "bad"));
		assertThrows(SigningProperties.PasswordRequiredException.class, () -> SigningProperties.load(file));
		// A supplier that answers null makes load return null instead of throwing.
		assertEquals(null, SigningProperties.load(file, () -> null));
		// The same null-answering reader passed to signJAR must leave the JAR unverifiable.
		Builder.signJAR(app, jar, () -> null);
		assertFalse(Fixture.run(Fixture.jdkTool("jarsigner"), "-verify", jar.toString()).contains("jar verified."));
	}

	@Test
	void editorWritesSigningPropertiesEncryptedWithAes() throws Exception {
		final File file = tmp.resolve("edited.properties").toFile();
		// Builds and shows the editor on the event dispatch thread; the dialog is returned so its
		// visibility can be checked after Accept.
		final JDialog dialog = onEdt(() -> {
			final JDialog d = new JDialog();
			d.add(new SigningPropertiesEditor(file, d));
			d.pack();
			d.setVisible(true);
			return d;
		});
		// Encryption is switched on before the algorithm and the encrypting passwords are filled
		// in.
		final AbstractButton encrypt = button("Encrypt passwords in signing properties file");
		onEdt(() -> {
			encrypt.doClick();
			return null;
		});
		// Any JComboBox matches, and the test expects the algorithm selector to be the one found.
		final JComboBox<?> algorithm = find(JComboBox.class, c -> true);
		onEdt(() -> {
			algorithm.setSelectedItem("AES/CBC/NoPadding");
			return null;
		});
		// Fields are found by the start of their tool tips; some tips begin with <html>, so the
		// prefix must include it.
		type("The filename for the keystore file.", keystore.toString());
		type("<html>The password for the keystore file.", "storepass1");
		type("The alias/name for the key in the keystore", "me");
		type("<html>The password for the signing key.", "key-pass-2");
		type("The password to use for encrypting", "pw");
		type("The same password as above", "pw");
		final AbstractButton accept = button("Accept");
		onEdt(() -> {
			accept.doClick();
			return null;
		});
		// Accept must close the dialog once every field is filled.
		assertFalse(dialog.isVisible());

		final SigningProperties read = SigningProperties.load(file, "pw");
		assertNotNull(read.getCipher());
		assertEquals(keystore.toString(), read.getKeystoreFilename());
		assertEquals("storepass1", read.getKeystorePassword());
		assertEquals("me", read.getKeyAlias());
		assertEquals("key-pass-2", read.getKeyPassword());
		// The key password must not appear as plain text in the saved file.
		assertFalse(Files.readString(file.toPath()).contains("key-pass-2"));
	}

	/**
	 * Finds the text component whose tool tip starts with the given prefix and sets its text on
	 * the event dispatch thread.
	 */
	private static void type(final String toolTip, final String text) throws Exception {
		final JTextComponent field = find(JTextComponent.class,
				f -> f.getToolTipText() != null && f.getToolTipText().startsWith(toolTip));
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}
}
