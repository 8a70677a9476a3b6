package cn.com.torromex.param.utils;

import java.util.Base64;

/**Base64编码工具
 */
public class Base64Utils {

	/**字节数组转Base64
	 * @param data 字节数组
	 * @return base64编码字符串
	 */
	public static String byteArrayToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**Base64转字节数组
	 * @param base64Data base64编码字符串
	 * @return 字节数组
	 */
	public static byte[] base64ToByteArray(String base64Data) {
		return Base64.getDecoder().decode(base64Data);
	}
}
