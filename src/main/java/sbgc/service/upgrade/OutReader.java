/*
 * Reads one output stream of the avrdude process on its own thread. It passes each text line,
 * prefixed by its label, to FirmwareWriterImpl.onOutWrite and counts '#' characters as progress.
 */
package sbgc.service.upgrade;

import java.io.InputStream;

import org.apache.log4j.Logger;

import sbgc.utils.Log;

class OutReader implements Runnable
{

  private String label = null;
  private InputStream in = null;
  private FirmwareWriterImpl firmwareWriter = null;
  private static final Log logger = new Log(Logger.getLogger(OutReader.class.getName()));
  private Thread thread = null;
  private IProgressListener progressListener = null;
  
  public OutReader(String label, InputStream in, FirmwareWriterImpl firmwareWriter, IProgressListener progressListener)
  {
    this.label = label;
    this.in = in;
    this.firmwareWriter = firmwareWriter;
    this.progressListener = progressListener;
  }
  
  public void start()
  {
    thread = new Thread(this, "Firmware Upgrade (" + label + ")");
    thread.start();
  }
  
  /**
   * Returns at once if start was never called; an interrupt ends the wait early and is only
   * logged.
   */
  public void join()
  {
    if (thread != null)
      try {
        thread.join();
      }
      catch (InterruptedException ie) {
        logger.error("Waiting is interrupted!");
      }
  }
  
  public void run()
  {
    int b = -1;
    try {
      StringBuffer line = new StringBuffer();
      int progress = 0;
      while ((b = in.read()) > -1) {
        if (b=='#') {
          // The raw count of '#' characters is sent, one step per character, and 100 is sent at
          // the end of the stream.
          progress += 1;
          if (progressListener != null)
            progressListener.onProgressChange(progress);
        }
        // Either \r or \n ends a line and empty lines are dropped, so \r\n gives one line:
        // "ab\r\n##\n" labelled stderr yields "stderr: ab" and "stderr: ##", with progress 1 and
        // then 2.
        if (b != '\n' && b != '\r')  {
          if (line.length() == 0) {
            line.append(label);
            line.append(": ");
          }
          line.append((char) b);
        }
        else if (line.length() > 0) {
          firmwareWriter.onOutWrite(line.toString());
          line = new StringBuffer();
        }
      }
      if (line.length() > 0)
        firmwareWriter.onOutWrite(line.toString());
      if (progressListener != null)
        progressListener.onProgressChange(100);
      logger.trace("End of reading " + label + ": ");
    }
    catch (Exception e) {
      // A read error is logged and ends the thread, so join still returns.
      logger.error("Error reading " + label + ": " + e.toString());
    }
  }

}
