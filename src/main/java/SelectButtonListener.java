/*
 * Queues a FileChooserTask on the event thread for each Select click, so the dialog opens after
 * this event finishes.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class SelectButtonListener implements ActionListener
{
  WTV02016 owner;

  SelectButtonListener(WTV02016 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent event)
  {
    SwingUtilities.invokeLater(new FileChooserTask(this));
  }
}
