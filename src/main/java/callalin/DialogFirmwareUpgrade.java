/*
 * Shows a modal progress dialog and, from a background thread started in its constructor, drives a
 * firmware upgrade of the given serial port. Before the upgrade it connects the port if needed,
 * pauses realtime data, waits for a key reply, then disconnects and starts an upgrader built by
 * the factory with this dialog passed for all three listener arguments. Callbacks can arrive off
 * the event thread, so every widget update is queued with SwingUtilities.invokeLater. When the
 * upgrade ends it reconnects and reports the new firmware version. Cancel stays disabled until a
 * failure or the end of the upgrade, and the window close button does nothing.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import sbgc.service.CommandResponseListener;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.FirmwareUpgraderFactory;
import sbgc.service.upgrade.IFirmwareUpgradeListener;
import sbgc.service.upgrade.IFirmwareUpgrader;
import sbgc.service.upgrade.IStatusListener;
import sbgc.service.upgrade.IVersion;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;

/**
 * Controller for new firmware upgrade dialog
 */
public class DialogFirmwareUpgrade extends JDialog implements ILogListener, IFirmwareUpgradeListener, IStatusListener, Runnable {

    /**
     * Shared by all instances; error(text, null) writes only to log4j, while error(text, this)
     * also appends the text to the details area through trace.
     */
    protected static final Log logger = new Log(Logger.getLogger(DialogFirmwareUpgrade.class.getName()));

    /**
     * Passed unchanged to the upgrader factory; a null value makes run throw inside its try block,
     * so no upgrader is created.
     */
    private String portToUpgrade = null;
    private CallaLinView parent = null;

    /**
     * The upgrade thread starts before upgrade() shows the dialog, so it may post messages and
     * status while the dialog is still hidden; because the dialog is modal, showing it blocks the
     * caller while the thread works.
     */
    public DialogFirmwareUpgrade(CallaLinView parent, boolean modal, String portToUpgrade) {
        super(parent.getFrame(), modal);
        this.parent = parent;
        this.portToUpgrade = portToUpgrade;
        initComponents();
        myInitialize();
        Thread executor = new Thread(this, "Upgrader");
        executor.start();
    }

    /**
     * Private initialization routine
     */
    final public void myInitialize() {
        // Packing with the details panel hidden leaves its height out of the dialog size, which
        // showDetails depends on when it later adds or removes that height.
        panelScrollPane.setVisible(false);
        pack(); // dialog size must be properly set
    }

    /**
     * Blocks until the dialog is disposed, because the dialog is modal.
     */
    public static void upgrade(CallaLinView parent, String portToUpgrade) {
        DialogFirmwareUpgrade dialogFirmwareUpgrade = new DialogFirmwareUpgrade(parent, true, portToUpgrade);
        dialogFirmwareUpgrade.setLocationRelativeTo(parent.getFrame());
        CallaLinApp.getApplication().show(dialogFirmwareUpgrade);
    }

    @Override
    public void trace(final String message) {
        // Can be called from the upgrader thread, so the append runs later on the event thread;
        // each message gets its own line.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textAreaDetails.append(message);
                textAreaDetails.append("\n");
            }
        });
    }

    @Override
    public void debug(String message) {
        // Debug, info, warn and error all go through trace, so every level looks the same in the
        // details area.
        trace(message);
    }

    @Override
    public void info(String message) {
        trace(message);
    }

    @Override
    public void warn(String message) {
        trace(message);
    }

    @Override
    public void error(String message) {
        trace(message);
    }

    @Override
    public void onProgressChange(final double percent) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Maps a 0 to 100 percent onto the bar's maximum of 1000, so 42.57 gives 1000 *
                // 42.57 / 100 = 425.7, cut down to 425 by the cast.
                progressBarFirmwareUpgrade.setValue((int) (progressBarFirmwareUpgrade.getMaximum() * percent / 100));
            }
        });
    }

    /**
     * A null exception means the upgrade succeeded. On success the port is reconnected if needed,
     * the parameters are awaited, and the version is read from the main view. Cancel is re-enabled
     * at the end of both branches, and also on the early return.
     */
    public void onFirmwareUpgradeEnd(Exception exception) {
        if (exception != null) {
            // The null listener keeps this message out of the details area; the user sees it in
            // the message box instead.
            logger.error("Error upgrading firmware: " + exception.toString(), null);
            JOptionPane.showMessageDialog(null, "Error upgrading firmware: " + exception.toString(), "Error",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            logger.debug("Reconnecting port...");
            updateStatus("Reconnecting port...");
            // Uses the same two-flag test as run: a connection is made only when neither the port
            // nor the device reports connected.
            if (!CallaLinApp.mainView.isPortConnected() && !CallaLinApp.mainView.isConnected()) {
                logger.trace("Connecting port...");
                String port = CallaLinApp.mainView.getSelectedPort();
                CallaLinApp.mainView.connect(port);
                // Waits up to 30 seconds for the params; if they do not arrive, Cancel is re-enabled
                // and this returns without the success message.
                if (!CommandResponseListener.waitFor(SerialCommand.CMD_READ_PARAMS, 30000L)) { // error
                    logger.error("Port is not connected...");
                    JOptionPane.showMessageDialog(parent.getFrame(), "Error reconnecting port after upgrade!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    SwingUtilities.invokeLater(() -> buttonCancel.setEnabled(true));
                    return;
                }
            }
            // Can be null, in which case both messages show an empty version string.
            IVersion newFirmwareVersion = CallaLinApp.mainView.getCurrentFirmwareVersion();
            logger.trace("Firmware is written: "
                    + (newFirmwareVersion != null ? newFirmwareVersion.toString() : ""), null);
            JOptionPane.showMessageDialog(null, "Firmware updated to version " + 
                    (newFirmwareVersion != null ? newFirmwareVersion.toString() : "") + 
                    " successfully!", "Firmware Upgrade", JOptionPane.INFORMATION_MESSAGE);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                buttonCancel.setEnabled(true);
            }
        });
    }

    @Action
    public void showDetails() {
        // The toggle's selection sets the panel's visibility, and the dialog height then follows
        // it. Hiding subtracts the panel's current height. Showing adds its preferred height,
        // since a panel hidden since the first pack has no laid-out height to add. The dialog can
        // be resized only while details are shown.
        panelScrollPane.setVisible(toggleButtonDetails.isSelected());
        if (!panelScrollPane.isVisible()) { // it is hidden
            setSize(new Dimension((int) this.getSize().getWidth(),
                    (int) (this.getSize().getHeight() - panelScrollPane.getSize().getHeight())));
            setResizable(false);
        } else {
            setSize(new Dimension((int) this.getSize().getWidth(),
                    (int) (this.getSize().getHeight() + panelScrollPane.getPreferredSize().getHeight())));
            setResizable(true);
        }
    }

    @Action
    public void onCancel() {
        // Cancel is the only way to close the dialog, because the window close operation is
        // DO_NOTHING_ON_CLOSE.
        this.dispose();
    }
    
    /**
     * Safe to call from any thread: the label text is set on the event thread in call order.
     */
    private void updateStatus(final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                labelFirmwareUpgrade.setText(status);
            }
        });
    }

    @Override
    public void onStatusChange(String status) {
        // Upgrader status messages replace the label text, so only the latest one is visible.
        updateStatus(status);
    }

    @Override
    @Action
    public void run() {
        // Runs on the "Upgrader" thread. It connects the port when neither connected flag is set,
        // pauses realtime data, and waits for the key. On each failure it shows an error and
        // returns, either with Cancel enabled or with the dialog disposed.
        if (!CallaLinApp.mainView.isPortConnected() && !CallaLinApp.mainView.isConnected()) {
            logger.trace("Connecting port...");
            updateStatus("Connecting port...");
            String port = CallaLinApp.mainView.getSelectedPort();
            CallaLinApp.mainView.connect(port);
            // Waits up to 30 seconds for the params; on failure the dialog is left open with Cancel
            // enabled.
            if (!CommandResponseListener.waitFor(SerialCommand.CMD_READ_PARAMS, 30000L)) { // error
                logger.error("Port is not connected...");
                JOptionPane.showMessageDialog(parent.getFrame(), "Error connecting port for upgrading!", "Error",
                        JOptionPane.ERROR_MESSAGE);
                SwingUtilities.invokeLater(() -> buttonCancel.setEnabled(true));
                return;
            }
        }
        logger.trace("Pausing realtime data...");
        updateStatus("Pausing realtime data...");
        // Realtime data is paused before the key request; the key-timeout branch below resumes it
        // with RealtimeDataThread.pause(false).
        parent.pauseRealtimeData();
        updateStatus("Requesting key...");
        // The listener is registered before requestKey sends the request, so a quick reply is not
        // missed.
        CommandResponseListener keyListener = CommandResponseListener.register(SerialCommand.CMD_GET_HOTP_KEY);
        SerialCommandProcessor.requestKey();
        // Waits up to 5 seconds for the key; if it does not arrive, realtime data is resumed and the
        // dialog is disposed without disconnecting.
        if (!keyListener.waitFor(5000L)) {
            JOptionPane.showMessageDialog(this, "HOTP key is not received.", "Error", JOptionPane.ERROR_MESSAGE);
            RealtimeDataThread.pause(false);
            this.dispose();
        } else {
            updateStatus("Disconnecting port...");
            // The disconnect happens only after the key has arrived and before the upgrader is
            // built for portToUpgrade.
            parent.disconnect();
            try {
                // Thrown inside the try block so it takes the same path as any upgrader failure:
                // log, message box, and Cancel re-enabled.
                if (portToUpgrade == null) {
                    throw new Exception("Upgraded port is not selected!");
                }
                // Queued on the event thread, after the details already appended.
                SwingUtilities.invokeLater(() -> textAreaDetails.setText(null));
                IFirmwareUpgrader firmwareUpgrader = FirmwareUpgraderFactory.getFirmwareUpgrader(portToUpgrade,
                        this, this, this);
                // Cancel stays disabled during the upgrade; onFirmwareUpgradeEnd, or a failure to
                // start it, turns it back on.
                SwingUtilities.invokeLater(() -> buttonCancel.setEnabled(false));
                firmwareUpgrader.start();
            } catch (Exception ex) {
                // Passing this as the listener also writes the error into the details area.
                logger.error("Error upgrading firmware: " + ex.toString(), this);
                JOptionPane.showMessageDialog(this, "Error upgrading firmware: " + ex.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);
                SwingUtilities.invokeLater(() -> buttonCancel.setEnabled(true));
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelTitleAndProgress = new JPanel();
        labelFirmwareUpgrade = new JLabel();
        progressBarFirmwareUpgrade = new JProgressBar();
        panelButtons = new JPanel();
        buttonCancel = new JButton();
        panelDetail = new JPanel();
        panelButtonDetail = new JPanel();
        toggleButtonDetails = new JToggleButton();
        panelScrollPane = new JPanel();
        scrollPaneDetails = new JScrollPane();
        textAreaDetails = new JTextArea();

        // The window close button is ignored, so the dialog cannot close while Cancel is disabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        ResourceMap resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogFirmwareUpgrade.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setMinimumSize(new Dimension(400, 150));
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new BorderLayout(5, 5));

        panelTitleAndProgress.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelTitleAndProgress.setName("panelTitleAndProgress"); // NOI18N
        panelTitleAndProgress.setLayout(new BorderLayout(5, 5));

        labelFirmwareUpgrade.setText(resourceMap.getString("labelFirmwareUpgrade.text")); // NOI18N
        labelFirmwareUpgrade.setName("labelFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(labelFirmwareUpgrade, BorderLayout.NORTH);

        // A maximum of 1000 gives steps of 0.1 percent in onProgressChange.
        progressBarFirmwareUpgrade.setMaximum(1000);
        progressBarFirmwareUpgrade.setName("progressBarFirmwareUpgrade"); // NOI18N
        panelTitleAndProgress.add(progressBarFirmwareUpgrade, BorderLayout.SOUTH);

        getContentPane().add(panelTitleAndProgress, BorderLayout.NORTH);

        panelButtons.setName("panelButtons"); // NOI18N
        panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // The framework's action map binds the @Action methods of this instance by name, here
        // onCancel and showDetails.
        ActionMap actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(DialogFirmwareUpgrade.class, this);
        buttonCancel.setAction(actionMap.get("onCancel")); // NOI18N
        buttonCancel.setText(resourceMap.getString("buttonCancel.text")); // NOI18N
        // Disabled from the start; run and onFirmwareUpgradeEnd enable it again on failure or when
        // the upgrade ends.
        buttonCancel.setEnabled(false);
        buttonCancel.setName("buttonCancel"); // NOI18N
        panelButtons.add(buttonCancel);

        getContentPane().add(panelButtons, BorderLayout.SOUTH);

        panelDetail.setName("panelDetail"); // NOI18N
        panelDetail.setLayout(new BorderLayout());

        panelButtonDetail.setName("panelButtonDetail"); // NOI18N
        panelButtonDetail.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Each click calls showDetails, which reads the new selection state.
        toggleButtonDetails.setAction(actionMap.get("showDetails")); // NOI18N
        toggleButtonDetails.setText(resourceMap.getString("toggleButtonDetails.text")); // NOI18N
        toggleButtonDetails.setName("toggleButtonDetails"); // NOI18N
        panelButtonDetail.add(toggleButtonDetails);

        panelDetail.add(panelButtonDetail, BorderLayout.NORTH);

        panelScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panelScrollPane.setMinimumSize(new Dimension(100, 150));
        panelScrollPane.setName("panelScrollPane"); // NOI18N
        panelScrollPane.setSize(new Dimension(100, 150));
        panelScrollPane.setLayout(new BorderLayout());

        scrollPaneDetails.setMinimumSize(new Dimension(100, 150));
        scrollPaneDetails.setName("scrollPaneDetails"); // NOI18N

        textAreaDetails.setBackground(resourceMap.getColor("textAreaDetails.background")); // NOI18N
        textAreaDetails.setColumns(20);
        textAreaDetails.setForeground(resourceMap.getColor("textAreaDetails.foreground")); // NOI18N
        textAreaDetails.setRows(5);
        textAreaDetails.setMinimumSize(new Dimension(100, 150));
        textAreaDetails.setName("textAreaDetails"); // NOI18N
        scrollPaneDetails.setViewportView(textAreaDetails);

        panelScrollPane.add(scrollPaneDetails, BorderLayout.CENTER);

        panelDetail.add(panelScrollPane, BorderLayout.CENTER);

        getContentPane().add(panelDetail, BorderLayout.CENTER);

        // Packing fixes the size before centring. upgrade() later moves the dialog relative to the
        // parent frame.
        pack();

        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        // Centres on the screen; for example, a 1920 by 1080 screen and a 400 by 150 dialog give a
        // location of (760, 465).
        setLocation((screenSize.width-dialogSize.width)/2,(screenSize.height-dialogSize.height)/2);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton buttonCancel;
    private JLabel labelFirmwareUpgrade;
    private JPanel panelButtonDetail;
    private JPanel panelButtons;
    private JPanel panelDetail;
    private JPanel panelScrollPane;
    private JPanel panelTitleAndProgress;
    private JProgressBar progressBarFirmwareUpgrade;
    private JScrollPane scrollPaneDetails;
    private JTextArea textAreaDetails;
    private JToggleButton toggleButtonDetails;
    // End of variables declaration//GEN-END:variables

}
