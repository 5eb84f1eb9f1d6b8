package app.audio.mp3;

import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MPEG audio to 16-bit little-endian PCM, channels interleaved. The frames are decoded by JLayer.
 */
public class Mp3Decoder
{
  // Channel count of the stream, set by decode
  public int channels;
  // Sample rate of the stream in Hz, set by decode
  public int sampleRate;

  // Decodes every frame of in to out; name is the caller's label for the stream, not needed here
  public void decode(String name, InputStream in, OutputStream out) throws Exception {
    Bitstream bitstream = new Bitstream(in);
    Decoder decoder = new Decoder();
    Header header;
    while ((header = bitstream.readFrame()) != null) {
      SampleBuffer buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
      this.channels = buffer.getChannelCount();
      this.sampleRate = buffer.getSampleFrequency();
      short[] samples = buffer.getBuffer();
      // JLayer already interleaves the channels in its buffer.
      for (int i = 0; i < buffer.getBufferLength(); i++) {
        out.write(samples[i]);
        out.write(samples[i] >> 8);
      }
      bitstream.closeFrame();
    }
  }
}
