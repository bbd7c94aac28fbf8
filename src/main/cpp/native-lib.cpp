#include <jni.h>
#include <stdint.h>

// CRC-32 as Widevine devices compute it for decrypt hashes: polynomial 0x04C11DB7,
// initial value 0xFFFFFFFF, not reflected, no final XOR.
static uint32_t crc32(const uint8_t* data, jsize length) {
  uint32_t crc = 0xFFFFFFFF;
  for (jsize i = 0; i < length; i++) {
    crc ^= static_cast<uint32_t>(data[i]) << 24;
    for (int bit = 0; bit < 8; bit++) {
      crc = (crc & 0x80000000) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
    }
  }
  return crc;
}

// Writes the CRC of testFrame into crc[0..3], most significant byte first.
extern "C" JNIEXPORT void JNICALL
Java_com_google_widevine_fulldecryptpathtesting_HashGenerator_computeCRC(
    JNIEnv* env, jobject /* this */, jbyteArray testFrame, jbyteArray crc) {
  jsize length = env->GetArrayLength(testFrame);
  jbyte* frame = env->GetByteArrayElements(testFrame, nullptr);
  uint32_t value = crc32(reinterpret_cast<const uint8_t*>(frame), length);
  env->ReleaseByteArrayElements(testFrame, frame, JNI_ABORT);

  jbyte out[4];
  for (int i = 0; i < 4; i++) {
    out[i] = static_cast<jbyte>(value >> (24 - 8 * i));
  }
  env->SetByteArrayRegion(crc, 0, 4, out);
}
