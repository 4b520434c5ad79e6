package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;

/**
 * Trace for JRealChart component
 *
 */
public class JRealTrace implements Iterable<Integer> {

	/**
	 * Shared by all traces, so each new trace takes the next color and the list wraps after 16.
	 */
	private static int colorCnt = 0;
	
	/** Trace color */
	private Color color = null;
	
	/** Trace stroke */
	private Stroke stroke = null;
	
	/** Data buffer */
	private int[] data;
	
	/** Current pointer position */
	protected int curPos = 0;

	/** Trace name */
	private String name;
	
	/** Is drawing enabled */
	private boolean enabled = true;
	
	/** Default buffer size */
	public static final int DEFAULT_BUF_SIZE = 1000;

	/**
	 * Default trace colors, assigned in turn
	 */
	public static final Color[] DEFAULT_COLORS = new Color[] {
		new Color(0,25,229), 
		new Color(117,0,229),
		new Color(226,0,229),
		new Color(229,0,43),
		new Color(230,145,0),
		new Color(167,179,0),
		new Color(0,179,13),
		new Color(6,155,244),
		new Color(0, 179,177),
		new Color(0,120,179),
		new Color(83,109,151),
		new Color(147,62,141),
		Color.BLACK, Color.RED, Color.BLUE, Color.MAGENTA
	};

	/** Default stroke type */
	public static final Stroke DEFAULT_STROKE = new BasicStroke(1f);
	
	
	/**
	 * Creates new trace object.
	 * @param name trace name
	 * @param enabled is trace enabled
	 */
	public JRealTrace(String name, boolean enabled) {
		super();
		this.name = name;
		this.enabled = enabled;
		// Slots start at 0, so samples never written read as 0.
		data = new int[DEFAULT_BUF_SIZE];
		color = getNextColor();
		stroke = DEFAULT_STROKE;	
	}

	/**
	 * Gets next default color
	 * @return
	 */
	public static Color getNextColor() {
		// The counter is not synchronized.
		return DEFAULT_COLORS[colorCnt++ % DEFAULT_COLORS.length];
	}

	/**
	 * Changes buffer size
	 * @param size
	 */
	public void setBufSize(int size) {
		// Drops all existing data. Size must be at least 1.
		data = new int[size];
		curPos = 0;
	}

	/**
	 * Adds new data to trace buffer
	 * @param x value
	 */
	public void addData(int x) {
		// curPos is the next slot to write, which is also the oldest sample once the buffer has
		// wrapped.
		data[curPos++] = x;
		curPos %= data.length;
	}
	
	/**
	 * Gets data at specified time offset.
	 * 0 - current time; increases into the past
	 * @param offset time offset
	 * @return
	 */
	public int getLastData(int offset) {
		// Offset 0 is the newest sample. Adding data.length keeps the index non-negative, so valid
		// offsets are 0..length-1. With length 1000 and curPos 0, offset 0 reads index 999.
		return data[(curPos + data.length - 1 - offset) % data.length];
	}
	
	/**
	 * Gets trace name
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets trace name
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets trace color
	 * @return
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets trace color
	 * @param color
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	
	/**
	 * Gets trace stroke type
	 * @return
	 */
	public Stroke getStroke() {
		return stroke;
	}

	/**
	 * Sets trace stroke type
	 * @param stroke
	 */
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new DataBackIterator(this);
	}

	/**
	 * Iterator for JRealTrace.
	 * Iterates back from last written element 
	 *
	 */
	public class DataBackIterator implements Iterator<Integer> {
		
		private int pos = 0;
		private int fixedPos = 0;
		private boolean started = false;
		JRealTrace trace = null;
		
		public DataBackIterator(JRealTrace source) {
			trace = source;
			// fixedPos fixes the start. Iteration ends when pos wraps back to it after the first
			// step, so one full buffer runs from newest to oldest.
			pos = fixedPos = trace.curPos;
		}
		
		@Override
		public boolean hasNext() {
			return !started || pos != fixedPos;
		}

		@Override
		public Integer next() {
			// Steps backwards and wraps from 0 to the last slot.
			started = true;
			if (pos > 0)	
				pos--;
			else
				pos = trace.data.length - 1;
			
			return trace.data[pos];
		}

		@Override
		public void remove() {
			// The trace cannot be changed through the iterator.
			throw new UnsupportedOperationException();
		}
		
	}
	
}
