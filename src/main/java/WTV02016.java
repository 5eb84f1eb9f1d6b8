/*
 * Builds a fixed-size window with a file field and Select, Encode and Decode buttons, and converts
 * the chosen audio file to or from .ad4. Select runs a chooser task that fills selectedFile and
 * enables the matching button; Encode and Decode start worker threads that both call convertFile.
 * The listeners reach this panel through the owner reference they are built with and use its
 * package-private fields directly.
 */
import app.audio.AdpcmCodec;
import app.audio.WavFile;
import app.audio.mp3.Mp3Decoder;
import app.audio.ogg.decoder.OggInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class WTV02016 extends JLayeredPane
{
  private static WTV02016     contentPane;
  private static JFrame       frame;
  JTextField                  fileField;
  JButton                     encodeButton;
  JButton                     decodeButton;
  private static int          frameWidth       = 600, frameHeight = 320;
  /**
   * Keeps the last folder used in the chooser; defaultDirectory is the fallback when nothing has
   * been saved yet.
   */
  static Preferences          prefs            = Preferences.userNodeForPackage(WTV02016.class);
  static String               defaultDirectory = "/Volumes";
  /**
   * Set by the chooser task on the event thread and read by the worker threads; null until a file
   * is accepted.
   */
  File                        selectedFile     = null;

  public static void main(String[] args)
  {
    frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new ExitOnCloseAdapter());
    frame.setTitle("WTV020SD-16P AD4 Converter");
    frame.setResizable(false);
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setSize(frameWidth, frameHeight);
    // Centres the window: on a 1920x1080 screen the origin is 960-300 = 660 and 540-160 = 380.
    frame.setBounds(screenSize.width / 2 - frameWidth / 2, 
      screenSize.height / 2 - frameHeight / 2, frameWidth, 
      frameHeight);
    frame.setUndecorated(false);

    contentPane = new WTV02016();
    contentPane.setOpaque(true);
    frame.setContentPane(contentPane);
    frame.setVisible(true);
    frame.setLayout(null);
    frame.setBackground(new Color(58, 110, 165));
  }

  public WTV02016()
  {
    // JLayeredPane has no layout manager by default, so every child is placed with setBounds in
    // pixels.
    Font labelFont = new Font("Arial", Font.PLAIN, 18);
    Font buttonFont = new Font("Arial", Font.PLAIN, 20);
    Font creditFont = new Font("Arial", Font.PLAIN, 14);
    JLabel label = new JLabel("File: ", SwingConstants.LEFT);
    label.setBounds(50, 60, 100, 30);
    label.setFont(labelFont);
    label.setForeground(Color.WHITE);
    add(label);
    this.fileField = new JTextField(20);
    this.fileField.setBounds(105, 62, 280, 25);
    this.fileField.setFont(labelFont);
    this.fileField.setForeground(Color.BLACK);
    this.fileField.setBackground(Color.LIGHT_GRAY);
    this.fileField.setEditable(false);
    add(this.fileField);
    JButton selectButton = new JButton("Select");
    selectButton.setBounds(404, 64, 90, 22);
    selectButton.addActionListener(new SelectButtonListener(this));
    add(selectButton);
    this.encodeButton = new JButton("Encode");
    this.encodeButton.setFont(buttonFont);
    this.encodeButton.setBounds(108, 140, 150, 50);
    this.encodeButton.addActionListener(new EncodeButtonListener(this));
    add(this.encodeButton);
    // Encode and Decode stay disabled until the chooser accepts a file with a matching extension.
    this.encodeButton.setEnabled(false);
    this.decodeButton = new JButton("Decode");
    this.decodeButton.setFont(buttonFont);
    this.decodeButton.setBounds(348, 140, 150, 50);
    this.decodeButton.addActionListener(new DecodeButtonListener(this));
    add(this.decodeButton);
    this.decodeButton.setEnabled(false);
    label = new JLabel("Created by Sam Example", SwingConstants.CENTER);
    label.setFont(creditFont);
    label.setForeground(Color.WHITE);
    label.setBounds(260, 230, 400, 50);
    add(label);
  }

  // Converts .ad4 to .wav, or .wav/.mp3/.ogg to .ad4, next to the source file
  // One at a time: a second Encode may start before the first ends, and WavFile's fields are shared
  synchronized void convertFile(File file)
  {
    try
    {
      String baseName;
      // Branches are tested in this order, so a name holding both .ad4 and .wav, such as
      // a.wav.ad4, is decoded.
      if (file.getName().toLowerCase().contains(".ad4")) {
        byte[] pcmData = AdpcmCodec.decode(
          AdpcmCodec.readAd4(file.getAbsolutePath()));
        // append underscores until the output name is free
        String wavBase;
        // The last four characters of the path are dropped as the extension, so /x/a.ad4 gives
        // /x/a.wav, or /x/a_.wav if that exists, and so on.
        for (wavBase = file.getAbsolutePath()
          .substring(0, file.getAbsolutePath().length() - 4); 
          new File(wavBase + ".wav").exists(); wavBase = wavBase + "_");
        // Decoded samples are written as 32000 Hz 16-bit mono, the form resample produces before
        // encoding.
        WavFile.writeWav(wavBase + ".wav", pcmData, 32000, 16, 
          1);
      } else if (file.getName().toLowerCase().contains(".wav")) {
        WavFile.readWav(file.getAbsolutePath());
        // Only 16-bit data is encoded; any other depth returns with no file written.
        if (WavFile.bitsPerSample != 16)
          return;
        // resample takes the first channel at 32 kHz before the encoder packs two samples per
        // byte.
        byte[] adpcmData = AdpcmCodec.encode(
          WavFile.resample(WavFile.data, WavFile.sampleRate, 
          WavFile.channels));
        for (baseName = file.getAbsolutePath()
          .substring(0, file.getAbsolutePath().length() - 4); 
          new File(baseName + ".ad4").exists(); baseName = baseName + "_");
        AdpcmCodec.writeAd4(baseName + ".ad4", adpcmData);
      } else if (file.getName().toLowerCase()
        .contains(".mp3")) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Mp3Decoder decoder = new Mp3Decoder();
        try (InputStream inputStream = new FileInputStream(file)) {
          // The collected bytes and the decoder's sampleRate and channels fields then go to
          // resample, which reads the bytes as 16-bit little-endian samples.
          decoder.decode("Audio", inputStream, outputStream);
        }
        byte[] adpcmData = AdpcmCodec.encode(
          WavFile.resample(outputStream
          .toByteArray(), decoder.sampleRate, decoder.channels));
        for (baseName = file.getAbsolutePath()
          .substring(0, file.getAbsolutePath().length() - 4); 
          new File(baseName + ".ad4").exists(); baseName = baseName + "_");
        AdpcmCodec.writeAd4(baseName + ".ad4", adpcmData);
      } else if (file.getName().toLowerCase()
        .contains(".ogg")) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OggInputStream oggStream = new OggInputStream(new FileInputStream(file));
        byte[] buffer = new byte[1024];
        int count;
        // Copies until read returns zero or less, then resamples with the rate and channel count
        // the stream reports.
        while ((count = oggStream.read(buffer)) > 0)
          outputStream.write(buffer, 0, count);
        oggStream.close();
        byte[] adpcmData = AdpcmCodec.encode(
          WavFile.resample(outputStream
          .toByteArray(), oggStream.getSampleRate(), oggStream.getChannels()));
        for (baseName = file.getAbsolutePath()
          .substring(0, file.getAbsolutePath().length() - 4); 
          new File(baseName + ".ad4").exists(); baseName = baseName + "_");
        AdpcmCodec.writeAd4(baseName + ".ad4", adpcmData);
      }
    }
    catch (Exception exception)
    {
      // A failure in any branch stops that conversion and prints the trace; the calling thread
      // gets no result.
      exception.printStackTrace();
    }
  }
}
