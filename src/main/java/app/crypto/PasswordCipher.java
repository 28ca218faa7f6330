/*
 * Derives an AES key and wraps output streams so that whatever is written to them is encrypted
 * with AES/CBC/PKCS5Padding. The key comes from PBE with SHA and 256-bit AES over passwordChars
 * and the given salt, with 1024 iterations. If that fails, passwordChars repeated and cut to 32
 * characters become the raw key bytes.
 */
package app.crypto;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher
{
	public Cipher cipher;
	public SecretKey key;
	public static final byte[] iv = new byte[]{0x10,0x4a,0x47,(byte)0xb0,0x20,0x65,(byte)0xd1,0x48,0x75,(byte)0xf2,0x00,(byte)0xe3,0x46,0x41,(byte)0xf4,0x4a};
	public static final char[] passwordChars = new char[] {'P','L','A','C','E','H','O','L','D','E','R'};
	
	public PasswordCipher(byte[] salt, char[] pass) {
		try{
			byte[] bytes;
			try {
				SecretKeyFactory f=SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
				KeySpec ks=new PBEKeySpec(passwordChars, salt, 1024, 256);
				bytes = f.generateSecret(ks).getEncoded();
			}
			catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				// repeat passwordChars enough times to make a possible password.
				while(sb.length()<32){
					sb.append(passwordChars);
				}
				sb.delete(32,sb.length());
				bytes = sb.toString().getBytes();
			}
			key = new SecretKeySpec(bytes,"AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch(GeneralSecurityException e) {
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
	/**
	 * Re-initializes the shared cipher on each call, so streams from one instance must not be used
	 * at the same time.
	 */
	public OutputStream encryptingStream(OutputStream os) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return new CipherOutputStream(os, cipher);
		}
		catch(GeneralSecurityException e) {
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
}
