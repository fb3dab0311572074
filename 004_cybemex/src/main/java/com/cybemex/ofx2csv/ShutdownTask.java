package com.cybemex.ofx2csv;

import com.cybemex.conv.util.UiSettings;


/******************************************************************************
*  Utility class to do shutdown stuff such as saving prefs
******************************************************************************/
final class ShutdownTask
    implements Runnable
{
  /**
   * The launcher fields are read when the JVM exits, so they must be set by then.
   */
  private OFX2CSVLauncher launcher;

  ShutdownTask(final OFX2CSVLauncher caller)
  {
    super();
    launcher = caller;
  }

  /****************************************************************************
  *  Persist prefs on JVM exit
  ****************************************************************************/
  @Override
  public final void run()
  {
    //  Save UI settings
    UiSettings.saveWindowState(launcher.preferences,
                               launcher.settings.snapshotBounds(),
                               launcher.converterSession.getLastDir(),
                               launcher.converterSession.getLastFile());
  }
}
