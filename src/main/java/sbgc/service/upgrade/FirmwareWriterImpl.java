/*
 * Flashes a hex file to the board by running avrdude as a child process, with the port and file
 * path filled into a fixed command template. Two OutReader threads drain the process's stdout and
 * stderr and send each line back through onOutWrite to the log. The '#' characters on stderr drive
 * the progress. The call blocks until the process and both readers finish, and it fails on a
 * nonzero exit code.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;

public class FirmwareWriterImpl implements IFirmwareWriter
{

  /**
   * {0} takes the port name and {1} the absolute path of the hex file.
   */
  public static final String AVRDUDE_COMMAND = "/usr/local/CrossPack-AVR-20130212/bin/avrdude -C/usr/local/CrossPack-AVR-20130212/etc/avrdude.conf -patmega328p -carduino -P{0} -b115200 -D -V -Uflash:w:{1}:i";
  private static final Log logger = new Log(Logger.getLogger(FirmwareWriterImpl.class.getName()));
  private ILogListener logListener = null;
  private IProgressListener progressListener = null;
  
  public FirmwareWriterImpl(ILogListener logListener, IProgressListener progressListener)
  {
    this.logListener = logListener;
    this.progressListener = progressListener;
  }
  
  public void onOutWrite(char c)
  {
    System.out.println(c);
  }
  
  public void onOutWrite(String message)
  {
    // Both reader threads call this, so lines are logged one at a time.
    synchronized(this) {
      logger.trace(message, logListener);
    }
  }
  
  public void write(String port, File firmware) throws Exception
  {
    logger.trace("Writing firmware...", logListener);
    try {
      Runtime runtime = Runtime.getRuntime();
      String[] cmd = {port, firmware.getAbsolutePath()};
      String command = MessageFormat.format(AVRDUDE_COMMAND, (Object[]) cmd);
      logger.trace("Command: " + command, logListener);
      // Each word is formatted on its own and passed as one argument, so a path with spaces
      // stays whole.
      String[] args = AVRDUDE_COMMAND.split(" ");
      for (int i = 0; i < args.length; i++)
        args[i] = MessageFormat.format(args[i], (Object[]) cmd);
      Process process = runtime.exec(args);
      progressListener.onProgressChange(10);
      
      InputStream stdout = process.getInputStream();
      InputStream stderr = process.getErrorStream();
      try {
        OutReader stdoutReader = new OutReader("stdout", stdout, this, null);
        stdoutReader.start();
        OutReader stderrReader = new OutReader("stderr", stderr, this, ProgressListenerFactory.getProgressListener(10, 80, progressListener));
        stderrReader.start();
        // Waiting for the exit and then joining the readers makes sure all output is logged before
        // the exit code is checked.
        int result = process.waitFor();
        logger.trace("Process is executed.", logListener);
        stdoutReader.join();
        stderrReader.join();
        progressListener.onProgressChange(100);
        if (result != 0)
          throw new Exception("Invalid avrdude exit code (" + result + ")!");
      }
      finally {
        // Closed even when the wait or the exit check throws.
        stdout.close();
        stderr.close();
      }
    }
    catch (Exception e) {
      throw new Exception("Error writing firmware: " + e.toString());
    }
    
  }

}
