/*
 * Runs on the event thread to let the user pick an audio file, stores it in the owner's
 * selectedFile and shows its name. It then enables Encode for .wav, .mp3 or .ogg names and Decode
 * for .ad4. The last accepted folder is saved in the shared Preferences node and opens the chooser
 * next time.
 */
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

final class FileChooserTask implements Runnable
{
  private SelectButtonListener listener;
  
  FileChooserTask(SelectButtonListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final void run()
  {
    try
    {
      // Both buttons are disabled first and re-enabled only below, so a cancelled or rejected pick
      // leaves them off.
      this.listener.owner.encodeButton.setEnabled(false);
      this.listener.owner.decodeButton.setEnabled(false);
      JFileChooser chooser = new JFileChooser();
      chooser.setCurrentDirectory(new File(
        WTV02016.prefs.get("converter_preference_path", 
        WTV02016.defaultDirectory)));
      chooser.setDialogType(JFileChooser.OPEN_DIALOG);
      chooser.setDialogTitle("Select File ...");
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setFileFilter(new FileNameExtensionFilter(
        ".wav .mp3 .ogg .ad4", "wav", "mp3", "ogg", "ad4"));
      // Cancelling or closing the dialog returns here, leaving selectedFile unchanged.
      if (chooser.showDialog(this.listener.owner, 
        "Select .wav .mp3 .ogg .ad4") != JFileChooser.APPROVE_OPTION)
        return;
      this.listener.owner.selectedFile = chooser.getSelectedFile();
      String name = this.listener.owner.selectedFile.getName();
      // The chooser's all-files filter can still let any name through, so this is checked again;
      // contains, not endsWith, means clip.ogg.bak passes.
      if (!name.toLowerCase().contains(".wav") && 
        !name.toLowerCase().contains(".mp3") && 
        !name.toLowerCase().contains(".ogg") && 
        !name.toLowerCase().contains(".ad4"))
        return;
      this.listener.owner.fileField.setText(name);
      // A name such as a.wav.ad4 enables both buttons, and either one then decodes, since
      // convertFile tests .ad4 first.
      if ((name.toLowerCase().contains(".wav")) || 
        (name.toLowerCase().contains(".mp3")) || 
        (name.toLowerCase().contains(".ogg")))
        this.listener.owner.encodeButton.setEnabled(true);
      if (name.toLowerCase().contains(".ad4"))
        this.listener.owner.decodeButton.setEnabled(true);
      WTV02016.prefs.put("converter_preference_path", 
        chooser.getCurrentDirectory().getAbsolutePath());
    }
    catch (Exception exception)
    {
    }
  }
}
