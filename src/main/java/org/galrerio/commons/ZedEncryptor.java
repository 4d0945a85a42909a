/*
 * Wraps a pair of AES ciphers built from one key string, turning text into Base64 ciphertext and
 * back. getDefault lazily builds a shared instance from the built-in key. On failure, encrypt and
 * decrypt return the literal "error" rather than throwing.
 */
package org.galrerio.commons;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ZedEncryptor {
  
  private static final String defaultKey = "REPLACE_ME_KEY16";
  
  // Cached for Default Use
  private static ZedEncryptor instance;
  
  private final String key;
  
  private Cipher cipherEnc;
  private Cipher cipherDec;
  
  
  
  public static ZedEncryptor getDefault(){
    if(instance==null){
      instance = new ZedEncryptor(defaultKey);
    }
    return instance;
  }
  
  
  
  public ZedEncryptor(String keyStr) {
    key = keyStr;
    // The key bytes come from the platform charset and must total 16, 24 or 32 bytes. Otherwise
    // init throws, the ciphers stay unusable, and every later call returns "error".
    SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),"AES");
    try {
      // "AES" alone uses the provider's default mode and padding.
      cipherEnc = Cipher.getInstance("AES");
      cipherEnc.init(Cipher.ENCRYPT_MODE, keySpec);
      cipherDec = Cipher.getInstance("AES");
      cipherDec.init(Cipher.DECRYPT_MODE, keySpec);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String decrypt(String encryptedText){
    try{
      // Base64.DEFAULT decoding accepts the line breaks that encrypt's output may contain.
      byte[] decrypted = cipherDec.doFinal(Base64.decode(encryptedText,Base64.DEFAULT));
      return new String(decrypted);
    }catch(Exception e){
      e.printStackTrace();
    }
    return "error";
  }
  
  public String encrypt(String plainText){
    try{      
      // A null plainText throws here, which is caught and turned into "error".
      byte[] encrypted = cipherEnc.doFinal(plainText.getBytes());          
      return Base64.encodeToString(encrypted,Base64.DEFAULT);  
    }catch(Exception e){
      e.printStackTrace();
    }
    return "error";
  }
}
