/*
 * Starts a new EncodeThread for each click; clicks during a running conversion start further
 * threads.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncodeButtonListener implements ActionListener
{
  WTV02016 owner;

  EncodeButtonListener(WTV02016 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    new EncodeThread(this).start();
  }
}
