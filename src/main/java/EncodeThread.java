/*
 * Marks the owner's encode button busy, waits one second, converts the selected file if one is
 * set, and restores the label and colour.
 */
import java.awt.Color;

final class EncodeThread extends Thread
{
  private EncodeButtonListener listener;
  
  EncodeThread(EncodeButtonListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final void run()
  {

    try
    {
      this.listener.owner.encodeButton.setText("Encoding...");
      this.listener.owner.encodeButton.setForeground(Color.RED);
      this.listener.owner.encodeButton.invalidate();
      Thread.sleep(1000L);
      // selectedFile stays null until the chooser accepts a file; convertFile writes nothing for a
      // name with none of the four extensions.
      if (this.listener.owner.selectedFile != null)
        this.listener.owner.convertFile(this.listener.owner.selectedFile);
      this.listener.owner.encodeButton.setText("Encode");
      this.listener.owner.encodeButton.setForeground(Color.BLACK);
    }
    catch (Exception exception)
    {
    }
  }
}
