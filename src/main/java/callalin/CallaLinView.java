/*
 * The application's main window, which ties the Swing controls to the board's parameters and live
 * data. The constructor builds the menus, the toolbar and one tab per entry of PARAM_TABS, finding
 * each named field on BoardProfile or BoardParams by reflection and keeping one Binding per
 * control. showProfile copies values from the shared BoardParams.getCurParams() object into the
 * controls, and writeParams copies them back before sending. updateConnected fires the "connected"
 * property that enables the board actions and starts realtime polling, and updateRealtimeData
 * feeds the angle panels, RC panels and chart traces in packet order. Update checks run on a
 * worker thread and store the results that the IVersionCheckerListener callbacks deliver.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import com.thoughtworks.xstream.XStream;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.object.Sprav;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.IVersionCheckerListener;
import sbgc.service.upgrade.VersionCheckerFactory;
import sbgc.service.upgrade.VersionFactory;
import sbgc.service.upgrade.VersionImpl;
import sbgc.ui.AnglePanel;
import sbgc.ui.ParamsUIFactory;
import sbgc.ui.RCDataPanel;
import sbgc.ui.chart.JRealChart;
import sbgc.ui.chart.JRealTrace;
import sbgc.utils.DateUtil;
import sbgc.utils.Log;
import sbgc.utils.Settings;

/**
 * The application's main frame: connection, board parameters, live data and upgrades.
 */
public class CallaLinView extends FrameView implements IVersionCheckerListener {

    protected static final Log logger = new Log(Logger.getLogger(CallaLinView.class.getName()));

    /** Realtime data requests per second */
    private static final int FRAME_RATE = 20;

    /** Degrees in one unit of the board's angles */
    private static final float ANGLE_UNIT = 360f / 16384;

    /**
     * Format of the last update check date that checkUpdates writes to the settings.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Parameter fields of each tab, named as in BoardProfile and BoardParams */
    private static final String[][] PARAM_TABS = {
        { "P", "I", "D", "power", "invert", "poles", "extFCGain", "gyroTrust", "useModel", "pwmFreq",
          "serialSpeed", "axisTop", "axisRight", "gyroLPF", "i2c_pullups", "outputMap" },
        { "rcMinAngle", "rcMaxAngle", "rcMode", "rcLPF", "rcSpeed", "rcFollow", "rcTrim", "rcDeadband",
          "rcExpoRate", "rcSource", "rcMap", "rcCmd" },
        { "menuCmd" } };
    /**
     * Parallel to PARAM_TABS: entry t plus ".title" is the resource key for that tab's title.
     */
    private static final String[] PARAM_TAB_NAMES = { "tabBasic", "tabRC", "tabService" };
    /**
     * The leading null fills the label column of the four-column grid, so the three axis titles
     * sit over the three value columns; the monitoring panel reads entries 1 to 3 as axis + 1.
     */
    private static final String[] AXIS_LABELS = { null, "labelRoll", "labelPitch", "labelYaw" };

    /** Arrays that are not per axis: one row for each entry */
    private static final List<String> LIST_FIELDS = Arrays.asList("rcMap", "rcCmd", "menuCmd");

    /** Fields read as signed bytes, and as 16-bit words; the others are unsigned bytes */
    private static final List<String> SIGNED_FIELDS = Arrays.asList("extFCGain", "rcFollow", "rcTrim");
    /**
     * These get a spinner range of -32768 to 32767 instead of 0 to 255.
     */
    private static final List<String> WORD_FIELDS = Arrays.asList("rcMinAngle", "rcMaxAngle");

    /** Chart traces, in the order of the realtime packet's values */
    private static final String[] TRACE_GROUPS = { "ACC", "GYRO", "MAG", "DEBUG", "ANGLE" };
    /**
     * Reused for the ACC, GYRO and MAG groups.
     */
    private static final String[] XYZ = { "X", "Y", "Z" };
    /**
     * Parallel to TRACE_GROUPS, giving 3 + 3 + 3 + 4 + 3 = 16 traces. updateRealtimeData hands out
     * values by position, so the count and order here must match the arrays it walks.
     */
    private static final String[][] TRACE_SUFFIXES = { XYZ, XYZ, XYZ, { "1", "2", "3", "4" }, { "ROLL", "PITCH", "YAW" } };

    /**
     * Backing value of the "connected" property that the board actions use as their
     * enabledProperty. Change it only through updateConnected so the property change is fired.
     */
    private boolean connected = false;

    /** Values of the latest update check */
    private IVersion latestFirmware = null, latestGui = null;

    /**
     * Holds the Sprav items of the serial port list. It stays empty when the port list is null.
     */
    private JComboBox comboPorts = new JComboBox();
    private JComboBox comboProfile = new JComboBox();
    /**
     * Set by createControl when the rcSource control is built, and stays null until then.
     * updateRcMapLists reads its selected index.
     */
    private JComboBox comboRcSource = null;
    /**
     * Every rcMap combo, so they can all switch between the PWM and CPPM lists together.
     */
    private List<JComboBox> rcMapCombos = new ArrayList<JComboBox>();
    /**
     * One entry per parameter control, in build order. showProfile and writeParams walk all of
     * them.
     */
    private List<Binding> bindings = new ArrayList<Binding>();

    private JLabel labelStatus = new JLabel(" ");
    private JLabel labelError = new JLabel();
    private JLabel labelOnline = new JLabel();
    private JLabel labelBoardVersion = new JLabel();
    private JLabel labelFirmwareVersion = new JLabel();
    private JLabel labelNumAxis = new JLabel();
    private JLabel labelCycleTime = new JLabel();
    private JLabel labelI2cErrors = new JLabel();

    /**
     * Filled by createMonitoringPanel, one panel for each of roll, pitch and yaw.
     */
    private AnglePanel[] anglePanels = new AnglePanel[3];
    /**
     * One panel per RC channel name. updateRealtimeData indexes rcData with the same positions.
     */
    private RCDataPanel[] rcPanels = new RCDataPanel[RealtimeData.RC_DATA_NAMES.length];
    private JRealChart chart = new JRealChart();
    /**
     * Kept in creation order, which is the order of values in the realtime packet.
     */
    private List<JRealTrace> traces = new ArrayList<JRealTrace>();

    public CallaLinView(SingleFrameApplication app) {
        super(app);
        ResourceMap resourceMap = getResourceMap();
        // Keys are the names of the @Action methods. "disconnect" comes from the name given on
        // disconnectAction.
        ActionMap actionMap = getContext().getActionMap(CallaLinView.class, this);

        JMenuBar menuBar = new JMenuBar();
        // The first string of each row names the JMenu so its text can be injected from resources;
        // each null becomes a separator.
        String[][] menus = {
            { "fileMenu", "saveProfile", "loadProfile", null, "quit" },
            { "boardMenu", "connect", "disconnect", null, "readParams", "writeParams", "useDefaults", null,
              "calibrateAcc", "calibrateExtGain", "calibratePoles" },
            { "helpMenu", "checkUpdates", "upgradeFirmware" } };
        for (String[] items : menus) {
            JMenu menu = new JMenu();
            menu.setName(items[0]);
            for (int i = 1; i < items.length; i++) {
                if (items[i] == null) {
                    menu.addSeparator();
                } else {
                    menu.add(actionMap.get(items[i]));
                }
            }
            menuBar.add(menu);
        }

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(comboPorts);
        // Caps the combo's width so it does not stretch across the toolbar.
        comboPorts.setMaximumSize(new Dimension(250, 30));
        toolBar.add(new JButton(actionMap.get("connect")));
        toolBar.add(new JButton(actionMap.get("disconnect")));
        toolBar.addSeparator();
        for (JLabel label : new JLabel[] { labelOnline, labelBoardVersion, labelFirmwareVersion, labelNumAxis }) {
            toolBar.add(label);
            toolBar.addSeparator();
        }
        // Selects the port whose name matches the last one used. With no match, the combo keeps
        // its first item selected.
        ArrayList<Sprav> ports = SerialPortService.getPortList();
        if (ports != null) {
            for (Sprav port : ports) {
                comboPorts.addItem(port);
                if (port.getName().equals(Settings.get(Settings.LAST_USED_PORT))) {
                    comboPorts.setSelectedItem(port);
                }
            }
        }

        JPanel paramsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Combo index equals profile number. getProfileName shows the 1-based label, so index 0
        // appears as profile 1.
        for (int i = 0; i < BoardParams.NUM_PROFILES; i++) {
            comboProfile.addItem(getProfileName(i));
        }
        // Also fires when updateBoardParams() selects the board's profile, which shows it.
        comboProfile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showProfile();
            }
        });
        paramsBar.add(comboProfile);
        for (String action : new String[] { "readParams", "writeParams", "useDefaults", "saveProfile", "loadProfile" }) {
            paramsBar.add(new JButton(actionMap.get(action)));
        }

        JTabbedPane tabs = new JTabbedPane();
        for (int t = 0; t < PARAM_TABS.length; t++) {
            // Four columns: one label followed by three value cells. addParamRows pads each row so
            // that layout holds.
            JPanel grid = new JPanel(new GridLayout(0, 4, 5, 2));
            // Axis titles over the tabs that hold per-axis fields; the service tab has none
            for (String axis : t < PARAM_TABS.length - 1 ? AXIS_LABELS : new String[0]) {
                JLabel label = new JLabel();
                label.setName(axis);
                grid.add(label);
            }
            // A name in PARAM_TABS that matches no public field of either model class ends up
            // here. Construction is then aborted.
            try {
                for (String name : PARAM_TABS[t]) {
                    addParamRows(grid, name);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            JPanel tab = new JPanel(new BorderLayout());
            tab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            tab.add(grid, BorderLayout.NORTH);
            tabs.addTab(resourceMap.getString(PARAM_TAB_NAMES[t] + ".title"), tab);
        }
        // The monitoring tab always comes after the parameter tabs.
        tabs.addTab(resourceMap.getString("tabMonitoring.title"), createMonitoringPanel());
        // Loads the controls for the profile selected at first. This call is needed because the
        // combo's listener only reacts to later selections.
        showProfile();

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(paramsBar, BorderLayout.NORTH);
        mainPanel.add(tabs, BorderLayout.CENTER);

        JPanel statusPanel = new JPanel(new BorderLayout(10, 0));
        statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        statusPanel.add(labelStatus, BorderLayout.CENTER);
        statusPanel.add(labelError, BorderLayout.EAST);
        labelError.setName("labelError");

        // Injection runs after all named components exist, including the labels and the monitoring
        // panel inside mainPanel.
        for (JComponent component : new JComponent[] { menuBar, toolBar, mainPanel, statusPanel }) {
            resourceMap.injectComponents(component);
        }
        setMenuBar(menuBar);
        setToolBar(toolBar);
        setComponent(mainPanel);
        setStatusBar(statusPanel);

        // Polls the processor's online flag every 500 ms on the event thread to recolor the
        // toolbar label. The timer is never stopped.
        new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean online = SerialCommandProcessor.isOnline();
                labelOnline.setText(getResourceMap().getString(online ? "status.online" : "status.offline"));
                labelOnline.setForeground(getResourceMap().getColor(online ? "online.color" : "offline.color"));
            }
        }).start();

        if (Settings.is(Settings.LATEST_VERSION_AUTOCHECK)) {
            // With false, the result goes to the status line only, with no dialog.
            checkUpdates(false);
        }
    }

    /**
     * Adds a label and controls for one field: one row for a value or an axis array, one row for
     * each entry of a list.
     */
    private void addParamRows(JPanel grid, String name) throws ReflectiveOperationException {
        // BoardProfile is searched first, then BoardParams. A name found in neither throws
        // NoSuchFieldException to the constructor.
        Field field;
        try {
            field = BoardProfile.class.getField(name);
        } catch (NoSuchFieldException e) {
            field = BoardParams.class.getField(name);
        }
        // A fresh instance of the declaring class supplies the array's length, which comes from
        // that class's own field initializers.
        Object sample = field.getDeclaringClass() == BoardProfile.class ? new BoardProfile() : new BoardParams();
        int count = field.getType().isArray() ? Array.getLength(field.get(sample)) : 1;
        // Axis arrays put all their elements in one row, while list fields put one element per
        // row. For example, an axis array of length 3 gives a single row labelled "label_P" with
        // three controls, while a list field of length 4 gives labels such as "label_rcMap0" to
        // "label_rcMap3", one control each.
        int columns = LIST_FIELDS.contains(name) ? 1 : count;
        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                JLabel label = new JLabel();
                // The index is added only when one field spans several rows, so each row's label
                // gets its own resource key.
                label.setName("label_" + name + (columns < count ? Integer.toString(i) : ""));
                grid.add(label);
            }
            JComponent control = createControl(name, field);
            grid.add(control);
            // An index of -1 marks a field that is not an array, so the Binding reads and writes
            // the field itself.
            bindings.add(new Binding(field, field.getType().isArray() ? i : -1, control));
            if (i % columns == columns - 1) {
                // Pads the row up to three value cells. A single-column row gets two blank labels,
                // so the next label starts a new grid row.
                for (int j = columns; j < 3; j++) {
                    grid.add(new JLabel());
                }
            }
        }
    }

    private JComponent createControl(String name, Field field) {
        // For arrays the control is chosen by the element type.
        Class<?> type = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
        if (type == boolean.class) {
            return new JCheckBox();
        }
        Object[] items = null;
        // The item source is picked in this order: the rcMap PWM list, the command list for any
        // name ending in "Cmd" (rcCmd and menuCmd), the output list, and then a comma-separated
        // ".items" resource. Only fields matching none of these get a spinner.
        if (name.equals("rcMap")) {
            items = ParamsUIFactory.getRCSourcePWMList();
        } else if (name.endsWith("Cmd")) {
            items = ParamsUIFactory.getCmdList().toArray();
        } else if (name.equals("outputMap")) {
            items = ParamsUIFactory.getOutputList();
        } else if (getResourceMap().containsKey(name + ".items")) {
            items = getResourceMap().getString(name + ".items").split(",");
        }
        if (items == null) {
            // Signed fields run from -128 to 127, word fields from -32768 to 32767, and all others
            // from 0 to 255. The start value of 0 lies in every one of these ranges.
            int min = SIGNED_FIELDS.contains(name) ? Byte.MIN_VALUE : WORD_FIELDS.contains(name) ? Short.MIN_VALUE : 0;
            int max = SIGNED_FIELDS.contains(name) ? Byte.MAX_VALUE : WORD_FIELDS.contains(name) ? Short.MAX_VALUE : 255;
            return new JSpinner(new SpinnerNumberModel(0, min, max, 1));
        }
        JComboBox combo = new JComboBox(items);
        if (name.equals("rcMap")) {
            // Collected so that a change of RC source can swap their lists later.
            rcMapCombos.add(combo);
        } else if (name.equals("rcSource")) {
            comboRcSource = combo;
            // rcMap comes before rcSource in PARAM_TABS, so rcMapCombos is already complete when
            // this listener is attached.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateRcMapLists();
                }
            });
        }
        return combo;
    }

    /**
     * RC inputs are chosen from the PWM or the CPPM list, following the RC source.
     */
    private void updateRcMapLists() {
        // The source combo's index is compared directly with the CPPM source constant.
        boolean cppm = comboRcSource.getSelectedIndex() == BoardParams.RC_SOURCE_CPPM;
        for (JComboBox combo : rcMapCombos) {
            // The selection is read before setModel replaces the list, so it can be restored
            // afterwards.
            int index = combo.getSelectedIndex();
            combo.setModel(new DefaultComboBoxModel(cppm ? ParamsUIFactory.getRCSourceCPPMList()
                    : ParamsUIFactory.getRCSourcePWMList()));
            // Clamps the old index to the new list. For example, index 5 on a 4-item list becomes
            // 3, and -1 (no selection) stays -1.
            combo.setSelectedIndex(Math.min(index, combo.getItemCount() - 1));
        }
    }

    /**
     * A control bound to one value of the board params or of a profile.
     */
    private static class Binding {
        private final Field field;
        /**
         * Array slot of the value, or -1 when the field is not an array.
         */
        private final int index;
        private final JComponent control;

        Binding(Field field, int index, JComponent control) {
            this.field = field;
            this.index = index;
            this.control = control;
        }

        private Object target(BoardParams params, int profile) {
            // Profile fields live in params.profiles[profile]; every other field belongs to params
            // itself, whatever profile is passed.
            return field.getDeclaringClass() == BoardProfile.class ? params.profiles[profile] : params;
        }

        void load(BoardParams params, int profile) throws IllegalAccessException {
            Object value = field.get(target(params, profile));
            if (index >= 0) {
                // Array.get boxes a primitive element, so the casts below work on wrapper types.
                value = Array.get(value, index);
            }
            if (control instanceof JCheckBox) {
                ((JCheckBox) control).setSelected((Boolean) value);
            } else if (control instanceof JSpinner) {
                ((JSpinner) control).setValue(value);
            } else {
                JComboBox combo = (JComboBox) control;
                // Values behind a combo must be int fields or int array elements.
                int v = (Integer) value;
                // Sprav lists are matched by id rather than by position. If no id matches, the
                // selection is left as it was.
                if (combo.getItemAt(0) instanceof Sprav) {
                    for (int i = 0; i < combo.getItemCount(); i++) {
                        if (((Sprav) combo.getItemAt(i)).getId() == v) {
                            combo.setSelectedIndex(i);
                        }
                    }
                } else {
                    // Axis fields are converted with axisMapToIndex. Any other value is used
                    // directly as the index, so it must be a valid position in the list.
                    combo.setSelectedIndex(field.getName().startsWith("axis") ? BoardParams.axisMapToIndex(v) : v);
                }
            }
        }

        void store(BoardParams params, int profile) throws IllegalAccessException {
            Object value;
            if (control instanceof JCheckBox) {
                value = ((JCheckBox) control).isSelected();
            } else if (control instanceof JSpinner) {
                // Spinner values are Number objects and are narrowed to int before being stored.
                value = ((Number) ((JSpinner) control).getValue()).intValue();
            } else {
                JComboBox combo = (JComboBox) control;
                if (combo.getSelectedItem() instanceof Sprav) {
                    value = ((Sprav) combo.getSelectedItem()).getId();
                } else {
                    // The inverse of load: an axis index goes back through axisIndexToMap, and any
                    // other combo stores its selected position.
                    value = field.getName().startsWith("axis") ? BoardParams.axisIndexToMap(combo.getSelectedIndex())
                            : combo.getSelectedIndex();
                }
            }
            Object target = target(params, profile);
            if (index >= 0) {
                // Writes into the array object held by the target, so the model is changed in
                // place.
                Array.set(field.get(target), index, value);
            } else {
                field.set(target, value);
            }
        }
    }

    private JComponent createMonitoringPanel() {
        ResourceMap resourceMap = getResourceMap();
        JPanel angles = new JPanel(new GridLayout(1, 3, 5, 5));
        for (int axis = 0; axis < 3; axis++) {
            try {
                // Each axis gets its own panel built from the same image, found relative to this
                // class's package. A missing image aborts construction.
                anglePanels[axis] = new AnglePanel(getClass().getResource("resources/angle.png"), null, null);
            } catch (Exception e) {
                throw new IllegalStateException("Can't load angle image", e);
            }
            anglePanels[axis].setPreferredSize(new Dimension(150, 150));
            // The panel paints rotated, so the title goes on a holder around it.
            JPanel holder = new JPanel(new BorderLayout());
            // Uses AXIS_LABELS from index 1, which skips the null grid filler.
            holder.setBorder(BorderFactory.createTitledBorder(resourceMap.getString(AXIS_LABELS[axis + 1] + ".text")));
            holder.add(anglePanels[axis]);
            angles.add(holder);
        }
        JPanel rc = new JPanel(new GridLayout(0, 1, 2, 2));
        for (int i = 0; i < rcPanels.length; i++) {
            rcPanels[i] = new RCDataPanel(RealtimeData.RC_DATA_NAMES[i], 220, 22);
            rc.add(rcPanels[i]);
        }
        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.add(angles, BorderLayout.CENTER);
        top.add(rc, BorderLayout.EAST);

        JPanel checks = new JPanel(new GridLayout(0, 8));
        for (int g = 0; g < TRACE_GROUPS.length; g++) {
            for (String suffix : TRACE_SUFFIXES[g]) {
                // Gives names such as "ACC_X", "DEBUG_1" or "ANGLE_ROLL".
                String name = TRACE_GROUPS[g] + "_" + suffix;
                // The angles are shown at start
                final JRealTrace trace = new JRealTrace(name, g == TRACE_GROUPS.length - 1);
                chart.addTrace(trace);
                traces.add(trace);
                // The check box starts in the trace's own enabled state and uses the trace's
                // color.
                final JCheckBox check = new JCheckBox(name, trace.isEnabled());
                check.setForeground(trace.getColor());
                check.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        trace.setEnabled(check.isSelected());
                        // Redraws at once so the change shows without waiting for the next data.
                        chart.redraw();
                    }
                });
                checks.add(check);
            }
        }
        // Slider steps 1 to 100 map to a zoom of 0.01 to 1.0. For example, a starting zoom of 0.5
        // puts the slider at 50.
        final JSlider zoom = new JSlider(1, 100, (int) (chart.getZoomY() * 100));
        zoom.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                chart.setZoomY(zoom.getValue() / 100f);
            }
        });
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel labelZoom = new JLabel();
        // Named so the resource injection can give it its text.
        labelZoom.setName("labelZoom");
        controls.add(labelZoom);
        controls.add(zoom);
        controls.add(labelCycleTime);
        controls.add(labelI2cErrors);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(checks, BorderLayout.CENTER);
        bottom.add(controls, BorderLayout.SOUTH);

        chart.setPreferredSize(new Dimension(600, 250));
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(top, BorderLayout.NORTH);
        panel.add(chart, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Profile name, as the profile combo and the command list show it.
     */
    public static String getProfileName(int profile) {
        // The resource pattern gets the 1-based number, so profile 0 formats with 1.
        return CallaLinApp.getResourceMap(CallaLinView.class).getString("profile.name", profile + 1);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True once the serial port is open, before the board has answered. connected, in contrast, is
     * set only through updateConnected.
     */
    public boolean isPortConnected() {
        return SerialPortService.isPortOpened();
    }

    public String getSelectedPort() {
        Sprav port = (Sprav) comboPorts.getSelectedItem();
        // Null when the port list was empty.
        return port != null ? port.getName() : null;
    }

    public IVersion getCurrentFirmwareVersion() {
        BoardInfo info = BoardInfo.getBoardInfo();
        // Null until board info has been received.
        return info != null ? new VersionImpl(info.frwVer, info.betaVer) : null;
    }

    /**
     * Opens the port and starts probing the board; a port that can't be opened shows its message.
     */
    public void connect(String port) {
        try {
            // A missing setting falls back to baud index 0. A value that is not a number throws,
            // which ends in the error dialog below.
            SerialPortService.setBaudIndex(Integer.parseInt(Settings.get(Settings.LATEST_SERIAL_BAUD, "0")));
            SerialPortService.connect(port);
            SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
            SerialCommandProcessor.setSerialPort(SerialPortService.getSerialPort());
            // The port is remembered only after SerialPortService.connect has returned without an
            // error.
            Settings.set(Settings.LAST_USED_PORT, port);
            Settings.save();
            updateStatus(getResourceMap().getString("status.connecting", port));
            // connected stays false here; only updateConnected changes it.
            ConnectThread.initConnection();
        } catch (Exception e) {
            logger.error("Error connecting: " + e.toString());
            JOptionPane.showMessageDialog(getFrame(), e.getMessage(),
                    getResourceMap().getString("messageDialog.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public void disconnect() {
        // The connection and realtime threads are stopped first, then the processor is detached
        // from the port, and then the port is closed. An error while closing is only logged, so
        // updateConnected(false) still runs.
        ConnectThread.stopConnection();
        RealtimeDataThread.stop();
        SerialCommandProcessor.setSerialPort(null);
        try {
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.error("Error disconnecting: " + e.toString());
        }
        updateConnected(false);
    }

    @Action
    public void connect() {
        // Closes any open port before opening the one selected, so a second connect acts as a
        // reconnect.
        if (isPortConnected()) {
            disconnect();
        }
        connect(getSelectedPort());
    }

    /**
     * The action is named "disconnect" so the menu and toolbar keys resolve to it. The plain
     * disconnect() is also called by the application's exit listener.
     */
    @Action(name = "disconnect")
    public void disconnectAction() {
        disconnect();
    }

    public void updateConnected(boolean connected) {
        boolean old = this.connected;
        this.connected = connected;
        // Listeners of the "connected" property enable or disable every action declared with
        // enabledProperty = "connected".
        firePropertyChange("connected", old, connected);
        if (connected) {
            // A pause outlives the thread, so a new thread starts resumed.
            RealtimeDataThread.pause(false);
            RealtimeDataThread.start(FRAME_RATE);
        }
        updateStatus(getResourceMap().getString(connected ? "status.connected" : "status.disconnected"));
    }

    public void pauseRealtimeData() {
        RealtimeDataThread.pause(true);
    }

    public void updateStatus(String text) {
        labelStatus.setText(text);
    }

    public void updateError(ErrorInfo error) {
        // A null error clears both the text and the tooltip.
        labelError.setText(error != null ? error.getTitle() : "");
        labelError.setToolTipText(error != null ? error.getDescr() : null);
    }

    public void updateBoardInfo() {
        // Expects board info to be present, because it is dereferenced without a null check.
        BoardInfo info = BoardInfo.getBoardInfo();
        ResourceMap resourceMap = getResourceMap();
        labelBoardVersion.setText(resourceMap.getString("boardVersion.text", VersionFactory.formatBoardVersion(info.boardVer)));
        labelFirmwareVersion.setText(resourceMap.getString("firmwareVersion.text", new VersionImpl(info.frwVer, info.betaVer)));
        labelNumAxis.setText(resourceMap.getString("numAxis.text", info.numAxis));
    }

    /**
     * Shows the params of the board's active profile.
     */
    public void updateBoardParams() {
        // Selecting the board's current profile triggers the combo's listener, which reloads every
        // control through showProfile.
        comboProfile.setSelectedIndex(BoardParams.getCurParams().curProfile);
    }

    private void showProfile() {
        // Shared BoardParams fields are reloaded too, so switching profiles refreshes them from
        // the same object.
        try {
            for (Binding binding : bindings) {
                binding.load(BoardParams.getCurParams(), comboProfile.getSelectedIndex());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void updateRealtimeData() {
        RealtimeData data = RealtimeData.getRealtimeData();
        for (int axis = 0; axis < anglePanels.length; axis++) {
            // Board units become degrees; for example, 4096 units times 360 / 16384 gives 90
            // degrees.
            anglePanels[axis].setRotationAngle(data.angle[axis] * ANGLE_UNIT);
        }
        for (int i = 0; i < rcPanels.length; i++) {
            // A channel equal to RC_DATA_UNDEF is passed as null.
            rcPanels[i].setData(data.rcData[i] == RealtimeData.RC_DATA_UNDEF ? null : data.rcData[i]);
        }
        int t = 0;
        // The arrays are taken in TRACE_GROUPS order, one trace per value, so their lengths must
        // add up to the number of traces.
        for (int[] values : new int[][] { data.acc, data.gyro, data.mag, data.debug, data.angle }) {
            for (int value : values) {
                traces.get(t++).addData(value);
            }
        }
        chart.update();
        labelCycleTime.setText(getResourceMap().getString("cycleTime.text", data.cycleTime));
        labelI2cErrors.setText(getResourceMap().getString("i2cErrors.text", data.i2cErrorCount));
    }

    @Action(enabledProperty = "connected")
    public void readParams() {
        SerialCommandProcessor.requestParams(0);
    }

    @Action(enabledProperty = "connected")
    public void writeParams() {
        // Every binding is written into the shared current params object, including fields that
        // are not per profile. The selected profile then becomes curProfile before sending.
        int profile = comboProfile.getSelectedIndex();
        BoardParams params = BoardParams.getCurParams();
        try {
            for (Binding binding : bindings) {
                binding.store(params, profile);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        params.curProfile = profile;
        SerialCommandProcessor.sendParams(profile);
    }

    @Action(enabledProperty = "connected")
    public void useDefaults() {
        SerialCommandProcessor.useDefaults(comboProfile.getSelectedIndex());
        // The values are read back so the controls show what the board now holds.
        readParams();
    }

    /**
     * XStream for saved profiles, allowed to read the three model types only.
     */
    static XStream createXStream() {
        // saveProfile and loadProfile both use this same setup, so a file written by one can be
        // read by the other.
        XStream xstream = new XStream();
        Class<?>[] types = { BoardParamsSavedData.class, BoardParams.class, BoardProfile.class };
        xstream.processAnnotations(types);
        xstream.allowTypes(types);
        return xstream;
    }

    /**
     * Asks for a profile file, starting in the folder used last, else in the profiles folder
     * under the working directory, and keeps the folder chosen. Null when cancelled.
     */
    private File chooseProfileFile(boolean save) throws Exception {
        // The default folder is created even when a folder from an earlier use will be offered
        // instead.
        File dir = new File(Settings.getWorkingDirectory(), Settings.PROFILES_DIRECTORY);
        dir.mkdirs();
        JFileChooser chooser = new JFileChooser(Settings.get(Settings.LAST_USED_PROFILES_DIRECTORY, dir.getPath()));
        int result = save ? chooser.showSaveDialog(getFrame()) : chooser.showOpenDialog(getFrame());
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The folder is remembered, not the file, and only when the dialog was approved.
        Settings.set(Settings.LAST_USED_PROFILES_DIRECTORY, chooser.getCurrentDirectory().getPath());
        Settings.save();
        return chooser.getSelectedFile();
    }

    @Action
    public void saveProfile() {
        try {
            File file = chooseProfileFile(true);
            if (file != null) {
                BoardParams params = BoardParams.getCurParams();
                // The stream is closed in finally even when serialization fails.
                OutputStream out = new FileOutputStream(file);
                try {
                    // Saves the whole params object together with the profile currently shown.
                    createXStream().toXML(new BoardParamsSavedData(params,
                            params.profiles[comboProfile.getSelectedIndex()]), out);
                } finally {
                    out.close();
                }
                updateStatus(getResourceMap().getString("status.profile_saved", file.getName()));
            }
        } catch (Exception e) {
            showError("error.profile_save", e);
        }
    }

    @Action
    public void loadProfile() {
        try {
            File file = chooseProfileFile(false);
            if (file != null) {
                // A file whose root object is of a different type fails the cast, and the catch
                // below reports it.
                BoardParamsSavedData data = (BoardParamsSavedData) createXStream().fromXML(file);
                // The saved data is applied to the selected profile. updateBoardParams then shows
                // the profile given by curProfile of the resulting params.
                BoardParams.setCurParams(data.apply(BoardParams.getCurParams(), comboProfile.getSelectedIndex()));
                updateBoardParams();
                updateStatus(getResourceMap().getString("status.profile_loaded", file.getName()));
            }
        } catch (Exception e) {
            showError("error.profile_load", e);
        }
    }

    private void showError(String key, Exception e) {
        logger.error(e.toString());
        // The resource message is formatted with the exception's message.
        JOptionPane.showMessageDialog(getFrame(), getResourceMap().getString(key, e.getMessage()),
                getResourceMap().getString("messageDialog.error.title"), JOptionPane.ERROR_MESSAGE);
    }

    @Action(enabledProperty = "connected")
    public void calibrateAcc() {
        // Each calibration action sends a single command with no arguments and does not wait for a
        // reply.
        SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_CALIB_ACC));
    }

    @Action(enabledProperty = "connected")
    public void calibrateExtGain() {
        SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_CALIB_EXT_GAIN));
    }

    @Action(enabledProperty = "connected")
    public void calibratePoles() {
        SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_CALIB_POLES));
    }

    @Action
    public void checkUpdates() {
        checkUpdates(true);
    }

    /**
     * Checks the latest versions off the event thread; the result goes to a dialog or to the
     * status line.
     */
    private void checkUpdates(final boolean dialog) {
        // Runs on a separate thread so the blocking check does not freeze the window.
        new Thread(new Runnable() {
            public void run() {
                String message;
                boolean ok = false;
                try {
                    // Waits for the check to finish. The listener callbacks fill latestFirmware
                    // and latestGui before the message below is formatted.
                    VersionCheckerFactory.checkAndWait(CallaLinView.this);
                    // The check date is stored only when the check succeeds.
                    Settings.set(Settings.LAST_VERSION_CHECK_DATE, DateUtil.format(new Date(), DATE_PATTERN));
                    Settings.save();
                    message = getResourceMap().getString("status.latest_versions", latestFirmware, latestGui);
                    ok = true;
                } catch (Exception e) {
                    message = getResourceMap().getString("error.version_check", e.getMessage());
                }
                final String text = message;
                final int type = ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE;
                // The status line and the dialog are updated on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateStatus(text);
                        if (dialog) {
                            JOptionPane.showMessageDialog(getFrame(), text,
                                    getResourceMap().getString("checkUpdates.Action.text"), type);
                        }
                    }
                });
            }
        }, "UpdateCheck").start();
    }

    @Override
    public void onStartCheck() {
        ErrorInfo.updateStatus(getResourceMap().getString("status.checking_updates"));
    }

    @Override
    public void onEndCheck() {
    }

    @Override
    public void onLatestFirmwareVersion(IVersion firmwareVersion) {
        latestFirmware = firmwareVersion;
        // Stored in the settings here and written to disk by the Settings.save() that follows a
        // successful check in checkUpdates.
        Settings.set(Settings.LATEST_VERSION_FIRMWARE, firmwareVersion.toString());
    }

    @Override
    public void onLatestGuiVersion(IVersion guiVersion) {
        latestGui = guiVersion;
        Settings.set(Settings.LATEST_VERSION_GUI, guiVersion.toString());
    }

    @Action
    public void upgradeFirmware() {
        // The selected port may be null when no ports were found.
        DialogFirmwareUpgrade.upgrade(this, getSelectedPort());
    }
}
