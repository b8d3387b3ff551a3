/*
 * Builds a two-pane view: a list of event names with a search field and button on the left, and
 * read-only styled text with the selected event's data on the right. showInitialData stores the
 * BlobCommand and fills the list from the content bean's _EVENT_LIST. Each selection or search
 * then calls showEventData, which runs a "readEvent" action for the selected index and name and
 * shows the returned _EVENT_ORDER text with formatting and search highlights. When event names
 * mark nested dumps, a right click offers a menu that runs "detachNestedDumps" and reports the
 * files written. showEventData and saveDumps need the blobio set by showInitialData.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;

import java.util.LinkedList;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class EventListPanel extends Composite {

	private SashForm split = null;
	private Group groupEventList = null;
	private Group groupEventData = null;
	private org.eclipse.swt.widgets.List eventlist = null;
	private FormattedText eventdata = null;
	private BlobCommand blobio = null;
	private Menu popUpMenu = null;
	private DataBean contentBean = null;
	/**
	 * Set by showInitialData when an event name contains a dump marker; only then does a right
	 * click build the extract menu.
	 */
	boolean hasNestedDump = false;
	/**
	 * Taken from _FILENAME in showInitialData and written back into the content bean when the
	 * popup menu is built.
	 */
	public String fileNameNestedDump ="";

	/**
	 * Its text is highlighted in the event data each time showEventData runs.
	 */
	Text search;
	
	EventDataZoomHandler eventDataZoomHandler;

	/**
	 * This method initializes split
	 *
	 */
	private void createSashForm() {
		// Both groups must exist before the zoom handler, because the handler sets its font on
		// eventdata's StyledText.
		split = new SashForm(this, SWT.NONE);
		createGroupEventlist();
		createGroupEventdata();

		eventDataZoomHandler = new EventDataZoomHandler(eventdata.getStyledTextObject());

		// One handler instance listens on both widgets, so Ctrl with + or - pressed in either the
		// list or the text resizes the text's font.
		eventlist.addKeyListener(eventDataZoomHandler);
		eventdata.getStyledTextObject().addKeyListener(eventDataZoomHandler);

		// A 1:2 weight gives the list one third of the sash width.
		split.setWeights(new int[] {1, 2});
	}

	/**
	 * This method initializes groupEventlist
	 */
	private void createGroupEventlist() {
		groupEventList = new Group(split, SWT.NONE);
		GridLayout gridLayout = new GridLayout ();
		// Two columns: the list spans both, and the search field and button share the row below
		// it.
		gridLayout.numColumns = 2;
		groupEventList.setLayout (gridLayout);

		eventlist = new org.eclipse.swt.widgets.List(groupEventList, SWT.H_SCROLL | SWT.V_SCROLL);
		groupEventList.setText("Event List");

		GridData grid = new GridData (GridData.FILL, GridData.FILL, true, true,2, 1);
		eventlist.setLayoutData (grid);
		
		search = new Text (groupEventList, SWT.BORDER); // without WRAP
		grid = new GridData (GridData.FILL, GridData.END, true, false);
		grid.heightHint = 18; 
		grid.widthHint = 200;
		search.setLayoutData (grid);

		Button searchButton = new Button (groupEventList, SWT.NONE);
		grid = new GridData (GridData.FILL, GridData.CENTER, false, false);
		grid.heightHint = 22; 
		grid.widthHint = 75;
		searchButton.setText ("Search");
		searchButton.setLayoutData (grid);

		// Search re-reads the current event so that the highlights are rebuilt from the new search
		// text.
		searchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				showEventData();
			}
		});
		
		this.pack();
		
		eventlist.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				showEventData();
			}
		});
		
		
		eventlist.addMouseListener(new MouseListener()
		{
			@Override public void mouseUp(MouseEvent e) {/* ignore */}
			
			@Override
			public void mouseDown( MouseEvent e )
			{
				// Button 3 is the right mouse button. A new menu replaces the last one on each
				// right click.
				if( e.button == 3 &&  hasNestedDump )
				{
					 createPopUpMenu(fileNameNestedDump);
				}
			}
			
			@Override public void mouseDoubleClick(MouseEvent e) {/* ignore */}
		});
	}

	/**
	 * This method initializes groupEventdata
	 *
	 */
	private void createGroupEventdata() {
		groupEventData = new Group(split, SWT.NONE);

		eventdata = new FormattedText(groupEventData, SWT.BORDER | (SWT.H_SCROLL | SWT.V_SCROLL) | SWT.MULTI | SWT.READ_ONLY);

		groupEventData.setText("Event Data");
		groupEventData.setLayout(new FillLayout ());
		eventdata.setBackground (getDisplay ().getSystemColor (SWT.COLOR_WIDGET_BACKGROUND));

		groupEventData.setBounds(new Rectangle(15,205,70,80));
	}
	
	/**
	 * Fetches the selected event through the blob command and shows it; the display is left
	 * unchanged when the command returns no _EVENT_ORDER.
	 */
	public void showEventData() {
		int selectedEvent;

		selectedEvent = eventlist.getSelectionIndex();
		
		// -1 means no item is selected, for example when the list is empty.
		if( selectedEvent == -1 )
			return;

		String eventname = "";

		if(selectedEvent < eventlist.getItemCount())
			eventname = eventlist.getItem(selectedEvent) ;

		DataBean content = null;
		DataBean config = null;

		content = new DataBean();
		config = new DataBean();

		// The blob command reads these two keys and writes _EVENT_ORDER and EVENT_FORMATTING into
		// the same content bean.
		content.addValue("_EVENT_NUMBER",String.valueOf(selectedEvent));
		content.addValue("_EVENT_NAME",eventname);
		config.addValue("_ACTION", "readEvent");

		blobio.execute(config,content);

		String s = content.getStringValue("_EVENT_ORDER",0);
		if (s != null) {
			eventdata.setText(s);
			
			// HIGHLIGHTING set to OFF (any case) returns right after setText, so neither
			// formatting nor search highlights are applied; a missing bean or key keeps
			// highlighting on.
			if (contentBean != null) {
				String highlighting = contentBean.getStringValue("HIGHLIGHTING",0);
				if (highlighting != null)
					if (highlighting.equalsIgnoreCase("OFF"))
						return;
			}

			LinkedList formattingInfo;
			// Formatting is set first because setFormattingInformation replaces all style ranges,
			// and the search highlights are then laid over it.
			formattingInfo = (LinkedList) content.getValue("EVENT_FORMATTING",0);
			if (formattingInfo != null)
				if (formattingInfo.size() > 0)
					eventdata.setFormattingInformation(formattingInfo);
			eventdata.setSearchInformation(search.getText());
		}
	}
	
	/**
	 * This is the default constructor
	 */
	public EventListPanel(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		createSashForm();
		setLayout(new FillLayout ());
		setSize(new Point(300, 200));
	}
	
	/**
	 * Replaces the list contents, keeps the blob command and bean for later reads, and shows the
	 * first event.
	 */
	public void showInitialData(BlobCommand blobio, DataBean contentbean) {
		
		this.blobio = blobio;
		String eventName = "";
		eventlist.removeAll();
		contentBean = contentbean;
	        		
		// Without _EVENT_LIST the list stays empty and is disabled, and hasNestedDump keeps its
		// earlier value.
		if( (contentbean.getValue("_EVENT_LIST",0)) != null ) {
			for(int i=0;i<contentbean.size("_EVENT_LIST");i++) {
				eventName = contentbean.getStringValue("_EVENT_LIST", i);
				eventlist.add(eventName);
			}
			
			eventlist.setEnabled(true);
			// Selecting from code sends no selection event in SWT, so showEventData is called
			// directly.
			eventlist.setSelection(0);
			eventlist.setFocus();
			showEventData();
			// Each marker is matched as a case-insensitive substring of any event name.
			if ((checkForEventElement("READ_DUMP") != -1) || (checkForEventElement("Nested DUMP") != -1) || (checkForEventElement("READ BUFFER 3584 PAGE CODE:") != -1)) {
				hasNestedDump = true;
				fileNameNestedDump = contentbean.getStringValue("_FILENAME", 0);
			} else hasNestedDump = false;
		} else {
			eventlist.setEnabled(false);
		}	
	}
	
	
	/**
	 * Returns the index of the first item that contains keyValue, ignoring case, or -1 if none
	 * does; for example "Nested DUMP" matches an item "nested dump 2".
	 */
	private int checkForEventElement(String keyValue) {
		for (int i = 0; i < eventlist.getItemCount(); i++) 
				if (eventlist.getItem(i).toUpperCase().contains(keyValue.toUpperCase())) return i;
		return -1;
	}
	
	/**
	 * Disposes any earlier menu before building a new one, so each right click leaves only one
	 * menu attached to the list.
	 */
	private void createPopUpMenu( String fileName ) {
		if (popUpMenu != null)
			popUpMenu.dispose();
		popUpMenu = new Menu (getShell(), SWT.POP_UP);
		popUpMenu.setVisible (true);
		
		MenuItem extractItem = new MenuItem (popUpMenu, SWT.POP_UP);
		extractItem.setText ("Extract Dump(s)");
		
		eventlist.setMenu (popUpMenu);
		
		// db refers to the same bean as contentBean, so setting _FILENAME here changes the stored
		// bean.
		DataBean db = contentBean;
		db.setValue ("_FILENAME", 0, fileName);
		
		extractItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				saveDumps(db);
			}
		});
	}
	
	/**
	 * Runs the detach action on the given bean and reports the DETACHED_FILES it returns, each
	 * prefixed with the folder part of _FILENAME, cut after its last separator; for example
	 * "/data/log.blob" and "d1.bin" give "/data/d1.bin".
	 */
	private void saveDumps( DataBean contentBean )
	{
		contentBean.getStringValue("_FILENAME", 0);
		DataBean configBean = new DataBean();
		configBean.addValue("_ACTION", "detachNestedDumps");
	   
		blobio.execute(configBean, contentBean);
		
		String message = "Dump(s) saved as:\n\n";
	    
		if( contentBean.getValue("DETACHED_FILES",0) != null )
	    {
			StringBuffer sb = new StringBuffer();
	    	// Chooses singular or plural wording from the number of detached files.
	    	if (contentBean.getAllValues("DETACHED_FILES").size() == 1) {
	    	    sb.append(contentBean.getAllValues("DETACHED_FILES").size()+" File has been detached:");
	    	} else {
	    		sb.append(contentBean.getAllValues("DETACHED_FILES").size()+" Files have been detached:");
	    	}
	    	sb.append("\n\n");
	    	
	    	Vector<String> values = contentBean.getAllValues( "DETACHED_FILES" );
	    	String folder = contentBean.getStringValue("_FILENAME", 0);
	    	if( folder.lastIndexOf(System.getProperty("file.separator")) != -1 )
	    		folder = folder.substring( 0, folder.lastIndexOf(System.getProperty("file.separator"))+1 );
	    			
	    	for( String s : values )
	    	{
	    		sb.append( folder + s );
	    		sb.append("\n");
	    	}
	    	
	    	MessageBox mb = new MessageBox (getShell(), SWT.OK | SWT.ICON_INFORMATION);
	    	mb.setText( "Extract Dumps" );
	    	mb.setMessage (sb.toString());
	    	mb.open ();
	    } else {
	    	// No DETACHED_FILES counts as failure: the bean is logged at SEVERE and an error box
	    	// is shown.
	    	LoggerCommand.getInstance().execute("SEVERE","BlobIO","Detach Nested Dumps - Dump Extraction failed", contentBean.toString());
	    	MessageBox mb = new MessageBox (getShell(), SWT.OK | SWT.ICON_ERROR);
	    	message = "Dump Extraction Failed!";
	    	mb.setText( "Extract Dumps" );
	    	mb.setMessage (message);
	    	mb.open ();    	
	    }   
	}
}
