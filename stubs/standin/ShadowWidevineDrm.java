/*
 * Stand-in for the phone's Widevine DRM (MediaDrm), as a Robolectric shadow: properties, sessions,
 * key requests and responses, provisioning and the decrypt hash, computed from what the app sends.
 */
package standin;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowWidevineDrm {
    static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private final WidevineDevice mDevice = WidevineDevice.get();
    // Properties set on this MediaDrm only, such as its origin and security level.
    private final Map<String, String> mProperties = new HashMap<>();

    static boolean isWidevine(byte[] uuid) {
        ByteBuffer b = ByteBuffer.wrap(uuid);
        return WidevineDevice.get().hasWidevine
                && WIDEVINE_UUID.equals(new UUID(b.getLong(), b.getLong()));
    }

    @Implementation
    protected void native_setup(Object weakThis, byte[] uuid, String appPackageName)
            throws UnsupportedSchemeException {
        if (!isWidevine(uuid)) {
            throw new UnsupportedSchemeException("Crypto scheme not supported by this device");
        }
    }

    @Implementation
    protected String getPropertyString(String name) {
        synchronized (mDevice) {
            if ("decryptHashError".equals(name)) {
                return mDevice.hashError;
            }
            String value = mProperties.containsKey(name)
                    ? mProperties.get(name) : mDevice.properties.get(name);
            if (value == null) {
                throw new IllegalArgumentException("Unknown property " + name);
            }
            return value;
        }
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        if ("decryptHash".equals(name)) {
            mDevice.expectHash(value);
        } else {
            mProperties.put(name, value);
        }
    }

    /**
     * The level argument is ignored here, unlike Android, which opens the session at the requested
     * security level. A session is refused only while the shared device is unprovisioned.
     */
    @Implementation
    protected byte[] openSessionNative(int level) throws NotProvisionedException {
        synchronized (mDevice) {
            if (!mDevice.provisioned) {
                throw new NotProvisionedException("Device is not provisioned");
            }
            String session = String.format("fdpt-session-%04d", ++mDevice.sessionCount);
            mDevice.sessionKeys.put(session, new HashMap<>());
            return session.getBytes(StandardCharsets.UTF_8);
        }
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        synchronized (mDevice) {
            mDevice.sessionKeys.remove(WidevineDevice.text(sessionId));
            mDevice.expectedHashes.remove(WidevineDevice.text(sessionId));
        }
    }

    /** The request carries the session and the content id of the init data's Widevine PSSH. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) {
        // mimeType, keyType and optionalParameters are ignored. The request is plain key=value
        // text, not a signed Widevine license request, and its default URL is always empty, so the
        // app must have its own license server URL.
        String request = "session=" + WidevineDevice.text(scope) + "\ncontent_id="
                + WidevineDevice.hex(contentId(init)) + "\n";
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", request.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return keyRequest;
    }

    // Field 4 of the WidevinePsshData protobuf is the content id.
    private static byte[] contentId(byte[] pssh) {
        ByteBuffer in = ByteBuffer.wrap(pssh);
        while (in.hasRemaining()) {
            int tag = (int) varint(in);
            switch (tag & 7) {
                case 0: varint(in); break;
                case 1: in.position(in.position() + 8); break;
                case 5: in.position(in.position() + 4); break;
                default:
                    byte[] field = new byte[(int) varint(in)];
                    in.get(field);
                    if (tag >> 3 == 4) {
                        return field;
                    }
            }
        }
        return new byte[0];
    }

    private static long varint(ByteBuffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    /** Installs the keys ("key=keyIdHex:keyHex" lines) that a response for this session carries. */
    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        String session = WidevineDevice.text(scope);
        Map<String, byte[]> keys = new HashMap<>();
        boolean forSession = false;
        for (String line : WidevineDevice.text(response).split("\n")) {
            String[] field = line.split("=", 2);
            if (field.length == 2 && field[0].equals("session")) {
                forSession = field[1].equals(session);
            } else if (field.length == 2 && field[0].equals("key") && field[1].matches("\\p{XDigit}+:\\p{XDigit}{32}")) {
                String[] key = field[1].split(":");
                keys.put(key[0].toLowerCase(), WidevineDevice.unhex(key[1]));
            }
        }
        synchronized (mDevice) {
            if (!forSession || keys.isEmpty() || !mDevice.sessionKeys.containsKey(session)) {
                throw new DeniedByServerException("Key response not accepted");
            }
            mDevice.sessionKeys.get(session).putAll(keys);
        }
        return new byte[0];
    }

    /**
     * certType and authority are ignored here, unlike Android, where they choose what kind of
     * certificate is requested. The default URL comes from the shared device, and each call
     * replaces any pending request.
     */
    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String authority) {
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        MediaDrm.ProvisionRequest request =
                ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        synchronized (mDevice) {
            mDevice.pendingProvisioning = "fdpt-device-" + WidevineDevice.hex(nonce);
            ReflectionHelpers.setField(request, "mData",
                    mDevice.pendingProvisioning.getBytes(StandardCharsets.UTF_8));
            ReflectionHelpers.setField(request, "mDefaultUrl", mDevice.provisioningUrl);
        }
        return request;
    }

    /** Accepts the certificate ("certificate=" and the request it answers) for the pending request. */
    @Implementation
    protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) throws DeniedByServerException {
        synchronized (mDevice) {
            if (mDevice.pendingProvisioning == null
                    || !WidevineDevice.text(response).equals("certificate=" + mDevice.pendingProvisioning)) {
                throw new DeniedByServerException("Provisioning response not accepted");
            }
            mDevice.pendingProvisioning = null;
            mDevice.provisioned = true;
        }
        return null;
    }
}
