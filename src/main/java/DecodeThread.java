/*
 * Marks the owner's decode button busy, waits one second, converts the selected file if one is
 * set, then restores the label and colour.
 */
import java.awt.Color;

final class DecodeThread extends Thread
{
  private DecodeButtonListener listener;
  
  DecodeThread(DecodeButtonListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final void run()
  {

    try
    {
      this.listener.owner.decodeButton.setText("Decoding...");
      this.listener.owner.decodeButton.setForeground(Color.RED);
      Thread.sleep(1000L);
      if (this.listener.owner.selectedFile != null)
        this.listener.owner.convertFile(this.listener.owner.selectedFile);
      this.listener.owner.decodeButton.setText("Decode");
      this.listener.owner.decodeButton.setForeground(Color.BLACK);
    }
    catch (Exception exception)
    {
    }
  }
}
