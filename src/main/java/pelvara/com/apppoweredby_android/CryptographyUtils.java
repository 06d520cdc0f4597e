package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption helpers for the message centre.
 * <p/>
 * Every message has its own random AES-256 key. Its text and each attachment are encrypted with
 * AES/CBC/PKCS5Padding and their own random 16-byte IV (ciphertext only, the IV travels separately
 * as hex). The message key, as its 64-character hex string, is wrapped for every recipient device
 * with that device's RSA public key (RSA/ECB/OAEPWithSHA-1AndMGF1Padding).
 * <p/>
 * Each identity (login username) has its own RSA-2048 key pair, made on first use and kept in
 * private SharedPreferences (PKCS#8 private key and X.509 public key, Base64). The public key is
 * handed out as a PEM string for the login call; the private key unwraps the message keys.
 * <p/>
 * Apart from getPublicKeyFromPEMString no method throws: failures give null, false or, where the
 * callers turn the result straight into a String, an empty array.
 */
public class CryptographyUtils {

    private static String TAG = "CryptographyUtils";

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final int AES_IV_LENGTH = 16;
    private static final int RSA_KEY_SIZE = 2048;
    private static final int FILE_BUFFER_SIZE = 8192;

    private static final String KEY_PREFS_NAME = "pb_message_centre_keys";
    private static final String PRIVATE_KEY_PREFIX = "private_key_";
    private static final String PUBLIC_KEY_PREFIX = "public_key_";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // DER header of an X.509 SubjectPublicKeyInfo for rsaEncryption, up to the BIT STRING tag.
    private static final byte[] RSA_ALGORITHM_IDENTIFIER = new byte[] {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    private static final SecureRandom secureRandom = new SecureRandom();

    // Loaded key pairs, by identity, so the preferences are parsed once per process.
    private static final Map<String, KeyPair> keyPairCache = new HashMap<String, KeyPair>();

    // Unwrapped message keys, by identity and wrapped hex. The thread screen unwraps every message
    // on every poll, on the UI thread, so repeated RSA decryptions are avoided.
    private static final int SHARED_SECRET_CACHE_SIZE = 500;
    private static final Map<String, byte[]> sharedSecretCache = new LinkedHashMap<String, byte[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > SHARED_SECRET_CACHE_SIZE;
        }
    };

    private Context mContext;

    public CryptographyUtils(Context context) {
        // The application context is kept so an activity is not held by the key store.
        if (context != null && context.getApplicationContext() != null) {
            this.mContext = context.getApplicationContext();
        } else {
            this.mContext = context;
        }
    }

    //region Hex

    /**
     * Lowercase hex without separators. A null array gives "".
     */
    public static String encodeHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            out[i * 2] = HEX_DIGITS[v >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[v & 0x0f];
        }
        return new String(out);
    }

    /**
     * Accepts either case and ignores surrounding whitespace. "" gives an empty array; null, an
     * odd length or a non-hex character gives null.
     */
    public static byte[] decodeHexString(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.trim();
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    //endregion

    //region AES

    /**
     * A new random 16-byte IV (one AES block) for CBC.
     */
    public static byte[] generateAESRandomIV() {
        byte[] iv = new byte[AES_IV_LENGTH];
        secureRandom.nextBytes(iv);
        return iv;
    }

    private static Cipher aesCipher(int mode, byte[] iv, byte[] key) throws Exception {
        if (iv == null || key == null) {
            throw new IllegalArgumentException("missing key or iv");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * AES/CBC/PKCS5 encryption. Returns the ciphertext only, or null on any failure (for example a
     * null key).
     */
    public static byte[] encryptByteArray(byte[] plain, byte[] iv, byte[] key) {
        if (plain == null) {
            return null;
        }
        try {
            return aesCipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(plain);
        } catch (Exception e) {
            Log.d(TAG, "encryptByteArray failed: " + e);
            return null;
        }
    }

    /**
     * AES/CBC/PKCS5 decryption. Never returns null: any failure (wrong key, bad padding, missing
     * input) gives an empty array.
     */
    public static byte[] decryptByteArray(byte[] enc, byte[] iv, byte[] key) {
        if (enc == null || enc.length == 0) {
            return new byte[0];
        }
        try {
            byte[] plain = aesCipher(Cipher.DECRYPT_MODE, iv, key).doFinal(enc);
            return plain != null ? plain : new byte[0];
        } catch (Exception e) {
            Log.d(TAG, "decryptByteArray failed: " + e);
            return new byte[0];
        }
    }

    /**
     * Streams in through AES/CBC/PKCS5 encryption into out. Returns true only when out has been
     * written completely; on failure out is deleted.
     */
    public static boolean encryptFile(File in, File out, byte[] iv, byte[] key) {
        return transformFile(Cipher.ENCRYPT_MODE, in, out, iv, key);
    }

    /**
     * Streams in through AES/CBC/PKCS5 decryption into out. The plain data is written to a
     * temporary file that is renamed to out only after the final block and its padding check, so
     * out exists only when decryption succeeded.
     */
    public static boolean decryptFile(File in, File out, byte[] iv, byte[] key) {
        return transformFile(Cipher.DECRYPT_MODE, in, out, iv, key);
    }

    private static boolean transformFile(int mode, File in, File out, byte[] iv, byte[] key) {
        if (in == null || out == null || !in.isFile()) {
            Log.d(TAG, "transformFile: no input file");
            return false;
        }
        File parent = out.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File part = new File(out.getAbsolutePath() + ".part");
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        try {
            Cipher cipher = aesCipher(mode, iv, key);
            is = new FileInputStream(in);
            os = new FileOutputStream(part);
            byte[] buffer = new byte[FILE_BUFFER_SIZE];
            int count;
            while ((count = is.read(buffer)) != -1) {
                byte[] chunk = cipher.update(buffer, 0, count);
                if (chunk != null && chunk.length > 0) {
                    os.write(chunk);
                }
            }
            // doFinal checks the padding on decryption, so a wrong key fails here.
            byte[] last = cipher.doFinal();
            if (last != null && last.length > 0) {
                os.write(last);
            }
            os.flush();
            os.close();
            os = null;
            if (out.exists()) {
                out.delete();
            }
            success = part.renameTo(out);
        } catch (Exception e) {
            Log.d(TAG, "transformFile failed: " + e);
            success = false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
            if (part.exists()) {
                part.delete();
            }
        }
        if (!success && out.exists() && mode == Cipher.ENCRYPT_MODE) {
            out.delete();
        }
        return success;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    //endregion

    //region RSA

    /**
     * Parses a PEM public key: X.509 SubjectPublicKeyInfo ("BEGIN PUBLIC KEY") or PKCS#1
     * ("BEGIN RSA PUBLIC KEY"). Header lines, whitespace and literal "\n" escapes are ignored.
     */
    public static PublicKey getPublicKeyFromPEMString(String pem) throws Exception {
        if (pem == null || pem.trim().length() == 0) {
            throw new IllegalArgumentException("empty PEM");
        }
        boolean isPKCS1 = pem.contains("BEGIN RSA PUBLIC KEY");
        String body = pem.replace("\\r", "").replace("\\n", "")
                .replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        byte[] der = Base64.decode(body, Base64.DEFAULT);
        if (der == null || der.length == 0) {
            throw new IllegalArgumentException("empty key data");
        }
        if (isPKCS1) {
            der = wrapPKCS1InSubjectPublicKeyInfo(der);
        }
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Writes the public key as a PEM string: X.509 SubjectPublicKeyInfo, Base64 in 64-character
     * lines.
     */
    private static String publicKeyToPEMString(PublicKey publicKey) {
        String b64 = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        sb.append("-----END PUBLIC KEY-----");
        return sb.toString();
    }

    private static byte[] wrapPKCS1InSubjectPublicKeyInfo(byte[] pkcs1) {
        // BIT STRING with no unused bits around the PKCS#1 RSAPublicKey
        byte[] bitStringLen = derLength(pkcs1.length + 1);
        int innerLen = RSA_ALGORITHM_IDENTIFIER.length + 1 + bitStringLen.length + 1 + pkcs1.length;
        byte[] seqLen = derLength(innerLen);
        byte[] out = new byte[1 + seqLen.length + innerLen];
        int p = 0;
        out[p++] = 0x30;
        System.arraycopy(seqLen, 0, out, p, seqLen.length);
        p += seqLen.length;
        System.arraycopy(RSA_ALGORITHM_IDENTIFIER, 0, out, p, RSA_ALGORITHM_IDENTIFIER.length);
        p += RSA_ALGORITHM_IDENTIFIER.length;
        out[p++] = 0x03;
        System.arraycopy(bitStringLen, 0, out, p, bitStringLen.length);
        p += bitStringLen.length;
        out[p++] = 0x00;
        System.arraycopy(pkcs1, 0, out, p, pkcs1.length);
        return out;
    }

    private static byte[] derLength(int len) {
        if (len < 0x80) {
            return new byte[] { (byte) len };
        } else if (len < 0x100) {
            return new byte[] { (byte) 0x81, (byte) len };
        } else if (len < 0x10000) {
            return new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
        } else {
            return new byte[] { (byte) 0x83, (byte) (len >> 16), (byte) (len >> 8), (byte) len };
        }
    }

    /**
     * RSA-OAEP (SHA-1, MGF1 SHA-1) encryption of a short value such as a hex message key. Returns
     * null on failure.
     */
    public static byte[] encryptUsingRSA(PublicKey publicKey, byte[] data) {
        if (publicKey == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.d(TAG, "encryptUsingRSA failed: " + e);
            return null;
        }
    }

    //endregion

    //region Identity keys

    /**
     * The PEM public key of this identity's key pair, creating and storing the pair on first use.
     * Returns "" when no key pair can be made.
     */
    public String getPublicKeyForIdentity(String identity) {
        KeyPair keyPair = getOrCreateKeyPair(identity, true);
        if (keyPair == null) {
            return "";
        }
        return publicKeyToPEMString(keyPair.getPublic());
    }

    /**
     * Unwraps a message key: hex-decodes encHex and RSA-decrypts it with this identity's private
     * key. Returns the plain bytes (the message key's hex text), or an empty array when there is no
     * key pair, the input is empty or invalid, or decryption fails. Never returns null.
     */
    public byte[] decryptSharedSecretKeyForIdentity(String identity, String encHex) {
        if (identity == null || identity.length() == 0 || encHex == null || encHex.trim().length() == 0) {
            return new byte[0];
        }
        String cacheKey = identity + "|" + encHex.trim();
        synchronized (sharedSecretCache) {
            byte[] cached = sharedSecretCache.get(cacheKey);
            if (cached != null) {
                return cached.clone();
            }
        }
        byte[] enc = decodeHexString(encHex);
        if (enc == null || enc.length == 0) {
            return new byte[0];
        }
        // A missing key pair is not created here: a new pair could not open keys wrapped for an
        // earlier one.
        KeyPair keyPair = getOrCreateKeyPair(identity, false);
        if (keyPair == null) {
            Log.d(TAG, "no key pair for identity");
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] plain = cipher.doFinal(enc);
            if (plain == null) {
                return new byte[0];
            }
            synchronized (sharedSecretCache) {
                sharedSecretCache.put(cacheKey, plain.clone());
            }
            return plain;
        } catch (Exception e) {
            Log.d(TAG, "decryptSharedSecretKeyForIdentity failed: " + e);
            return new byte[0];
        }
    }

    /**
     * Loads the identity's key pair from the cache or preferences. When none is stored and create
     * is true, a new RSA-2048 pair is generated and stored.
     */
    private KeyPair getOrCreateKeyPair(String identity, boolean create) {
        if (identity == null || mContext == null) {
            return null;
        }
        synchronized (keyPairCache) {
            KeyPair keyPair = keyPairCache.get(identity);
            if (keyPair != null) {
                return keyPair;
            }

            SharedPreferences prefs = mContext.getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE);
            String privB64 = prefs.getString(PRIVATE_KEY_PREFIX + identity, "");
            String pubB64 = prefs.getString(PUBLIC_KEY_PREFIX + identity, "");
            if (privB64.length() > 0 && pubB64.length() > 0) {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PrivateKey privateKey = keyFactory.generatePrivate(
                            new PKCS8EncodedKeySpec(Base64.decode(privB64, Base64.DEFAULT)));
                    PublicKey publicKey = keyFactory.generatePublic(
                            new X509EncodedKeySpec(Base64.decode(pubB64, Base64.DEFAULT)));
                    keyPair = new KeyPair(publicKey, privateKey);
                    keyPairCache.put(identity, keyPair);
                    return keyPair;
                } catch (Exception e) {
                    // An unreadable stored pair is replaced below when create is set.
                    Log.d(TAG, "stored key pair unreadable: " + e);
                }
            }

            if (!create) {
                return null;
            }

            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(RSA_KEY_SIZE, secureRandom);
                keyPair = generator.generateKeyPair();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PRIVATE_KEY_PREFIX + identity,
                        Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
                editor.putString(PUBLIC_KEY_PREFIX + identity,
                        Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
                if (!editor.commit()) {
                    Log.d(TAG, "key pair could not be stored");
                    return null;
                }
                keyPairCache.put(identity, keyPair);
                return keyPair;
            } catch (Exception e) {
                Log.d(TAG, "key pair generation failed: " + e);
                return null;
            }
        }
    }

    //endregion
}
