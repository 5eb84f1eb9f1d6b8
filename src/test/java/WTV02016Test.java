/*
 * Drives WTV02016.convertFile on files placed in a JUnit temporary folder and checks what appears
 * beside them. WAV, MP3 and Ogg sources become .ad4 files, .ad4 files become WAV files, and
 * rejected inputs leave nothing behind. Inputs are synthesized 500 Hz tones from wav or bundled
 * resources. Results are checked by decoding the ADPCM and measuring the tone with frequency,
 * which assumes 32 kHz mono 16-bit samples. WavFile.resample is also checked directly for length
 * and level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.audio.AdpcmCodec;
import app.audio.WavFile;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs files through convertFile as the Encode and Decode buttons do. The source tones are 500 Hz.
 */
public class WTV02016Test
{
  /**
   * Each test gets a fresh folder, so names such as song.ad4 start out free, which the underscore
   * test relies on.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final WTV02016 window = new WTV02016();

  @Test
  public void encodesWavToAd4() throws Exception
  {
    // One second of 44.1 kHz stereo.
    File wav = write("song.wav", wav(44100, 2, 16, 44100));
    this.window.convertFile(wav);
    byte[] ad4 = Files.readAllBytes(new File(this.folder.getRoot(), "song.ad4").toPath());
    assertArrayEquals(new byte[] { '.', 'A', 'D', '4', 0, '}' }, Arrays.copyOf(ad4, 6));
    // 16000 .ad4 bytes a second of sound
    assertEquals(16000, ad4.length - 6);
    // frequency reads 500 only if the decoded ADPCM is 32 kHz mono.
    assertEquals(500, frequency(AdpcmCodec.decode(Arrays.copyOfRange(ad4, 6, ad4.length))), 10);
  }

  @Test
  public void resampleBringsEveryOutputSampleUpToTheEndTo8000()
  {
    // 1.5 s of 44.1 kHz stereo at a steady level under 8000: every 32 kHz output sample carries it,
    // raised to 8000.
    byte[] pcm = new byte[66150 * 4];
    for (int i = 0; i < pcm.length; i += 2) {
      // Only the high byte is set, so each little-endian sample is 0x1F00 = 7936, just below 8000.
      pcm[i + 1] = 0x1F;
    }
    ByteBuffer out = ByteBuffer.wrap(WavFile.resample(pcm, 44100, 2)).order(ByteOrder.LITTLE_ENDIAN);
    // 66150 frames at 44.1 kHz is 1.5 s, which at 32 kHz mono is 48000 two-byte samples.
    assertEquals(48000 * 2, out.capacity());
    for (int i = 0; i < 48000; i++) {
      assertEquals("sample " + i, 8000, out.getShort(), 1);
    }
  }

  @Test
  public void decodesAd4ToWav() throws Exception
  {
    // Skips the 44-byte header, keeping one second of raw 32 kHz mono PCM: 64000 bytes.
    byte[] pcm = Arrays.copyOfRange(wav(32000, 1, 16, 32000), 44, 44 + 64000);
    File ad4 = this.folder.newFile("song.ad4");
    AdpcmCodec.writeAd4(ad4.getPath(), AdpcmCodec.encode(pcm));
    this.window.convertFile(ad4);
    WavFile.readWav(new File(this.folder.getRoot(), "song.wav").getPath());
    // readWav leaves what it parsed in static fields of WavFile, which are read here.
    assertEquals(32000, WavFile.sampleRate);
    assertEquals(1, WavFile.channels);
    assertEquals(16, WavFile.bitsPerSample);
    assertEquals(64000, WavFile.dataSize);
    assertEquals(500, frequency(WavFile.data), 10);
  }

  @Test
  public void writesNothingForABadHeaderOrAWavThatIsNot16Bit() throws Exception
  {
    // The name ends in .ad4, but the bytes lack the header's leading dot.
    this.window.convertFile(write("bad.ad4", "AD4 without its dot".getBytes()));
    assertFalse(new File(this.folder.getRoot(), "bad.wav").exists());
    this.window.convertFile(write("eight.wav", wav(32000, 1, 8, 32000)));
    assertFalse(new File(this.folder.getRoot(), "eight.ad4").exists());
  }

  @Test
  public void takenOutputNamesGetUnderscores() throws Exception
  {
    File wav = write("song.wav", wav(32000, 1, 16, 3200));
    this.window.convertFile(wav);
    // The second run finds song.ad4 taken and writes song_.ad4.
    this.window.convertFile(wav);
    assertTrue(new File(this.folder.getRoot(), "song_.ad4").exists());
    // song.wav is taken by the source, so decoding song.ad4 writes song_.wav.
    this.window.convertFile(new File(this.folder.getRoot(), "song.ad4"));
    assertTrue(new File(this.folder.getRoot(), "song_.wav").exists());
  }

  @Test
  public void encodesStereoMp3At48kHzToAd4() throws Exception
  {
    assertEncodesHalfASecondOfTone("tone.mp3");
  }

  @Test
  public void encodesMonoOggAt22kHzToAd4() throws Exception
  {
    assertEncodesHalfASecondOfTone("tone.ogg");
  }

  private void assertEncodesHalfASecondOfTone(String name) throws Exception
  {
    File source = new File(this.folder.getRoot(), name);
    try (InputStream in = getClass().getResourceAsStream("/" + name)) {
      Files.copy(in, source.toPath());
    }
    this.window.convertFile(source);
    byte[] ad4 = AdpcmCodec.readAd4(new File(this.folder.getRoot(), "tone.ad4").getPath());
    // Half a second, give or take the encoder's padding frames
    assertEquals(8000, ad4.length, 1500);
    assertEquals(500, frequency(AdpcmCodec.decode(ad4)), 10);
  }

  private File write(String name, byte[] data) throws Exception
  {
    File file = new File(this.folder.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  // A 44-byte-header WAV holding a 500 Hz tone in every channel
  private static byte[] wav(int rate, int channels, int bits, int frames)
  {
    // Bytes per frame, for example 4 for 16-bit stereo and 1 for 8-bit mono.
    int blockAlign = channels * bits / 8;
    ByteBuffer buffer = ByteBuffer.allocate(44 + frames * blockAlign).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts everything after its own field: the remaining 36 header bytes plus the
    // data.
    buffer.put("RIFF".getBytes()).putInt(36 + frames * blockAlign).put("WAVEfmt ".getBytes());
    buffer.putInt(16).putShort((short)1).putShort((short)channels).putInt(rate);
    buffer.putInt(rate * blockAlign).putShort((short)blockAlign).putShort((short)bits);
    buffer.put("data".getBytes()).putInt(frames * blockAlign);
    for (int i = 0; i < frames; i++) {
      double level = Math.sin(2 * Math.PI * 500 * i / rate);
      for (int c = 0; c < channels; c++) {
        if (bits == 16) {
          buffer.putShort((short)(16000 * level));
        } else {
          // 8-bit WAV samples are unsigned, so the tone is centred on 128 with an amplitude of
          // 100.
          buffer.put((byte)(128 + 100 * level));
        }
      }
    }
    return buffer.array();
  }

  // Tone of 32 kHz mono 16-bit PCM over its middle half, counting each rise from below -1000 to
  // above 1000 once, so codec noise around zero adds no cycles
  private static double frequency(byte[] pcm)
  {
    ByteBuffer buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    int count = pcm.length / 2;
    int cycles = 0;
    boolean low = false;
    // Scans only the middle half. For example, 64000 bytes give a count of 32000, and samples 8000
    // to 23999 are scanned.
    for (int i = count / 4; i < count * 3 / 4; i++) {
      short sample = buffer.getShort(2 * i);
      if (sample < -1000) {
        low = true;
      } else if (sample > 1000 && low) {
        cycles++;
        low = false;
      }
    }
    // Divides the cycles by the scanned time, (count/2)/32000 s. For example, 250 cycles over
    // 16000 samples gives 500 Hz.
    return cycles * 32000.0 / (count / 2);
  }
}
