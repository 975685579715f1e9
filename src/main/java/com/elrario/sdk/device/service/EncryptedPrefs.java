package com.elrario.sdk.device.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedPrefs
{
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;
	
	private final SharedPreferences prefs;
	private final boolean encryptKeys;
	
	public static EncryptedPrefs open(Context context) throws Exception
	{
		String prefsName = decode(stringData[5], stringData[11], stringData[5]);
		
		String secret = decode(82, stringData[4], stringData[33]);
		boolean encryptKeys = true;
		
		EncryptedPrefs encryptedPrefs = new EncryptedPrefs(context, prefsName, secret, encryptKeys);				
		return encryptedPrefs;
	}	
	
	private EncryptedPrefs(Context context, String prefsName, String secret, boolean encryptKeys) throws Exception
	{
		this.encryptCipher = Cipher.getInstance(decode(stringData[19], stringData[33], stringData[33] | 0x20));
		this.decryptCipher = Cipher.getInstance(decode(stringData[19], stringData[33], stringData[33] | 0x20));
		this.keyCipher = Cipher.getInstance(decode(keyOffset | 0xd, stringData[33], stringData[33] | 0x20));
		byte byteIv[] = new byte[encryptCipher.getBlockSize()];
		
		System.arraycopy(decode(stringData[17], stringData[17] + 1, stringData[19]).getBytes(), 0, byteIv, 0, encryptCipher.getBlockSize());
		
		IvParameterSpec ivSpec = new IvParameterSpec(byteIv);				
		MessageDigest md = MessageDigest.getInstance(decode(stringData[0], stringData[32], stringData[17]));
		
		md.reset();
		
		byte[] digest = md.digest(secret.getBytes(decode(97, stringData[5], stringData[41])));
		SecretKeySpec key = new SecretKeySpec(digest, decode(stringData[19], stringData[33], stringData[33] | 0x20));
		
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		keyCipher.init(Cipher.ENCRYPT_MODE, key);
		
		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
	}	

	public final void put(String key, String value) throws Exception
	{
		key = (encryptKeys ? Base64.encodeToString(keyCipher.doFinal(key.getBytes(decode(97, stringData[5], stringData[41]))), Base64.NO_WRAP) : key);
		
		if (value == null)
		{
			prefs.edit().remove(key).commit();
		}
		
		else
		{
			SharedPreferences.Editor editor = prefs.edit();
			String encFinal = Base64.encodeToString(encryptCipher.doFinal(value.getBytes(decode(97, stringData[5], stringData[41]))), Base64.NO_WRAP);
			
			editor.putString(key, encFinal).commit();
		}
		
	}
	
	public final String get(String key) throws Exception
	{
		key = (encryptKeys ? Base64.encodeToString(keyCipher.doFinal(key.getBytes(decode(97, stringData[5], stringData[41]))), Base64.NO_WRAP) : key);
		
		if (prefs.contains(key) == false)
		{
			return null;
		}
		else
		{
			String value = prefs.getString(key, "");
			
			byte[] bytes = Base64.decode(value, Base64.NO_WRAP);			
			String retValue = new String(decryptCipher.doFinal(bytes), decode(97, stringData[5], stringData[41]));

			return retValue;
		}
	}
	private static final byte[] stringData = {};
	private static int keyOffset = 50;

	private static String decode(int a, int b, int c)
	 {
	  int l = (b + 5);
	  byte[] data = stringData;
	  byte[] out = new byte[l];
	  int i = 0;
	  int k = a + 4;
	  int j = 'p' - c;

	  while (true)
	  {
		    out[i++] = (byte) j;

		    if (i == l) break;

		    j = data[k++] + j;
		    j -= 9;
	  }

	  return new String(out, 0).intern();
	 }
}
