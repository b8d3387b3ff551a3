/*
 * Background task that fetches components and update packages for every device in the view and
 * keeps the view updated while it works. It initializes the EccCommand, then walks the view's
 * elements. A device without a changer parent gets its own component query. A drive under a
 * changer reuses the changer's component list, gets its own copy of each component, and is queried
 * under the changer's subject. Between steps it posts status text, a tree refresh and progress-bar
 * visibility to the UI thread, showing the bar at the start and hiding it at the end.
 */
package com.ibm.ts.citi.ecc_client;

import com.ibm.ts.citi.logging.LoggerCommand;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class EccIdentifyThread implements Runnable {

    private EccCommand cmd;
    private EccView view;
    private String myText;
    /**
     * Passed to eccIdentifyComponents for devices that are queried on their own.
     */
    private boolean lastSuperseding;
    
    
    public EccIdentifyThread(EccCommand cmd, EccView view, boolean lastSuperseding) {
    	this.cmd = cmd;
    	this.view = view;
    	this.lastSuperseding = lastSuperseding;
    }

    
    private void updateGUI(String text, final int progressValue) {
    	// The text is kept in a field and read by the UI runnable when it runs, so the status
    	// shows whatever value the field holds at that moment.
    	myText = text;
    	Job job = new Job("Update UI") {
    		protected IStatus run(IProgressMonitor monitor) {
    			Display.getDefault().asyncExec(new Runnable() {
    				public void run() {
    					// update tree
    					view.treeViewer.refresh();

    					view.status.setText(myText);
    					// Only the sign matters: zero or more shows the progress bar and a
    					// negative value hides it.
    					if ( progressValue >= 0) {
    						view.progress.setVisible(true);
    					} else {
    						view.progress.setVisible(false);
    					}
    				}
    			});

    			return Status.OK_STATUS;
    		}
    	};
    	job.schedule();
    	// Wait until the update is handed to the UI thread, so the last update is the one shown.
    	try {
    		job.join();
    	} catch (InterruptedException e) {
    		Thread.currentThread().interrupt();
    	}
    }

    
    public void run() {
    	
        // Initializes the command before any query is made.
        cmd.initialize();

        // Activate thread GUI update
        updateGUI("", 0);


        // Only device elements are handled; the list size is read again on each pass.
        for ( int i = 0; i < view.elements.size() ; i++ ) {
        	Object o = view.elements.get(i);
        	// Reset for each element and raised once before the component query, so it stays at 0
        	// or 1 and the bar remains visible.
        	int progressCount = 0;
        	
        	if ( o instanceof DeviceTreeElementDevice) {
        		DeviceTreeElementDevice dte = (DeviceTreeElementDevice) o;

        		// A device goes down the first branch when it has no parent, or when its parent is
        		// a device that is not a changer. A drive whose parent is a changer goes down the
        		// else branch.
        		String selection = "ibm/Storage_Tape/" + cmd.translateModelToFixCentralSubject(dte.getModelNumber(), dte.getSerialNumber());
        		
        		// device that is not attached to a changer
        		if ( dte.parent == null || !(dte.parent instanceof DeviceTreeElementDevice) || 
        				!((DeviceTreeElementDevice) dte.parent).isChanger ) {

        			// identify components for the device
        			updateGUI("Identify FixCentral components for: " + dte.getSerialNumber(), progressCount++);

        			List<DeviceTreeComponent> comps = cmd.eccIdentifyComponents(selection, dte, lastSuperseding);

        			// loop over components 
        			for ( int index = 0 ; index < comps.size(); index++) {
        				DeviceTreeComponent dtc = comps.get(index);
        				updateGUI("Identify FixCentral update packages for: " + dtc.description, progressCount);
        				LoggerCommand.getInstance().execute("CONFIG", 
        						"EccIdentifyThread", "run", "Identify FixCentral update packages for: " + dtc.description);
        				// The last argument is false here and true for drives under a changer.
        				cmd.eccTest(selection, dtc.componentName, dtc, false);
        				updateGUI("", progressCount);
        			}

        		// device of a tape library.  
        		} else {
        			// A drive under a changer is queried with the changer's model and serial
        			// instead of its own.
        			DeviceTreeElementDevice pDevice = (DeviceTreeElementDevice) dte.parent;
        			selection = "ibm/Storage_Tape/" + cmd.translateModelToFixCentralSubject(pDevice.getModelNumber(), pDevice.getSerialNumber());

        			// Drives are skipped while their changer's component list is still null.
        			if ( pDevice.components != null ) {
        				List<DeviceTreeComponent> comps = pDevice.components;

            			// loop over components 
            			for ( int index = 0 ; index < comps.size(); index++) {
            				DeviceTreeComponent dtcChanger = comps.get(index);

                    		// make an individual DeviceTreeComponent entry for the drive
                            DeviceTreeComponent dtc = new DeviceTreeComponent(dtcChanger.componentName, dtcChanger.description, dtcChanger.requisite, dtcChanger.licenseNumber);
                            dtc.licenseNumber = dtcChanger.licenseNumber;
                            dte.addElement(dtc);
                            dtc.parent = dte;
                            
                            cmd.translateModelToUpdateId(dte.getModelNumber());
                            
            				updateGUI("Identify FixCentral update packages for: " + dtc.description, progressCount);
            				LoggerCommand.getInstance().execute("CONFIG", 
            						"EccIdentifyThread", "run", "Identify FixCentral update packages for: " + dtc.description);

            				System.out.println("Identify updates for: " + selection + " - " + dtc.description);
            				cmd.eccTest(selection, dtc.componentName, dtc, true);
            				updateGUI("", progressCount);
            			}
        				
        			}
        			
        		}
            }
        }

        // Deactivate the progress
        updateGUI("", -1);


    }


}
