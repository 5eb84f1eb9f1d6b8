/*
 * Starts a new DecodeThread for each click, so the conversion runs off the event thread.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecodeButtonListener
  implements ActionListener
{
  WTV02016 owner;

  DecodeButtonListener(WTV02016 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    new DecodeThread(this).start();
  }
}
