package app.audio.ogg.decoder;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Reads an Ogg Vorbis stream as 16-bit little-endian PCM, channels interleaved. The Ogg pages and
 * Vorbis packets are decoded by JOrbis.
 */
public class OggInputStream extends InputStream
{
  private InputStream  in;
  private SyncState    syncState   = new SyncState();
  private StreamState  streamState = new StreamState();
  private Page         page        = new Page();
  private Packet       packet      = new Packet();
  private Info         info        = new Info();
  private Comment      comment     = new Comment();
  private DspState     dspState    = new DspState();
  private Block        block       = new Block(this.dspState);
  private float[][][]  pcm         = new float[1][][];
  private int[]        index;
  private byte[]       pcmData     = new byte[0];
  private int          pcmPos;

  // Reads the three Vorbis header packets, which give the rate and channel count
  public OggInputStream(InputStream in) throws IOException {
    this.in = in;
    this.info.init();
    this.comment.init();
    for (int i = 0; i < 3; i++) {
      if (!nextPacket() || this.info.synthesis_headerin(this.comment, this.packet) < 0) {
        throw new IOException("Not an Ogg Vorbis stream");
      }
    }
    this.dspState.synthesis_init(this.info);
    this.block.init(this.dspState);
    this.index = new int[this.info.channels];
  }

  public int getSampleRate() {
    return this.info.rate;
  }

  public int getChannels() {
    return this.info.channels;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one) == -1 ? -1 : one[0] & 0xFF;
  }

  // Never returns 0 before the end, since the caller stops copying at 0
  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    while (this.pcmPos == this.pcmData.length) {
      if (!decodeBlock()) {
        return -1;
      }
    }
    int count = Math.min(length, this.pcmData.length - this.pcmPos);
    System.arraycopy(this.pcmData, this.pcmPos, buffer, offset, count);
    this.pcmPos += count;
    return count;
  }

  @Override
  public void close() throws IOException {
    this.in.close();
  }

  // Decodes packets until one gives samples and puts them in pcmData; false at the end
  private boolean decodeBlock() throws IOException {
    int samples;
    while ((samples = this.dspState.synthesis_pcmout(this.pcm, this.index)) <= 0) {
      if (!nextPacket()) {
        return false;
      }
      if (this.block.synthesis(this.packet) == 0) {
        this.dspState.synthesis_blockin(this.block);
      }
    }
    int channels = this.info.channels;
    this.pcmData = new byte[samples * channels * 2];
    int outPos = 0;
    for (int i = 0; i < samples; i++) {
      for (int c = 0; c < channels; c++) {
        int value = (int)(this.pcm[0][c][this.index[c] + i] * 32767.0F);
        // Vorbis can overshoot full scale; clipped so it doesn't wrap around.
        if (value > 32767) {
          value = 32767;
        } else if (value < -32768) {
          value = -32768;
        }
        this.pcmData[(outPos++)] = (byte)value;
        this.pcmData[(outPos++)] = (byte)(value >> 8);
      }
    }
    this.pcmPos = 0;
    this.dspState.synthesis_read(samples);
    return true;
  }

  // Next packet of the stream, reading pages as needed; false at the end of the input
  private boolean nextPacket() throws IOException {
    // packetout gives -1 for a gap in the data, which is passed over.
    while (this.streamState.packetout(this.packet) != 1) {
      if (!nextPage()) {
        return false;
      }
    }
    return true;
  }

  private boolean nextPage() throws IOException {
    // pageout gives 0 when it needs more bytes, -1 when it skipped some to find a page.
    int result;
    while ((result = this.syncState.pageout(this.page)) != 1) {
      if (result == 0) {
        int offset = this.syncState.buffer(4096);
        int count = this.in.read(this.syncState.data, offset, 4096);
        if (count == -1) {
          return false;
        }
        this.syncState.wrote(count);
      }
    }
    if (this.page.bos() != 0) {
      this.streamState.init(this.page.serialno());
    }
    this.streamState.pagein(this.page);
    return true;
  }
}
