/*
 * Reads and writes plain WAV files and turns PCM into the 32 kHz mono 16-bit form the encoder is
 * fed. readWav leaves its results in static fields rather than the returned object, so callers
 * read channels, sampleRate, bitsPerSample and data after the call, and two reads must not
 * overlap. resample works on any 16-bit little-endian byte array with a given rate and channel
 * count, and writeWav puts a fixed 44-byte header before the given bytes.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavFile
{
  /**
   * Set by readWav and shared by every caller, holding the values from the last read.
   */
  public static int   channels;
  public static int   sampleRate;
  public static int   bitsPerSample;
  public static int   dataSize;
  public static byte[] data;

  // Takes the first channel, rescales the level and converts to 32 kHz mono 16-bit PCM
  public static byte[] resample(byte[] pcmData, int inputRate, int channelCount) {
    short peak = 0;
    int length = pcmData.length;
    // An odd trailing byte is dropped so every sample has both its bytes.
    if (pcmData.length % 2 != 0) length--;
    short[] samples;
    // For more than one channel only the first two bytes of each four-byte frame are kept, the
    // first channel of 16-bit stereo; more channels are still stepped four bytes at a time.
    if (channelCount > 1) {
      samples = 
        new short[length / 4];
      int count = 0;
      for (int offset = 0; offset <= length - 4; offset += 4) {
        short sample = (short)(pcmData[offset] & 0xFF | 
          (pcmData[offset + 1] & 0xFF) << 8);
        // peak tracks only the largest positive sample; negative samples do not affect the scale.
        if (peak < sample) {
          peak = sample;
        }
        samples[(count++)] = sample;
      }
    } else {
      samples = 
        new short[length / 2];
      int count = 0;
      for (int offset = 0; offset <= length - 2; offset += 2) {
        short sample = (short)(pcmData[offset] & 0xFF | 
          (pcmData[offset + 1] & 0xFF) << 8);
        if (peak < sample) {
          peak = sample;
        }
        samples[(count++)] = sample;
      }
    }
    double scale;
    // Example: peak 16000 gives scale 0.5, so 16000 becomes 8000 and -20000 becomes -10000.
    if (peak > 8000) {
      scale = 8000.0F / peak;
    } else {
      // Brings a quieter peak up to 8000; with no positive sample there is no level to go by.
      scale = peak > 0 ? 8000.0F / peak : 1.0F;
    }
    for (int i = 0; i < samples.length; i++) {
      samples[i] = (short)(samples[i] * scale);
    }
    int outCount;
    // Output length is the input count times 32000 over the input rate: 44100 samples at 44100 Hz
    // give 32000.
    int[] resampled = new int[outCount = (int)((float)samples.length / inputRate * 32000.0F)];
    try {
      // Each output takes the nearest earlier input, with no interpolation: at 44100 Hz, outputs
      // 1, 2 and 3 take inputs 1, 2 and 4.
      for (int i = 0; i < outCount; i++) {
        // Worked out from i in whole numbers, so no rounding error builds up, and held at the last
        // sample, since the float count can pass it by one on inputs of several minutes.
        resampled[i] = samples[Math.min((int)((long)i * inputRate / 32000), samples.length - 1)];
      }
    } catch (Exception exception) {
      // Entries after a failure keep their default of zero.
      System.out.println("32 Khz conversion error");
      exception.printStackTrace();
    }
    int outPos = 0;
    byte[] output = new byte[resampled.length << 1];
    for (int k = 0; k < resampled.length; k++) {
      output[(outPos++)] = 
        ((byte)resampled[k]);
      output[(outPos++)] = 
        ((byte)(resampled[k] >> 8 & 0xFF));
    }
    return output;
  }

  // Reads a canonical 44-byte-header WAV file into the static fields
  public static WavFile readWav(String path) {
    byte[] intBuffer = new byte[4];
    byte[] shortBuffer = new byte[2];
    // The returned instance carries no data of its own; callers read the static fields, and null
    // means the read failed.
    WavFile wavFile = new WavFile();
    try (DataInputStream inputStream = new DataInputStream(
        new FileInputStream(path))) {
      // Steps past the RIFF id and size, WAVE, fmt and the fmt length by position alone.
      inputStream.read(intBuffer);
      inputStream.read(intBuffer);
      ByteBuffer.wrap(intBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt();
      inputStream.read(intBuffer);
      inputStream.read(intBuffer);
      inputStream.read(intBuffer);
      ByteBuffer.wrap(intBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt();
      inputStream.read(shortBuffer);
      ByteBuffer.wrap(shortBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getShort();
      inputStream.read(shortBuffer);
      channels = ByteBuffer.wrap(shortBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getShort();

      inputStream.read(intBuffer);
      sampleRate = ByteBuffer.wrap(intBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt();
      // Byte rate and block align are read past to reach bitsPerSample.
      inputStream.read(intBuffer);
      ByteBuffer.wrap(intBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt();
      inputStream.read(shortBuffer);
      ByteBuffer.wrap(shortBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getShort();
      inputStream.read(shortBuffer);
      bitsPerSample = ByteBuffer.wrap(shortBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getShort();

      // Reads the data id and then its length, which sizes the data array.
      inputStream.read(intBuffer);
      inputStream.read(intBuffer);
      dataSize = ByteBuffer.wrap(intBuffer)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt();
      data = new byte[dataSize];
      inputStream.read(data);
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
    return wavFile;
  }

  // Writes a 32 kHz, 16-bit, mono WAV header followed by the samples
  public static boolean writeWav(String path, 
    byte[] pcmData, int rate, int bits, int channelCount)
  {
    try (DataOutputStream outputStream = new DataOutputStream(
        new FileOutputStream(path))) {
      outputStream.writeBytes("RIFF");
      // RIFF size counts everything after this field: 36 header bytes plus the samples.
      int riffSize = 36 + pcmData.length;
      outputStream.writeByte((byte)riffSize);
      outputStream.writeByte(
        (byte)(riffSize >> 8));
      outputStream.writeByte(
        (byte)(riffSize >> 16));
      outputStream.writeByte((byte)(riffSize >>> 24));
      outputStream.writeBytes("WAVE");
      outputStream.writeBytes("fmt ");
      // fmt length 16, format tag 1 (PCM) and one channel, as little-endian fields.
      outputStream.writeByte(16);
      outputStream.writeByte(0);
      outputStream.writeByte(0);
      outputStream.writeByte(0);
      outputStream.writeByte(1);
      outputStream.writeByte(0);
      outputStream.writeByte(1);
      outputStream.writeByte(0);

      // Sample rate 32000 as 00 7D 00 00, byte rate 64000 as 00 FA 00 00 (0xFA written as -6),
      // block align 2 and 16 bits per sample.
      outputStream.writeByte(0);
      outputStream.writeByte(125);
      outputStream.writeByte(0);
      outputStream.writeByte(0);
      outputStream.writeByte(0);
      outputStream.writeByte(-6);
      outputStream.writeByte(0);
      outputStream.writeByte(0);
      outputStream.writeByte(2);
      outputStream.writeByte(0);
      outputStream.writeByte(16);
      outputStream.writeByte(0);
      outputStream.writeBytes("data");
      // Data length, little-endian, then the sample bytes unchanged.
      outputStream.writeByte(
        (byte)pcmData.length);
      outputStream.writeByte(
        (byte)(pcmData.length >> 8));
      outputStream.writeByte(
        (byte)(pcmData.length >> 16));
      outputStream.writeByte(
        (byte)(pcmData.length >>> 24));
      outputStream.write(pcmData);
    } catch (Exception exception) {
      System.out.println(exception.getMessage());
      return false;
    }
    return true;
  }
}
