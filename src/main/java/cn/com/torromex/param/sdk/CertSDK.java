/*
 * Issues RSA X.509 certificates and signs, verifies, encrypts and decrypts Base64 text with them.
 * A self-signed root is built by genRootCA, and genUserCert builds a user certificate signed by
 * that root and saves it, with its private key, to a password-protected PKCS12 file. Both go
 * through getCert, which needs the Bouncy Castle provider that the static block registers. The
 * other methods take keys as Base64 strings, which convertPublicKey and convertPrivateKey turn
 * into RSA key objects. The encryption block sizes of 244 and 256 bytes assume a 2048-bit key, the
 * size main generates.
 */
package cn.com.torromex.param.sdk;

import cn.com.torromex.param.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**证书相关功能
 */
public class CertSDK {

	static {
		// Registering the provider here makes every lookup that names "BC" resolve. Without it
		// those calls throw NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Demo run: makes a root key pair and self-signed root certificate, then a user key pair whose
	 * certificate the root key signs, and prints both certificates Base64-encoded.
	 */
	public static void main(String[] args) throws Exception{

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048 bits gives 256-byte ciphertext blocks, the size encryptData and decryptData are
		// written for.
		generator.initialize(2048);

		// 服务器根证书
		String rootSubject = "C=CN,O=SCCA,CN=统一身份认证接口通讯证书";
		// 证书有效期
		Integer certYear = 10;
		KeyPair rootKeyPair = generator.generateKeyPair();
		// The root is valid for certYear years, so 10 here.
		X509Certificate rootX509Cert = genRootCA(rootKeyPair, rootSubject, certYear);
		// base64
		System.out.println("根证书:"+Base64Utils.byteArrayToBase64(rootX509Cert.getEncoded()));

		// 生成用户证书(移动端手机APP)
		String userSubject = "C=CN,O=SCCA,CN=移动端手机APP通讯证书";
		KeyPair userKeyPair = generator.generateKeyPair();
		String password = "12345678";
		String pfxFilePath = "C:\\Users\\demo\\Desktop\\temp\\test.pfx";
		// The root's private key and DN become the issuer, which links the user certificate to the
		// root that verifyCert later checks it against.
		X509Certificate userCert = genUserCert(userKeyPair.getPublic(), userKeyPair.getPrivate(), userSubject,
				rootKeyPair.getPrivate(),rootSubject,certYear, password,pfxFilePath);
		System.out.println("用户证书证书:"+Base64Utils.byteArrayToBase64(userCert.getEncoded()));
	}

	/**生成公钥证书
	 * @param keyPair
	 * @param subject
	 * @param certYear
	 * @return
	 * @throws Exception
	 */
	public static X509Certificate genRootCA(KeyPair keyPair, String subject,Integer certYear) throws Exception {

		try {
			// Passing the same DN as subject and issuer and signing with the pair's own private
			// key makes the certificate self-signed.
			return getCert(keyPair.getPublic(),
					subject,
					keyPair.getPrivate(),
					subject,
					certYear
					);
		} catch (Exception e) {
			throw e;
		}
	}

	/**生成Pfx证书
	 * @param userPublickey 用户公钥
	 * @param userPrivatekey 用户私钥
	 * @param subject 用户DN
	 * @param rootPrivatekey 根私钥
	 * @param rootDN 根DN
	 * @param certYear 证书有效期
	 * @param pinCode Pfx证书密码
	 * @param pfxFilePath pfx证书保存路径
	 * @return
	 */
	public static X509Certificate genUserCert(PublicKey userPublickey,PrivateKey userPrivatekey,String subject,
			PrivateKey rootPrivatekey,String rootDN,Integer certYear,
			String pinCode,String pfxFilePath) throws Exception {

		KeyStore keyStore;
		// 生成证书
		
		X509Certificate x509Cert = getCert(userPublickey,
				subject,
				rootPrivatekey,
				rootDN,
				certYear
				);
		// 生成PFX证书
		keyStore = KeyStore.getInstance("PKCS12");
		// Loading with null sets up an empty in-memory store. A KeyStore must be loaded before
		// setKeyEntry, or it throws KeyStoreException.
		keyStore.load(null, null);

		String alias = "scca";
		// The same pinCode protects the key entry and the whole file. The chain holds only the
		// user certificate, not the root.
		keyStore.setKeyEntry(alias, userPrivatekey, pinCode.toCharArray(),
				new Certificate[]{x509Cert});

		// Try-with-resources closes the file even if store fails. An existing file at this path is
		// overwritten.
		try (FileOutputStream fos = new FileOutputStream(new File(pfxFilePath))) {
			keyStore.store(fos, pinCode.toCharArray());
		}
		return x509Cert;
	}

	/**工具，生成证书
	 * @param subjectPublicKey
	 * @param subject
	 * @param issuerPrivateKey
	 * @param issuer
	 * @param certYear
	 * @return
	 * @throws Exception
	 */
	private static X509Certificate getCert(PublicKey subjectPublicKey,String subject,
			PrivateKey issuerPrivateKey, String issuer,Integer certYear) throws Exception {
		try {
			X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

			// The serial is the clock in milliseconds, so certificates made in the same
			// millisecond get the same serial.
			certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

			certGen.setIssuerDN(new X500Principal(issuer));
			certGen.setNotBefore(new Date());
			Calendar c = Calendar.getInstance();
			// Only the year moves: a certificate made now with certYear 10 expires on the same
			// month, day and time ten years on.
			c.set(Calendar.YEAR, c.get(Calendar.YEAR) + certYear);
			certGen.setNotAfter(c.getTime());
			certGen.setSubjectDN(new X500Principal(subject));

			certGen.setPublicKey(subjectPublicKey);

			certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

			// The issuer's private key signs with SHA-256/RSA through Bouncy Castle. For a root
			// this is the subject's own key.
			return certGen.generate(issuerPrivateKey,
					"BC");

		} catch (Exception e) {
			throw e;
		}
	}

	/**签名
	 * @param srcData 原文
	 * @param base64PrivateKey base64编码私钥
	 * @return 签名值，base64编码格式
	 * @throws Exception
	 */
	public static String signData(String srcData,String base64PrivateKey)throws Exception{
		try {
			PrivateKey pk = convertPrivateKey(base64PrivateKey);
			// Signs the UTF-8 bytes of the text with SHA1withRSA. verifySign must use the same
			// algorithm and encoding to accept the result.
			Signature st = Signature.getInstance("SHA1withRSA", "BC");
			st.initSign(pk);
			st.update(srcData.getBytes("UTF-8"));
			
			return Base64Utils.byteArrayToBase64(st.sign());
		}catch (Exception e) {
			throw e;
		}
	}

	/**验证签名
	 * @param publicKey base64编码格式公钥
	 * @param srcData 原文
	 * @param base64SignedData base64编码签名值
	 * @return 成功返回true，失败返回false
	 * @throws Exception
	 */
	public static boolean verifySign(String publicKey,String srcData,String base64SignedData) throws Exception{
		try {
			PublicKey pk = convertPublicKey(publicKey);
			Signature st = Signature.getInstance("SHA1withRSA", "BC");
			st.initVerify(pk);
			st.update(srcData.getBytes("UTF-8"));
			// Returns false on a mismatched signature. A malformed key or signature throws
			// instead.
			return st.verify(Base64Utils.base64ToByteArray(base64SignedData));
		}catch (Exception ex) {
			throw ex;
		}
	}

	/**验证证书
	 * @param x509Cert 待验证证书
	 * @param rootCert 根证书
	 * @return 成功返回true，失败抛出异常
	 * @throws Exception
	 */
	public static boolean verifyCert(X509Certificate x509Cert,X509Certificate rootCert) throws Exception{

		try {
			X509CertSelector selector = new X509CertSelector();
			// 设置待验证证书
			selector.setCertificate(x509Cert);
			Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

			// 设置根证书
			trustAnchors.add(new TrustAnchor(rootCert, null));

			// The selector fixes x509Cert as the target, and rootCert is the only trust anchor, so
			// a path can only end at that root.
			PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
			// 根据证书路径顺序，在intermediateCertStore里设置中级跟证书
			Set<X509Certificate> intermediateCerts = new HashSet<X509Certificate>();
			intermediateCerts.add(rootCert);
			intermediateCerts.add(x509Cert);

			// No CRLs or OCSP responders are supplied, so revocation checking is turned off.
			pkixParams.setRevocationEnabled(false);

			CertStore intermediateCertStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(intermediateCerts), "BC");
			pkixParams.addCertStore(intermediateCertStore);

			// 设置CertPathBuilder的参数
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
			// On success the method returns true. If no valid path exists, for example a wrong
			// issuer, a bad signature or an expired certificate, build throws and the method
			// throws too.
			builder.build(pkixParams);

			return true;

		}catch (Exception ex) {
			throw ex;
		}
	}

	/**转换公钥
	 * @param base64PublicKey base64编码的X509格式公钥
	 * @return
	 * @throws Exception
	 */
	public static PublicKey convertPublicKey(String base64PublicKey) throws Exception{
		try {
			byte[] pubKey = Base64Utils.base64ToByteArray(base64PublicKey);
			// Expects the DER form PublicKey.getEncoded() produces for an RSA key, Base64-encoded.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKey);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keySpec);
		}catch (Exception e) {
			throw e;
		}
	}

	/**转换私钥
	 * @param base64PrivateKey base64编码的PKCS8格式私钥
	 * @return
	 * @throws Exception
	 */
	public static PrivateKey convertPrivateKey(String base64PrivateKey) throws Exception{
		try {
			byte[] priKey = Base64Utils.base64ToByteArray(base64PrivateKey);
			// Expects the PKCS#8 DER form PrivateKey.getEncoded() produces, Base64-encoded.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(priKey);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(keySpec);
		}catch (Exception ex) {
			throw ex;
		}
	}

	/**公钥加密方法
	 * @param publicKey base64编码的公钥
	 * @param data 待加密字符串，字符编码为UTF-8
	 * @return 加密数据，base64编码格式
	 * @throws Exception
	 */
	public static String encryptData(String publicKey,String data) throws Exception{
		try {

			PublicKey pubKey = convertPublicKey(publicKey);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] toEnc = data.getBytes("UTF-8");

			//块加密，每块最多244字节明文
			int i=0;
			int inputLen = toEnc.length;
			int offSet = 0;
			byte[] cache;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			//单块明文长度
			int rawChrLen = 244;
			// Example: 600 bytes splits into 244, 244 and 112, giving three 256-byte blocks, 768
			// bytes in all. Empty input skips the loop and encodes an empty array.
			while (inputLen - offSet > 0){
				if (inputLen - offSet > rawChrLen)
				{
					cache = cipher.doFinal(toEnc, offSet, rawChrLen);
				}
				else
				{
					cache = cipher.doFinal(toEnc, offSet, inputLen - offSet);
				}

				//加入输出流
				out.write(cache,0,cache.length);

				i++;
				// The offset is recomputed from the block count rather than added to, so after
				// block i it is 244·i.
				offSet = rawChrLen * i;
			}
			byte[] result = out.toByteArray();

			out.close();

			return Base64Utils.byteArrayToBase64(result);

		}catch (Exception ex) {
			throw ex;
		}
	}

	/**私钥解密
	 * @param privateKey base64编码的私钥
	 * @param data 加密数据，base64编码格式
	 * @return 明文数据，UTF-8编码
	 * @throws Exception
	 */
	public static String decryptData(String privateKey,String data) throws Exception{

		try {
			PrivateKey pk = convertPrivateKey(privateKey);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","BC");
			cipher.init(Cipher.DECRYPT_MODE, pk);

			byte[] encryptedData = Base64Utils.base64ToByteArray(data);

			//块解密，每块256字节密文
			int i=0;
			int inputLen = encryptedData.length;
			int offSet = 0;
			byte[] cache;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (inputLen - offSet > 0){
				// Each 256-byte slice is one encrypted block. Input whose length is not a multiple
				// of 256 leaves a short last slice, which doFinal rejects.
				if (inputLen - offSet > 256)
				{
					cache = cipher.doFinal(encryptedData, offSet, 256);
				}
				else
				{
					cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
				}

				//加入输出流
				out.write(cache,0,cache.length);

				i++;
				offSet = 256 * i;
			}
			byte[] result = out.toByteArray();

			out.close();
			// Decoding only after all blocks are joined rebuilds a multi-byte UTF-8 character that
			// encryptData split across a 244-byte boundary.
			return new String(result,"UTF-8");
		}catch (Exception ex) {
			throw ex;
		}
	}
}
