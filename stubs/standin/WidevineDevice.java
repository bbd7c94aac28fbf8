/*
 * Stand-in for the phone's Widevine device (not the real one): the state that the DRM, crypto and
 * decoder shadows share. The app's own code runs against it under Robolectric; its answers are
 * computed from what the app sends. A test's own call may change its properties. Each Robolectric
 * application is a new phone, with a new, unprovisioned device.
 */
package standin;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

public final class WidevineDevice {
    private static final int BLOCK = 16;

    private static Object sPhone;
    private static WidevineDevice sDevice;

    final Map<String, String> properties = new HashMap<>();
    final Map<String, Map<String, byte[]>> sessionKeys = new HashMap<>();
    final Map<String, long[]> expectedHashes = new HashMap<>();
    boolean hasWidevine = true;
    boolean provisioned = false;
    String provisioningUrl = "http://127.0.0.1:1/provisioning?device=fdpt";
    String pendingProvisioning;
    int sessionCount;
    String hashError = "0,0";

    /** An unprovisioned L1 device with Widevine and OEMCrypto v16. */
    private WidevineDevice() {
        properties.put("securityLevel", "L1");
        properties.put("systemId", "4464");
        properties.put("version", "16.0.0");
        properties.put("oemCryptoApiVersion", "16");
        properties.put("oemCryptoBuildInformation", "FDPT stand-in device");
        properties.put("decryptHashSupport", "1");
        properties.put("resourceRatingTier", "1");
    }

    /** The device of the phone that runs now: the current Robolectric application's. */
    public static synchronized WidevineDevice get() {
        if (sPhone != RuntimeEnvironment.getApplication()) {
            sPhone = RuntimeEnvironment.getApplication();
            sDevice = new WidevineDevice();
        }
        return sDevice;
    }

    /** Sets one of the device's properties, as a test changes the device. */
    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public synchronized void setHasWidevine(boolean widevine) {
        hasWidevine = widevine;
    }

    /** Points the provisioning server's URL (keep "provisioning" and a "?" in it). */
    public synchronized void setProvisioningUrl(String url) {
        provisioningUrl = url;
    }

    synchronized int inputBufferSize() {
        return (1024 * 1024) << (Integer.parseInt(properties.get("resourceRatingTier")) - 1);
    }

    /** Remembers the hash ("sessionId,frameNumber,hex") that the next sample of a session must have. */
    synchronized void expectHash(String hash) {
        String[] csv = hash.split(",");
        expectedHashes.put(csv[0],
                new long[] {Long.parseLong(csv[1]), Long.parseLong(csv[2], 16)});
    }

    /** Decrypts a sample in place as its CryptoInfo says, then checks its CRC against the hash. */
    synchronized void decryptAndCheck(String session, MediaCodec.CryptoInfo info,
                                             byte[] sample) throws GeneralSecurityException {
        Map<String, byte[]> keys = sessionKeys.get(session);
        byte[] key = keys == null ? null : keys.get(hex(info.key));
        if (key == null) {
            throw new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY,
                    "no key for this session");
        }
        if (info.mode != MediaCodec.CRYPTO_MODE_UNENCRYPTED) {
            decrypt(sample, info, key);
        }
        long[] expected = expectedHashes.remove(session);
        if (expected != null && expected[1] != crc(sample) && "0,0".equals(hashError)) {
            hashError = "53," + expected[0];
        }
    }

    // Per subsample, clear bytes then protected bytes. A pattern (crypt, skip blocks) restarts at
    // each subsample, crypt blocks first; bytes left that are fewer than a crypt part stay clear.
    // CTR and plain CBC run one stream over all protected ranges of the sample; CBC with a pattern
    // restarts from the IV at each subsample. A trailing CBC part-block stays clear.
    private static void decrypt(byte[] sample, MediaCodec.CryptoInfo info, byte[] key)
            throws GeneralSecurityException {
        boolean cbc = info.mode == MediaCodec.CRYPTO_MODE_AES_CBC;
        int crypt = info.getPattern().getEncryptBlocks() * BLOCK;
        int skip = info.getPattern().getSkipBlocks() * BLOCK;
        List<int[]> runs = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < info.numSubSamples; i++) {
            position += info.numBytesOfClearData[i];
            int left = info.numBytesOfEncryptedData[i];
            int end = position + left;
            if (crypt == 0) {
                runs.add(new int[] {position, left});
            } else {
                while (left >= crypt) {
                    runs.add(new int[] {position, crypt});
                    int step = Math.min(crypt + skip, left);
                    position += step;
                    left -= step;
                }
            }
            position = end;
            if (cbc && crypt > 0) {
                decryptStream(sample, runs, true, info.iv, key);
                runs.clear();
            }
        }
        decryptStream(sample, runs, cbc, info.iv, key);
    }

    private static void decryptStream(byte[] sample, List<int[]> runs, boolean cbc, byte[] iv,
                                      byte[] key) throws GeneralSecurityException {
        ByteBuffer stream = ByteBuffer.allocate(sample.length);
        for (int[] run : runs) {
            stream.put(sample, run[0], run[1]);
        }
        byte[] data = new byte[stream.position()];
        stream.flip().get(data);
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        if (cbc) {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            aes.doFinal(data, 0, data.length - data.length % BLOCK, data, 0);
        } else {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey);
            ByteBuffer counter = ByteBuffer.wrap(iv.clone());
            long low = counter.getLong(BLOCK / 2);
            for (int block = 0; block * BLOCK < data.length; block++) {
                counter.putLong(BLOCK / 2, low + block); // wraps without carrying into the high 8
                byte[] keyStream = aes.doFinal(counter.array());
                for (int i = block * BLOCK; i < Math.min(data.length, (block + 1) * BLOCK); i++) {
                    data[i] ^= keyStream[i % BLOCK];
                }
            }
        }
        int offset = 0;
        for (int[] run : runs) {
            System.arraycopy(data, offset, sample, run[0], run[1]);
            offset += run[1];
        }
    }

    /** CRC-32 of decrypt hashes: polynomial 0x04C11DB7, initial 0xFFFFFFFF, not reflected. */
    static long crc(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc & 0xFFFFFFFFL;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
