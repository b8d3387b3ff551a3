/*
 * Builds an SWT panel with one check box per event and a read-only formatted text view, which
 * shows the data of each checked event as read through a BlobCommand. The constructor runs
 * initialize, which creates the widgets and loads an optional event preselection from
 * PRESELECTION.xml in the directory named by the citi.dir system property. showInitialData must be
 * called next: it adds the check boxes from _EVENT_LIST and builds the first report. Checking a
 * box, toggling or clearing rebuilds the whole report. formattingInfo is shared between
 * buildReport and the search button, which applies it again together with the search string.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import town.dataserver.blobdecoder.FieldFormattingData;

public class ReportPanel extends Composite
{
	private BlobCommand blobio=null;
	/**
	 * Check boxes in _EVENT_LIST order; buildReport passes each box's position as _EVENT_NUMBER,
	 * so this order must match the event list.
	 */
	private Vector checkButtons;
	
	private Composite buttonPanel=null;
	private ScrolledComposite scrolledComp=null;
	private SashForm sashForm=null;
	private FormattedText text=null;
	
	private Button buttonExport=null;
	private Button buttonToggle=null;
	private Button buttonClear=null;
	private Text search=null;
	/**
	 * Set to false only by showInitialData when HIGHLIGHTING is OFF, ignoring case; while false,
	 * buildReport collects no formatting ranges.
	 */
	boolean eventHighlighting=true;
	/**
	 * Replaced by a new list on each buildReport; its offsets count from the start of the whole
	 * report text.
	 */
	LinkedList formattingInfo=new LinkedList();
	/**
	 * Stays null when the file is unreadable or has no SELECT entry, and then every event starts
	 * checked.
	 */
	DataBean preselectionBean;
	EventDataZoomHandler eventDataZoomHandler;
	
	/** Constructor for ReportPanel.
	 * @param parent
	 * @param style
	 */
	public ReportPanel(Composite parent,int style)
	{
		super(parent,style);
		checkButtons=new Vector();
		initialize();
	}		
	
	
	/**
	 * Builds the widgets of this panel and loads the optional event preselection.
	 */
	private void initialize()
	{
	  setLayout(new FillLayout());
		sashForm = new SashForm(this, SWT.NONE);		
		
		Group groupList = new Group(sashForm, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		groupList.setLayout(gridLayout);
		
		scrolledComp=new ScrolledComposite(groupList,SWT.BORDER |SWT.H_SCROLL |SWT.V_SCROLL);
		scrolledComp.setLayout(new FillLayout());
		
		buttonPanel=new Composite(scrolledComp,SWT.NULL);
		scrolledComp.setContent(buttonPanel);
		scrolledComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		
		search=new Text(groupList,SWT.BORDER);
		GridData grid=new GridData(SWT.FILL,GridData.END,true,false);
		grid.heightHint=18;
		grid.widthHint=200;
		search.setLayoutData(grid);
		
		Button searchButton=new Button(groupList,SWT.NULL);
		grid=new GridData(SWT.FILL,GridData.CENTER,false,false);
		grid.heightHint=22;
		grid.widthHint=75;
		searchButton.setText("Search");
		searchButton.setLayoutData(grid);
		searchButton.addSelectionListener(new SelectionAdapter()
		{
		    public void widgetSelected(SelectionEvent e) 
		    {
		    	text.setFormattingInformation(formattingInfo);
		    	text.setSearchInformation(search.getText());
		    }
		});
			
		
		text=new FormattedText(sashForm, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		buttonExport = new Button(buttonPanel, SWT.NONE);
		buttonToggle = new Button(buttonPanel, SWT.NONE);
		buttonClear = new Button(buttonPanel, SWT.NONE);
		
		buttonExport.setBounds(new Rectangle(18, 20, 150, 25));
		buttonExport.setText("Export to File");
		buttonToggle.setBounds(new Rectangle(19, 56, 150, 25));
		buttonToggle.setText("Toggle Selection");
		buttonClear.setBounds(new Rectangle(20, 100, 150, 25));
		buttonClear.setText("Clear Selection");
		
		text.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		buttonExport.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		        onExportToFile();
		      }
		    });		
		
		buttonToggle.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		        onToggleSelection();
		      }
		    });		
		
		buttonClear.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		        onClearSelection();
		      }
		    });		
		    
		preselectionBean=null;
		String preselectionFile=System.getProperty("citi.dir")+System.getProperty("file.separator")+"PRESELECTION.xml";
		File file=new File(preselectionFile);
		// An unreadable or absent file leaves preselectionBean null.
		if(file.canRead())
		{
			DataBean configBean=new DataBean();
			DataBean contentBean=new DataBean();
			configBean.addValue("TYPE","CUSTOM-SETTING");
			configBean.addValue("DATABEAN_ID","xml_READ");
			configBean.addValue("ACTION","READ");
			contentBean.addValue("DATABEAN_ID","#HOME#_PRESELECTION");
			XmlCommand command=new XmlCommand();
			command.execute(configBean,contentBean);
			// The bean is kept only if it has at least one SELECT value, so an empty preselection
			// file selects everything.
			if (contentBean.getValue("SELECT",0)!=null)	preselectionBean=contentBean;
		}
		
    // The same key handler is added to the text, the scrolled list and, in showInitialData, each
    // check box, so zoom keys work wherever focus is.
    eventDataZoomHandler=new EventDataZoomHandler(text.getStyledTextObject());

    scrolledComp.addKeyListener(eventDataZoomHandler);
    text.getStyledTextObject().addKeyListener(eventDataZoomHandler);
	  // Weights 1:2 give the event list one third of the width.
	  sashForm.setWeights(new int[]{1,2});	    
	  pack();
	}
	
	public void showInitialData(BlobCommand blobio,DataBean contentbean)
	{
		this.blobio=blobio;
		if(contentbean.getValue("_EVENT_LIST",0)!=null)
		{
		  //Convert User Event List			
			buttonPanel.setSize(new Point(320,158+(contentbean.size("_EVENT_LIST")*30)));
			for(int i=0;i<contentbean.size("_EVENT_LIST");i++)
			{
				Button cBox=new Button(buttonPanel,SWT.CHECK);
				cBox.setBounds(new Rectangle(15,150+(i*30),300,20));
				cBox.setText(contentbean.getStringValue("_EVENT_LIST",i));
				cBox.addSelectionListener(new SelectionAdapter()
					{
				    public void widgetSelected(SelectionEvent e) 
				    {
				    	buildReport();
				    }
				})
				;
				// preselect event according to the SELECT entries
				cBox.setSelection(checkPreselection(contentbean.getStringValue("_EVENT_LIST",i)));
				cBox.addKeyListener(eventDataZoomHandler);
				
				checkButtons.add(cBox);
			}
			buttonPanel.layout(true);
		}
		String highlighting=contentbean.getStringValue("HIGHLIGHTING",0);
		if(highlighting!=null)
		{
			if (highlighting.equalsIgnoreCase("OFF")) eventHighlighting=false;
		}	
		// Runs after the highlighting flag is read, so the first report already honours it.
		buildReport();
	}
	
	
	/** Method to build Report Information from active Events.
	 */	
	private void buildReport()
	{	
		StringBuffer workingBuffer=new StringBuffer();	
		formattingInfo=new LinkedList();
		
		for(int i=0;i<checkButtons.size();i++)
		{
			Button cBox=(Button)checkButtons.get(i);				
			if(cBox.getSelection())
			{
				String	searchItem=cBox.getText();
				DataBean content=new DataBean();
				DataBean config=new DataBean();
				// The event is identified both by its position in the list and by its check box
				// label.
				content.addValue("_EVENT_NUMBER",String.valueOf(i));
				content.addValue("_EVENT_NAME",searchItem);
				config.addValue("_ACTION","readEvent");
				blobio.execute(config,content);
				String data=content.getStringValue("_EVENT_ORDER",0);
	
				workingBuffer.append("\n===>>>>>>>>>>>>>>");
				workingBuffer.append("  "+searchItem.trim()+"  <<<<<<<<<<<<<<==\n");

				if(this.eventHighlighting)
				{
					LinkedList elementFormattingInfo=(LinkedList)content.getValue("EVENT_FORMATTING",0);
					if(elementFormattingInfo!=null && elementFormattingInfo.size()>0)
					{
						// The header ends with a newline, so this is the buffer length, where the
						// event data will start; an event range at offset 5 becomes 45 when 40
						// characters come before it.
						int currentLength=workingBuffer.lastIndexOf("\n")+1;
						for(int j=0;j<elementFormattingInfo.size();j++)
						{
							// The shifted offset is set on a new object built from each entry, so
							// setStartOffset is never called on the entries in the bean's list.
							FieldFormattingData ffd=new FieldFormattingData((FieldFormattingData)elementFormattingInfo.get(j));
							ffd.setStartOffset(ffd.getStartOffset()+currentLength);
							formattingInfo.add(ffd);
						}
					}
				}
				workingBuffer.append(data);
				workingBuffer.append("\n \n");
			}
		}
		// The text is set before the formatting, because the offsets refer to this new text.
		text.setText(workingBuffer.toString());
		text.setFormattingInformation(formattingInfo);
	}
	
	
	private void onExportToFile()
	{
    FileDialog fd = new FileDialog(getShell(),SWT.SAVE);
    fd.setText("Save Report");
    fd.setFileName("Report.txt");
    // Returns null when the dialog is cancelled, and then nothing is written.
    String fileName = fd.open();
    System.out.println("Save Report in <"+fileName+">");
    File file=null;
  	if (fileName != null)
  	{
    	 file=new File(fileName);
  	}

  	if(file!=null)
  	{
  		FileOutputStream fos=null;
	    try 
	    {
				fos= new FileOutputStream(file);
			} 
	    catch (IOException e) 
	    {
	    	MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
	    	mb.setText("Save Report");
	    	mb.setMessage("The report could not be saved:\n\n" + e.getMessage());
	    	mb.open();
			}
	    
		  StringBuffer buf=new StringBuffer();
		  
		  buf.append(text.getText());
	    // fos stays null when opening failed, and the error box has already been shown.
	    if(fos!=null)
	    {
	    try 
	    {
	    	// getBytes uses the platform default charset.
	    	fos.write(buf.toString().getBytes());
	    	fos.close();
			} 
	    catch (IOException e) 
	    {
	    	// Closing again after a failed write is best effort; its own error is dropped.
	    	try { fos.close(); } catch (IOException closing) {}
	    	MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
	    	mb.setText("Save Report");
	    	mb.setMessage("The report could not be saved:\n\n" + e.getMessage());
	    	mb.open();
			}
	    }
  	}
		
	}
	
	
	/**
	 * Inverts each box by itself, so a mixed selection becomes its complement and is not set all
	 * on or all off.
	 */
	private void onToggleSelection()
	{
		for(int i=0;i<checkButtons.size();i++)
		{
			Button cBox=(Button)checkButtons.get(i);
			if(!cBox.getSelection()) cBox.setSelection(true);
			else cBox.setSelection(false);
		}		
		buildReport();
	}
	
	private void onClearSelection()
	{
		for(int i=0;i<checkButtons.size();i++)
		{
			Button cBox=(Button)checkButtons.get(i);
			cBox.setSelection(false);
		}		
		buildReport();
	}
	
	private boolean checkPreselection(String eventName)
	{
		// With no preselection loaded every event counts as selected.
		if(preselectionBean==null) return true;
		for(int i=0;i<preselectionBean.getAllValues("SELECT").size()	;i++)
		{
			String preselected=preselectionBean.getStringValue("SELECT",i);
			// Scanning stops at the first missing SELECT value.
			if(preselected==null) break;
			else if(preselected.trim().compareToIgnoreCase(eventName)==0) return true;
		}
		return false;	
	}	
}
