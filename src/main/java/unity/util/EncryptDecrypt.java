/*
 * Encrypts and decrypts byte streams with a key derived from a password by PBKDF2, framing each
 * encrypted stream as an 8-byte random salt, then the 16-byte IV the cipher chose, then the
 * ciphertext. Both stream getters and the encrypt/decrypt copy loops go through generateKey, which
 * derives the key for a given salt and also replaces the cipher field, so it must run before that
 * cipher is initialised. Encryption and decryption must use the same password, iteration count,
 * key length and algorithms.
 */
package unity.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecrypt {
    /**
     * Null until the first generateKey call, which assigns a new instance each time; the stream
     * methods depend on that call happening before cipher.init.
     */
    private Cipher cipher;
    private int iterations;
    private String keyAlgorithmName;
    private String cipherAlgorithmName;
    private int keyLength;
    private String paddingAlgorithm;
    private String password;

    public static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    public static final String CIPHER_ALGORITHM = "AES";
    /**
     * Both sides must use the same count, or decryption derives a different key; raising it makes
     * every key derivation slower.
     */
    public static final int ITERATIONS = 65536;
    /**
     * Measured in bits, so the default derives a 16-byte AES key.
     */
    public static final int KEY_LENGTH = 128;
    public static final String PADDING_ALGORITHM = "AES/CBC/PKCS5Padding";


    public EncryptDecrypt(String password) {
        this.password = password;
        this.keyAlgorithmName = KEY_ALGORITHM;
        this.cipherAlgorithmName = CIPHER_ALGORITHM;
        this.iterations = ITERATIONS;
        this.keyLength = KEY_LENGTH;
        this.paddingAlgorithm = PADDING_ALGORITHM;
    }


    public EncryptDecrypt(String password, String keyAlgorithmName, String cipherAlgorithmName,
                          int iterations, int keyLength, String paddingAlgorithm) {
        this.password = password;
        this.keyAlgorithmName = keyAlgorithmName;
        this.cipherAlgorithmName = cipherAlgorithmName;
        this.iterations = iterations;
        this.keyLength = keyLength;
        this.paddingAlgorithm = paddingAlgorithm;
    }

    /**
     * The same password, salt, iteration count and length always give the same derived bytes,
     * which are rewrapped under the cipher algorithm name so Cipher accepts them as, for example,
     * an AES key; as a side effect a fresh cipher for the padding transformation is stored in the
     * field.
     */
    public SecretKey generateKey(byte[] salt) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(keyAlgorithmName);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLength);
        SecretKey tmpKey = factory.generateSecret(spec);
        SecretKey secret = new SecretKeySpec(tmpKey.getEncoded(), cipherAlgorithmName);
        cipher = Cipher.getInstance(paddingAlgorithm);

        return secret;
    }


    /**
     * Both stream methods write and read exactly 8 salt bytes, so changing this size means
     * changing both framing sites too.
     */
    public byte[] generateSalt() throws NoSuchAlgorithmException {

        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        return salt;
    }


    public OutputStream getEncryptStream(OutputStream out) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException,
            InvalidParameterSpecException, IOException, InvalidKeyException {

        // Salt required for PBE
        byte[] salt = generateSalt();
        // This also creates the cipher, which is then initialised without an IV so the provider
        // chooses a random one.
        SecretKey key = generateKey(salt);

        // lets create our cipher
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // write out our salt (8 bytes)
        out.write(salt, 0, 8);

        // write out our iv properties (16 bytes)
        byte[] iv = cipher.getParameters().getParameterSpec(
                IvParameterSpec.class).getIV();
        // The IV is read back from the initialised cipher's parameters; 16 matches the AES block
        // size and the length the decrypt side reads.
        out.write(iv, 0, 16);

        // The salt and IV go to out unencrypted; only bytes written to the returned stream are
        // enciphered, and closing it emits the final padded block.
        return new CipherOutputStream(out, cipher);
    }

    public InputStream getDecryptStream(InputStream in) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        byte[] salt = new byte[8];
        // readFully blocks until all bytes arrive or throws EOFException if the stream ends inside
        // the header; the separate DataInputStream wrappers lose nothing because DataInputStream
        // does not read ahead.
        new DataInputStream(in).readFully(salt, 0, 8);
        byte[] iv = new byte[16];
        new DataInputStream(in).readFully(iv, 0, 16);

        // secret key from password
        SecretKey key = generateKey(salt);

        // lets create our decipher
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));


        // After the 24 header bytes are consumed, the returned stream deciphers everything left in
        // in.
        return new CipherInputStream(in, cipher);
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException,
            InvalidKeyException, InvalidParameterSpecException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int read;
        byte[] buff = new byte[1024];
        OutputStream cipherOut = getEncryptStream(out);
        // The loop ends when read returns -1 at end of stream.
        while ((read = in.read(buff)) >= 0) {
            cipherOut.write(buff, 0, read);
        }
        // Closing flushes the last padded block and also closes out; without it the ciphertext
        // would be cut short.
        cipherOut.close();
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException,
            InvalidKeyException, InvalidParameterSpecException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        int read;
        byte[] buff = new byte[1024];
        InputStream cipherIn = getDecryptStream(in);
        while ((read = cipherIn.read(buff)) >= 0) {
            out.write(buff, 0, read);
        }
        // Only out is closed here; in stays open for the caller.
        out.close();
    }
}
