/*
 * Derives cache names by hashing the URL with MD5 and writing the 16 digest bytes as 32 hex
 * characters, two per byte. The & 0xff stops negative bytes from being sign-extended, and getBytes
 * uses the platform default charset.
 */
package com.evnotro.newImagtool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由图片url生成缓存用的名字（磁盘文件名和内存缓存的key）
 */
public class NameUtils {

	/**
	 * url的MD5值（32位小写十六进制），同一url总得到同一个名字
	 */
	public static String generateKey(String url) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(url.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
