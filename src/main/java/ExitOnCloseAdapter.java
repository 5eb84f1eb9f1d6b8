/*
 * Exits the JVM with status 0 when the user closes the window.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseAdapter extends WindowAdapter
{
  ExitOnCloseAdapter()
  {
  }

  @Override
  public final void windowClosing(WindowEvent event)
  {
    System.exit(0);
  }
}
