/*
 * Converts between 16-bit little-endian PCM and a 4-bit adaptive code, and reads and writes the
 * .ad4 container: a six-byte header followed by the packed codes. encode and decode keep the same
 * state, a predicted sample and an index into STEP_TABLE, both starting at zero, and update it the
 * same way, so decode rebuilds the encoder's predictions. Each code holds a sign bit and three
 * magnitude bits measured in the current step.
 */
package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class AdpcmCodec
{
  /**
   * Index change per code; the sign bit does not matter, so entries 8-15 repeat 0-7, small codes
   * shrink the step and large ones grow it.
   */
  private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 
    4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
  /**
   * 89 step sizes, so the step index is clamped to 0..88 in both coders.
   */
  private static final long[] STEP_TABLE = { 7L, 8L, 9L, 10L, 
    11L, 12L, 13L, 14L, 16L, 17L, 19L, 21L, 23L, 25L, 28L, 31L, 34L, 
    37L, 41L, 45L, 50L, 55L, 60L, 66L, 73L, 80L, 88L, 97L, 107L, 
    118L, 130L, 143L, 157L, 173L, 190L, 209L, 230L, 253L, 279L, 307L, 
    337L, 371L, 408L, 449L, 494L, 544L, 598L, 658L, 724L, 796L, 876L, 
    963L, 1060L, 1166L, 1282L, 1411L, 1552L, 1707L, 1878L, 2066L, 2272L, 
    2499L, 2749L, 3024L, 3327L, 3660L, 4026L, 4428L, 4871L, 
    5358L, 5894L, 6484L, 7132L, 7845L, 8630L, 9493L, 10442L, 11487L, 
    12635L, 13899L, 15289L, 16818L, 18500L, 20350L, 22385L, 24623L, 
    27086L, 29794L, 32767L };

  // 16-bit little-endian PCM to 4-bit ADPCM, two samples per output byte
  public static byte[] encode(byte[] pcmData) {
    int stepIndex = 0;
    long predicted = 0L;
    // Four input bytes, two samples, become one output byte; 10 input bytes give 2 output bytes
    // and the last 2 input bytes are dropped.
    byte[] adpcmData = 
      new byte[pcmData.length / 4];
    int outPos = 0;
    short[] samples = new short[2];
    for (int offset = 0; offset <= pcmData.length - 4; offset += 4) {
      samples[0] = 
        (short)(pcmData[offset] & 0xFF | 
        (pcmData[offset + 1] & 0xFF) << 8);
      samples[1] = 
        (short)(pcmData[offset + 2] & 0xFF | 
        (pcmData[offset + 3] & 0xFF) << 8);
      for (int nibble = 0; nibble < 2; nibble++) {
        long diff;
        long halfStep;
        int code;
        long step = STEP_TABLE[stepIndex];
        // Worked case from the start state (predicted 0, step 7): sample 20 gives diff 20, bit 4
        // leaves 13, bit 2 (half step 3) leaves 10, bit 1 (quarter step 1) makes code 7.
        if ((diff = samples[nibble] - predicted) >= 0L) {
          code = 0;
        } else {
          diff = -diff;
          code = 8;
        }
        if (diff >= step) {
          diff -= step;
          code |= 4;
        }
        if (diff >= (halfStep = step >> 1)) {
          diff -= halfStep;
          code |= 2;
        }
        if (diff >= (halfStep >> 1)) {
          code |= 1;
        }
        // The prediction is rebuilt from the code exactly as decode does, not from the true diff,
        // so both sides hold the same value; code 7 at step 7 adds 0+7+3+1 = 11.
        long delta = step >> 3;
        if ((code & 0x4) == 4) {
          delta += step;
        }
        if ((code & 0x2) == 2) {
          delta += (step >> 1);
        }
        if ((code & 0x1) == 1) {
          delta += (step >> 2);
        }
        long next = (code & 0x8) == 8 ? 
          predicted - delta : predicted + delta;
        if (next > 32767L) {
          next = 32767L;
        } else if (next < -32768L) {
          next = -32768L;
        }
        int nextIndex;
        // Code 7 adds 8, moving the index from 0 to 8 and the next step to 16.
        if ((nextIndex = stepIndex + INDEX_TABLE[code]) < 0) {
          nextIndex = 0;
        }
        if (nextIndex > 88) {
          nextIndex = 88;
        }
        predicted = next;
        stepIndex = nextIndex;
        // The first sample of each pair fills the low nibble and the second the high nibble.
        if (nibble == 0)
          adpcmData[outPos] = 
            ((byte)(code & 0xF));
        else {
          adpcmData[outPos] = 
            ((byte)((code & 0xF) << 4 | adpcmData[outPos]));
          outPos++;
        }
      }
    }
    return adpcmData;
  }

  // 4-bit ADPCM to 16-bit little-endian PCM
  public static byte[] decode(byte[] adpcmData)
  {
    int stepIndex = 0;
    long predicted = 0L;
    byte[] pcmData = 
      new byte[adpcmData.length << 2];
    int outPos = 0;
    for (int k = 0; k < adpcmData.length; k++) {
      for (int nibble = 0; nibble < 2; nibble++) {
        int code = nibble == 0 ? 
          adpcmData[k] & 
          15 : 
          adpcmData[k] >> 4 & 
          15;
        long step;
        long delta = (step = STEP_TABLE[stepIndex]) >> 3;
        if ((code & 0x4) == 4) {
          delta += step;
        }
        if ((code & 0x2) == 2) {
          delta += (step >> 1);
        }
        if ((code & 0x1) == 1) {
          delta += (step >> 2);
        }
        predicted = (code & 0x8) == 8 ? 
          predicted - delta : predicted + delta;
        if (predicted > 32767L) {
          predicted = 32767L;
        } else if (predicted < -32768L) {
          predicted = -32768L;
        }
        int nextIndex;
        if ((nextIndex = stepIndex + INDEX_TABLE[code]) < 0) {
          nextIndex = 0;
        }
        if (nextIndex > 88) {
          nextIndex = 88;
        }
        stepIndex = nextIndex;
        pcmData[(outPos++)] = 
          ((byte)predicted);
        pcmData[(outPos++)] = 
          ((byte)(predicted >> 8));
      }
    }
    return pcmData;
  }

  // Reads the payload after the ".AD4", 0x00, '}' header; null on a bad header or error
  public static byte[] readAd4(String path) {
    ByteArrayOutputStream outputStream;
    try (InputStream inputStream = new FileInputStream(new File(path))) {
      byte[] buffer = new byte[4096];
      outputStream = new ByteArrayOutputStream();
      // read returns -1 at end of file, which casts to a char that matches none of the checks, so
      // a file shorter than the header also gives null.
      char c = (char)inputStream.read();
      if (c != '.') {
        return null;
      }
      c = (char)inputStream.read();
      if (c != 'A') {
        return null;
      }
      c = (char)inputStream.read();
      if (c != 'D') {
        return null;
      }
      c = (char)inputStream.read();
      if (c != '4') {
        return null;
      }
      c = (char)inputStream.read();
      if (c != 0) {
        return null;
      }
      c = (char)inputStream.read();
      if (c != '}') {
        return null;
      }
      int count;
      // Everything after the six header bytes is kept as code bytes.
      while ((count = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 
          0, count);
      }
      outputStream.close();
    } catch (Exception exception) {
      return null;
    }
    return outputStream.toByteArray();
  }

  public static boolean writeAd4(String path, byte[] adpcmData) {
    try (DataOutputStream outputStream = new DataOutputStream(
        new FileOutputStream(path))) {
      // Writes the same header that readAd4 checks, 125 being the code of '}'.
      outputStream.writeBytes(".AD4");
      outputStream.writeByte(0);
      outputStream.writeByte(125);
      outputStream.write(adpcmData);
    } catch (Exception exception) {
      System.out.println(exception.getMessage());
      return false;
    }
    return true;
  }
}
