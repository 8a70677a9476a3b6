/*
 * Unit tests for CertSDK that share one pair of 2048-bit RSA key pairs and one self-signed root
 * certificate, all built once before any test runs. Keys are handed to CertSDK either as key
 * objects or as Base64 of their encoded form, via Base64Utils. User certificates are issued with
 * the root private key and written as a PFX into a per-test temporary folder, then read back as
 * PKCS12 to check the stored entry. The tests cover certificate issuing, signing, key parsing and
 * encryption round trips.
 */
package cn.com.torromex.param.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.torromex.param.utils.Base64Utils;

/**CertSDK测试
 */
public class CertSDKTest {

	private static final String ROOT_DN = "C=CN,O=SCCA,CN=测试根证书";
	/**
	 * The root DN is also passed as the issuer name when a user certificate is issued, so the user
	 * certificate's issuer must equal the root certificate's subject.
	 */
	private static final String USER_DN = "C=CN,O=SCCA,CN=测试用户证书";

	/**
	 * Set once in init and read by every test; userKeyPair also signs a second root in
	 * verifyCertAgainstRoot.
	 */
	private static KeyPair rootKeyPair;
	private static KeyPair userKeyPair;
	private static X509Certificate rootCert;

	/**
	 * Each test gets a fresh directory, removed afterwards, so two tests can both write user.pfx
	 * without clashing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void init() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Key generation is slow, so it happens only once for the whole class.
		generator.initialize(2048);
		rootKeyPair = generator.generateKeyPair();
		userKeyPair = generator.generateKeyPair();
		rootCert = CertSDK.genRootCA(rootKeyPair, ROOT_DN, 10);
	}

	/**读取PFX证书
	 */
	private static KeyStore loadPfx(File file, String pin) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(file)) {
			keyStore.load(fis, pin.toCharArray());
		}
		return keyStore;
	}

	/**生成用户证书，PFX存入临时目录
	 */
	private X509Certificate genUserCert(String pfxName) throws Exception {
		// The PFX password "pin" must match the one loadPfx is given in the test that reads the
		// file back.
		return CertSDK.genUserCert(userKeyPair.getPublic(), userKeyPair.getPrivate(), USER_DN,
				rootKeyPair.getPrivate(), ROOT_DN, 5, "pin", new File(folder.getRoot(), pfxName).getPath());
	}

	@Test
	public void mainPrintsCertsAndWritesPfx() throws Exception {
		// The path, password 12345678 and alias scca must match what main writes; the finally
		// block restores System.out and deletes the file even if an assertion fails.
		File pfx = new File("C:\\Users\\demo\\Desktop\\temp\\test.pfx");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CertSDK.main(new String[0]);
			String printed = buf.toString("UTF-8");
			// Labels are Chinese, so output is captured and decoded as UTF-8; "MII" is the usual
			// Base64 start of a DER certificate.
			assertTrue(printed.startsWith("根证书:MII"));
			assertTrue(printed.contains("\n用户证书证书:MII"));
			assertTrue(loadPfx(pfx, "12345678").isKeyEntry("scca"));
		} finally {
			System.setOut(out);
			pfx.delete();
		}
	}

	@Test
	public void genRootCAIsSelfSigned() throws Exception {
		assertEquals(rootCert.getSubjectX500Principal(), rootCert.getIssuerX500Principal());
		rootCert.verify(rootKeyPair.getPublic());
		Calendar from = Calendar.getInstance();
		from.setTime(rootCert.getNotBefore());
		Calendar to = Calendar.getInstance();
		to.setTime(rootCert.getNotAfter());
		// Only the calendar year fields are compared, so month and day are ignored.
		assertEquals(10, to.get(Calendar.YEAR) - from.get(Calendar.YEAR));
	}

	@Test
	public void genUserCertIssuedByRootAndStoredInPfx() throws Exception {
		X509Certificate userCert = genUserCert("user.pfx");
		assertEquals(rootCert.getSubjectX500Principal(), userCert.getIssuerX500Principal());
		// verify returns nothing and throws if the signature does not match.
		userCert.verify(rootKeyPair.getPublic());
		assertEquals(userKeyPair.getPublic(), userCert.getPublicKey());

		KeyStore keyStore = loadPfx(new File(folder.getRoot(), "user.pfx"), "pin");
		assertEquals(userCert, keyStore.getCertificate("scca"));
		assertArrayEquals(userKeyPair.getPrivate().getEncoded(),
				keyStore.getKey("scca", "pin".toCharArray()).getEncoded());
	}

	@Test
	public void signAndVerify() throws Exception {
		String priKey = Base64Utils.byteArrayToBase64(userKeyPair.getPrivate().getEncoded());
		String pubKey = Base64Utils.byteArrayToBase64(userKeyPair.getPublic().getEncoded());
		String sign = CertSDK.signData("签名原文", priKey);
		assertTrue(CertSDK.verifySign(pubKey, "签名原文", sign));
		// Adding a single character to the message must make verification fail.
		assertFalse(CertSDK.verifySign(pubKey, "签名原文!", sign));
	}

	@Test
	public void verifyCertAgainstRoot() throws Exception {
		X509Certificate userCert = genUserCert("user.pfx");
		assertTrue(CertSDK.verifyCert(userCert, rootCert));
		X509Certificate otherRoot = CertSDK.genRootCA(userKeyPair, ROOT_DN, 10);
		try {
			// Same DN but a different signing key, so only the signature check can reject it; fail
			// throws an Error, which the Exception catch does not swallow.
			CertSDK.verifyCert(userCert, otherRoot);
			fail("其他根证书不应验证通过");
		} catch (Exception expected) {
		}
	}

	@Test
	public void convertKeys() throws Exception {
		assertEquals(userKeyPair.getPublic(), CertSDK.convertPublicKey(
				Base64Utils.byteArrayToBase64(userKeyPair.getPublic().getEncoded())));
		assertEquals(userKeyPair.getPrivate(), CertSDK.convertPrivateKey(
				Base64Utils.byteArrayToBase64(userKeyPair.getPrivate().getEncoded())));
		// UTF-8 text that is valid Base64 once encoded, but not a key encoding, must make both
		// conversions throw.
		String notKey = Base64Utils.byteArrayToBase64("不是密钥".getBytes("UTF-8"));
		try {
			CertSDK.convertPublicKey(notKey);
			fail("非公钥应抛出异常");
		} catch (Exception expected) {
		}
		try {
			CertSDK.convertPrivateKey(notKey);
			fail("非私钥应抛出异常");
		} catch (Exception expected) {
		}
	}

	@Test
	public void encryptAndDecryptBeyondOneBlock() throws Exception {
		StringBuilder text = new StringBuilder();
		// 100 rounds give 790 UTF-8 bytes (600 from the repeated word, 10 one-digit and 90
		// two-digit numbers), more than the 256-byte modulus of a 2048-bit key.
		for (int i = 0; i < 100; i++) {
			text.append("明文").append(i);
		}
		String cipherText = CertSDK.encryptData(
				Base64Utils.byteArrayToBase64(userKeyPair.getPublic().getEncoded()), text.toString());
		assertEquals(text.toString(), CertSDK.decryptData(
				Base64Utils.byteArrayToBase64(userKeyPair.getPrivate().getEncoded()), cipherText));
	}
}
