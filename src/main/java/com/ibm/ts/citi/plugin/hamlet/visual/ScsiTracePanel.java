/*
 * Shows a merged, time-ordered SCSI trace in an SWT panel, with check boxes for event categories
 * and a search field on the left and a read-only formatted text on the right. showInitialData
 * stores the BlobCommand, checks which optional event exists and builds the first log, and each
 * check box change rebuilds the log through selectionChanged. createScsiLog reads each selected
 * event through the BlobCommand and keeps one pending timestamped line per event stream in
 * parallel vectors. It then keeps asking getNextIndex for the earliest pending line, appending
 * that entry and copying its field formatting shifted to the entry's new offsets. The search
 * button reapplies that formatting list together with the search text.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import town.dataserver.blobdecoder.FieldFormattingData;
import town.dataserver.tools.DataFormat;

public class ScsiTracePanel extends Composite {

	private SashForm sashForm = null;

	ScrolledComposite scrolledComp = null;

	private Composite buttonPanel = null;

	private Composite composite1 = null;

	private FormattedText text = null;

	private Button checkBoxLibMessage = null;

	private Button checkBoxMessage = null;

	private Button checkBoxStatusNexus = null;

	private Button checkBoxSense = null;

	private Button checkBoxCdbNexus = null;

	private Button checkBoxEcaTrace = null;

	private BlobCommand blobio = null;

	Text search = null;

	StringBuffer workingBuffer;

	/**
	 * Parallel per-stream vectors: tokens, headLines, indexLines, currentLine,
	 * eventFormattingInformation and eventDecodedData each get one element per event that yielded
	 * data, so one index addresses the same stream in all of them; createScsiLog recreates them on
	 * every build.
	 */
	private Vector tokens;

	private Vector headLines;

	private Vector indexLines;

	private Vector currentLine;

	private Vector eventFormattingInformation;

	/**
	 * Event names to query, rebuilt from the check boxes on each build; one check box can add
	 * several names.
	 */
	private Vector items;

	private Vector eventDecodedData;

	/**
	 * Formatting for the text currently shown, with offsets into the built log; each build
	 * replaces it with a new list, so the search button reads the field at click time.
	 */
	LinkedList formattingInfo = new LinkedList();

	/**
	 * Cleared only by showInitialData when HIGHLIGHTING is OFF; nothing shown here sets it back to
	 * true.
	 */
	boolean eventHighlighting = true;

	EventDataZoomHandler eventDataZoomHandler;

	/**
	 * This method initializes sashForm
	 * 
	 */
	private void createSashForm() {
		setLayout(new FillLayout());
		sashForm = new SashForm(this, SWT.NONE);
		// The first child added to the sash becomes the left pane, so createComposite must run
		// before createComposite1; weights 1:2 give the text pane two thirds of the width.
		createComposite();
		createComposite1();
		sashForm.setWeights(new int[] { 1, 2 });
		
// Initializes the zoom functionality for the detail window.
	    eventDataZoomHandler = new EventDataZoomHandler(text.getStyledTextObject()); 
	    // The handler wraps the styled text, so createComposite1 must already have run; it listens
	    // on both the scrolled pane and the text so the zoom keys work in either.
	    scrolledComp.addKeyListener(eventDataZoomHandler);
	    text.getStyledTextObject().addKeyListener(eventDataZoomHandler);
	    
	}

	/**
	 * This method initializes composite
	 * 
	 */
	private void createComposite() {
		Group groupList = new Group(sashForm, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		groupList.setLayout(gridLayout);

		scrolledComp = new ScrolledComposite(groupList, SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		scrolledComp.setLayout(new FillLayout());
		buttonPanel = new Composite(scrolledComp, SWT.NONE);
		// The check boxes are placed with absolute bounds and the panel has no layout, so this
		// fixed size decides the area the scrolled pane can scroll over.
		buttonPanel.setSize(new Point(200, 320));
		scrolledComp.setContent(buttonPanel);
		scrolledComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true,2,1));
		
		
		search = new Text(groupList,SWT.BORDER);		
		GridData grid = new GridData(GridData.FILL, GridData.END, true, false);
		grid.heightHint = 18;
		grid.widthHint = 200;
		search.setLayoutData(grid);

		Button searchButton = new Button(groupList, SWT.NONE);	
		grid = new GridData(GridData.FILL, GridData.CENTER, false, false);
		grid.heightHint = 22;
		grid.widthHint = 75;
		searchButton.setText("Search");
		searchButton.setLayoutData(grid);		
		// Passes the list built by the latest createScsiLog, then the search string, both to the
		// FormattedText.
		searchButton.addSelectionListener (new SelectionAdapter () {
			public void widgetSelected (SelectionEvent e) {
				text.setFormattingInformation(formattingInfo);
				text.setSearchInformation(search.getText());
			}
		});
		
		
		checkBoxCdbNexus = new Button(buttonPanel, SWT.CHECK);
		checkBoxCdbNexus.setBounds(new Rectangle(18, 20, 150, 25));
		checkBoxLibMessage = new Button(buttonPanel, SWT.CHECK);
		checkBoxMessage = new Button(buttonPanel, SWT.CHECK);
		checkBoxStatusNexus = new Button(buttonPanel, SWT.CHECK);
		checkBoxSense = new Button(buttonPanel, SWT.CHECK);
		checkBoxEcaTrace = new Button(buttonPanel, SWT.CHECK);
		checkBoxLibMessage.setBounds(new Rectangle(15, 154, 187, 27));
		checkBoxLibMessage.setText("Library Message Log");
		// All boxes start checked, including the hidden ECA box, so its two event names are
		// queried on every build even while the box is not shown.
		checkBoxLibMessage.setSelection(true);
		checkBoxCdbNexus.setSelection(true);
		checkBoxSense.setSelection(true);
		checkBoxMessage.setSelection(true);
		checkBoxStatusNexus.setSelection(true);
		checkBoxEcaTrace.setSelection(true);
		checkBoxMessage.setBounds(new Rectangle(15, 86, 187, 27));
		checkBoxMessage.setText("SCSI Message");
		checkBoxStatusNexus.setBounds(new Rectangle(15, 52, 187, 27));
		checkBoxStatusNexus.setText("SCSI Status Nexus");
		checkBoxSense.setBounds(new Rectangle(15, 120, 187, 27));
		checkBoxSense.setText("SCSI Sense Data");
		checkBoxCdbNexus.setBounds(new Rectangle(15, 18, 187, 27));
		checkBoxCdbNexus.setText("SCSI CDB Nexus");
		checkBoxSense.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		checkBoxStatusNexus.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		checkBoxMessage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		checkBoxLibMessage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		checkBoxCdbNexus.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		checkBoxEcaTrace.setText("ECA Trace(FSCs)");
		checkBoxEcaTrace.setBounds(new Rectangle(15, 190, 187, 27));
		// Stays hidden unless showInitialData finds one of its two events.
		checkBoxEcaTrace.setVisible(false);
		checkBoxEcaTrace.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		
		
	}

	/**
	 * This method initializes composite1
	 * 
	 */
	private void createComposite1() {
		composite1 = new Composite(sashForm, SWT.NONE);
		text = new FormattedText(composite1, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER |SWT.H_SCROLL);
		composite1.setLayout(new FillLayout());
		text.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		text.getStyledTextObject().setEditable(false);
	}

	public ScsiTracePanel(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		createSashForm();
		setLayout(new FillLayout());
		setSize(new Point(300, 227));
	}

	/**
	 * Must be called before any check box is toggled, because createScsiLog calls execute on the
	 * stored blobio.
	 */
	public void showInitialData(BlobCommand blobio, DataBean contentbean) {
		this.blobio = blobio;

		{
			DataBean content = new DataBean();
			DataBean config = new DataBean();
			// A readEvent with event number -1 and an event name is sent, and a non-null
			// _EVENT_ORDER afterwards is taken to mean that event exists.
			content.addValue("_EVENT_NUMBER", String.valueOf(-1));
			content.addValue("_EVENT_NAME", "ECA Trace Gen (FSCs)");
			config.addValue("_ACTION", "readEvent");
			this.blobio.execute(config, content);
			String scsiData = content.getStringValue("_EVENT_ORDER", 0);
			if (scsiData != null) {
				checkBoxEcaTrace.setVisible(true);
			}
			// The beans are cleared and reused; if both checks find data the box shows the ERP
			// label, but createScsiLog still queries both names behind it.
			content.clear();
			config.clear();
			content.addValue("_EVENT_NUMBER", String.valueOf(-1));
			content.addValue("_EVENT_NAME", "ERP Event Gen1 (FSCs)");
			config.addValue("_ACTION", "readEvent");
			this.blobio.execute(config, content);
			scsiData = content.getStringValue("_EVENT_ORDER", 0);
			if (scsiData != null) {
				checkBoxEcaTrace.setVisible(true);
				checkBoxEcaTrace.setText("ERP Event Gen1 (FSCs)");
			}
		}

		// Sets the event highlighting mode.
		String highlighting = contentbean.getStringValue("HIGHLIGHTING", 0);
		// Only the word OFF, in any case, disables highlighting; a missing value keeps the
		// default.
		if (highlighting != null && highlighting.equalsIgnoreCase("OFF")) {
			eventHighlighting = false;
		}
		text.setText(createScsiLog());
		text.setFormattingInformation(formattingInfo);
		// Setting the top index to the line count scrolls to the end of the log.
		text.getStyledTextObject().setTopIndex(
				text.getStyledTextObject().getLineCount());
	}

	/**
	 * Rebuilds the whole log and its formatting on each toggle; nothing is kept from the previous
	 * build.
	 */
	public void selectionChanged() {
		text.setText(createScsiLog());
		text.setFormattingInformation(formattingInfo);
		text.getStyledTextObject().setTopIndex(
				text.getStyledTextObject().getLineCount());
	}

	private String createScsiLog() {
		// Every build starts from fresh state, so streams read by an earlier build cannot leak
		// into this one.
		formattingInfo = new LinkedList();
		workingBuffer = new StringBuffer();
		tokens = new Vector();
		headLines = new Vector();
		indexLines = new Vector();
		currentLine = new Vector();
		items = new Vector();
		eventFormattingInformation = new Vector();
		eventDecodedData = new Vector();

		int i = 0;
		if (checkBoxMessage.getSelection()) {
			items.add("SCSI Message");
		}
		if (checkBoxSense.getSelection()) {
			items.add("SCSI Sense Data");
			items.add("Trans SCSI Sense Data");
			items.add("SCSI Sense Data Transient");
		}
		if (checkBoxStatusNexus.getSelection()) {
			items.add("SCSI Status Nexus");
			items.add("SCSI Status Nexus Length: 1Ch");
			items.add("SCSI Status Nexus Length: 14h");
			items.add("SCSI Status Nexus Length: 10h");
			items.add("Trans SCSI Status Nexus");
			items.add("SCSI Status Nexus LUN1");
			items.add("SCSI Status Nexus LUN2");
			items.add("SCSI Status");
			items.add("SCSI Status Trancient");
		}
		if (checkBoxCdbNexus.getSelection()) {
			items.add("SCSI CDB Nexus");
			items.add("SCSI CDB Nexus Length: 28h");
			items.add("SCSI CDB Nexus Length: 20h");
			items.add("SCSI CDB Nexus Length: 1Ch");
			items.add("Trans SCSI CDB Nexus");
			items.add("SCSI CDB Nexus LUN1");
			items.add("SCSI CDB Nexus LUN2");
			items.add("SCSI Command");
			items.add("SCSI Command Transient");
		}
		if (checkBoxLibMessage.getSelection()) {
			items.add("Library Message Log");
			items.add("LIB Messages");
		}
		if (checkBoxEcaTrace.getSelection()) {
			items.add("ECA Trace Gen (FSCs)");
			items.add("ERP Event Gen1 (FSCs)");
		}
		// Each selected name is read; names with no data or no '#' in their text are skipped and
		// get no slot in the parallel vectors.
		for (i = 0; i < items.size(); i++) {
			String searchItem = (String) items.get(i);
			DataBean content = new DataBean();
			DataBean config = new DataBean();
			content.addValue("_EVENT_NUMBER", String.valueOf(-1));
			content.addValue("_EVENT_NAME", searchItem);
			config.addValue("_ACTION", "readEvent");
			blobio.execute(config, content);
			String scsiData = content.getStringValue("_EVENT_ORDER", 0);
			if (scsiData != null) {
				int startIndex = scsiData.indexOf("#");
				if (startIndex >= 0) {
					// Text before the first '#' is dropped; the line starting at '#' becomes the
					// stream's index line, printed under the headline with every entry from this
					// stream.
					String data = scsiData.substring(startIndex);
					StringTokenizer st = new StringTokenizer(data, "\n");
					tokens.add(st);
					headLines.add(searchItem);
					indexLines.add(st.nextToken());
					eventFormattingInformation.add(content.getValue(
							"EVENT_FORMATTING", 0));
					eventDecodedData.add(scsiData);
					String firstValidLine = "";
					if (st.hasMoreTokens()) {
						String s = "";
						// Scans for the first line with a non-zero timestamp; the lines skipped
						// here are consumed and never appear in the log.
						findValidLine: while (st.hasMoreTokens()) {
							s = st.nextToken().trim();
							long timeSecToCheck = 0;
							long timeNSecToCheck = 0;
							/* pattern entspricht jedem whitespace das aufeinanderfolgt einmalig */
							Pattern p = Pattern.compile("[\\x20]+");
							String[] result = null;
							result = p.split(s);
							// Same timestamp parsing as getNextIndex, and as there a line is skipped
							// only when both parts are zero; a stream without such a line gets ""
							// and is never picked.
							if (result.length < 4) {
								continue;
							}
							try {
								// When the fourth word is days, the seconds come from words two to
								// five joined, and the fraction is the digits after the dot in the
								// second word.
								if (result[3].compareTo("days") == 0) {
									timeSecToCheck = (long) DataFormat
											.convertStringToDouble(
													result[1] + "  "
															+ result[2] + " "
															+ result[3] + " "
															+ result[4], 10);
									timeNSecToCheck = Long.parseLong(result[1]
											.substring(
													result[1].indexOf('.') + 1,
													result[1].length()));
								} else {
									timeSecToCheck = (long) DataFormat
											.convertStringToDouble(result[1]
													+ " " + result[2], 10);
									// For a date word followed by a time word whose last group has
									// three or more digits, the fraction is that group without its
									// first two digits: 12:34:56789 gives 789.
									if (result[1].matches("[0-9]*-[0-9]*-[0-9]*")
											&& result[2]
													.matches("[0-9]*:[0-9]*:[0-9]{3,}")) {
										String tmp = result[2];
										if (tmp.length() > tmp.lastIndexOf(':') + 3)
											tmp = tmp.substring(tmp
													.lastIndexOf(':') + 3);
										timeNSecToCheck = Long.parseLong(tmp);
									} else
										timeNSecToCheck = Long
												.parseLong(result[3]);
								}
							} catch (Exception e) {
							}
							if (timeSecToCheck == 0 && timeNSecToCheck == 0) {
								continue findValidLine;
							}
							firstValidLine = s;
							break findValidLine;
						}
					}
					// Every stream gets exactly one pending line, even if it is empty.
					currentLine.add(firstValidLine);
				}
			}
		}
		int index = 0;
		// Each pass emits the entry of the stream whose pending line is earliest, merging all
		// streams by time; the loop ends when no pending line qualifies.
		while ((index = getNextIndex()) != -1) {
			String headLine = (String) headLines.get(index);
			String indexLine = (String) indexLines.get(index);
			String dataLine = (String) currentLine.get(index);
			StringBuffer currentEntry = new StringBuffer();
			currentEntry.append(dataLine);
			StringTokenizer st = (StringTokenizer) tokens.get(index);
			String nextLine = "";
			// An entry runs until the next line that has one of three timestamp shapes or contains
			// no_data_to_display; that stopping line is not added to this entry.
			while (st.hasMoreTokens()) {
				nextLine = st.nextToken().trim();
				if (nextLine.matches("[0-9]* *[0-9]*d [0-9]*h:[0-9]*m:[0-9]*s.*")
						|| nextLine
								.matches("[0-9]* *[0-9]*\\.[0-9]* *\\([0-9]* days [0-9]*:[0-9]*:[0-9]*\\.[0-9]*\\).*")
						|| nextLine
								.matches(("[0-9]* *[0-9]*-[0-9]*-[0-9]* *[0-9]*:[0-9]*:[0-9]*.*"))
						|| nextLine.indexOf("no_data_to_display") != -1) {
					break;
				} else {
					currentEntry.append("\n" + nextLine);
				}
			}
			// Each entry is written as headline, index line, entry text and a separator line
			// holding one space.
			workingBuffer.append(headLine + "\n");
			workingBuffer.append(indexLine + "\n");

			if (eventHighlighting){
				// Adds the highlighting information.
				String eventData = (String) eventDecodedData.get(index);
				int start;
				// The entry is located by its first occurrence in the stream's full decoded text;
				// if it is not found, it gets no highlighting.
				start = eventData.indexOf(currentEntry.toString());
				if (start >= 0) {
					LinkedList efi = (LinkedList) eventFormattingInformation
							.get(index);
					if (efi != null) {
						// Starts at the formatting entry whose range covers start, since efi is
						// ordered by offset.
						int k = getFFDIndex(efi, start);
						int len = currentEntry.toString().length();
						for (; k < efi.size(); k++) {
							FieldFormattingData ffd = (FieldFormattingData) efi
									.get(k);
							// Keeps fields starting inside the entry, with both ends inclusive,
							// and shifts them: with start 120, a field at 130 and the buffer's
							// last newline at 499, the new offset is 130 - 120 + 500 = 510, the
							// same place inside the entry appended next.
							if (ffd.getStartOffset() >= start
									&& start + len >= ffd.getStartOffset()) {
								FieldFormattingData ffdNew = new FieldFormattingData(
										ffd);
								ffdNew.setStartOffset(ffdNew.getStartOffset()
										- start
										+ workingBuffer.lastIndexOf("\n") + 1);
								formattingInfo.add(ffdNew);
							}
							// Because efi is ordered, the first field past the entry ends the
							// scan.
							if (ffd.getStartOffset() > start + len) {
								break;
							}
						}
					}
				}
			}
			workingBuffer.append(currentEntry);
			workingBuffer.append("\n \n");
			// The stopping line becomes this stream's pending line; when no line was left to read,
			// it stays empty and the stream drops out.
			currentLine.set(index, nextLine);
		}
		return workingBuffer.toString();
	}
	
	
// Returns the last index of the FFD that
// affects the given start offset.
// The linked list ffd has to be ordered,
// so a binary search can be used.
	public int getFFDIndex(LinkedList list, int offset) {
	    // Example with start offsets 0, 10, 20, 30 and offset 25: middle 1 is too low so first
	    // becomes 2, then middle 2 has 20 <= 25 <= 30 and is returned.
	    int first = 0;
	    int last = list.size() - 1;
	    while (first <= last) {
	    	int middle = (first + last) / 2;
	        // When middle is the last element there is no next start to compare against, so it is
	        // returned; this covers offsets past the last start.
	        if (list.size() < middle + 2)
	            return middle;
	        if ((offset <= ((FieldFormattingData) list.get(middle + 1))
	                .getStartOffset())
	                && (offset >= ((FieldFormattingData) list.get(middle))
	                        .getStartOffset()))
	            return middle;
	        if (offset > ((FieldFormattingData) list.get(middle))
	                .getStartOffset())
	            first = middle + 1;
	        else
	            last = middle - 1;
	    }
	    // An offset before the first start, or an empty list, ends here with 0, so the caller
	    // scans from the beginning.
	    return 0;
	}	


	/**
	 * Returns the stream index with the smallest (seconds, fraction) among the pending lines, or
	 * -1 if none qualifies. Lines splitting into fewer than four words, or whose seconds and
	 * fraction both come out as zero, never qualify. Strict comparisons keep the lower index on equal
	 * times.
	 */
	private int getNextIndex() {
		// Starting at MAX_VALUE means the first qualifying line always wins its comparison.
		long timeSec = Long.MAX_VALUE;
		long timeNSec = Long.MAX_VALUE;
		int nextIndex = -1;

		for (int i = 0; i < currentLine.size(); i++) {
			String s = ((String) currentLine.get(i)).trim();
			/* pattern entspricht jedem whitespace das aufeinanderfolgt einmalig */
			Pattern p = Pattern.compile("[\\x20]+");
			String[] result = null;
			result = p.split(s);
			if (result.length >= 4) {
				long timeSecToCheck = 0;
				long timeNSecToCheck = 0;
				try {
					if (result[3].compareTo("days") == 0) {
						timeSecToCheck = (long) DataFormat
								.convertStringToDouble(result[1] + "  "
										+ result[2] + " " + result[3] + " "
										+ result[4], 10);
						timeNSecToCheck = Long
								.parseLong(result[1].substring(result[1]
										.indexOf('.') + 1, result[1].length()));
					} else {
						timeSecToCheck = (long) DataFormat
								.convertStringToDouble(result[1] + " "
										+ result[2], 10);
						// Parsed the same way as the first-line scan in createScsiLog, so a line
						// chosen there is judged the same way here.
						if (result[1].matches("[0-9]*-[0-9]*-[0-9]*")
								&& result[2]
										.matches("[0-9]*:[0-9]*:[0-9]{3,}")) {
							String tmp = result[2];
							if (tmp.length() > tmp.lastIndexOf(':') + 3)
								tmp = tmp.substring(tmp.lastIndexOf(':') + 3);
							timeNSecToCheck = Long.parseLong(tmp);
						} else
							timeNSecToCheck = Long.parseLong(result[3]);

					}
				} catch (Exception e) {
					// The exception is printed and parsing stops; values set before the throw,
					// such as seconds parsed without a fraction, still take part in the
					// comparison.
					System.out.print(e.toString());
				}
				if (timeSecToCheck == 0 && timeNSecToCheck == 0) {
					continue;
				} else if (timeSecToCheck < timeSec
						|| (timeSecToCheck == timeSec && timeNSecToCheck < timeNSec)) {
					nextIndex = i;
					timeSec = timeSecToCheck;
					timeNSec = timeNSecToCheck;
				}
			}
		}
		return nextIndex;
	}
}
