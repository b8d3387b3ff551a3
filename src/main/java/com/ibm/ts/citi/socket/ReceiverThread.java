/*
 * Runs a loop that pulls DataBeans from a DataBeanServer and routes each one to a sequence. The
 * constructor copies the "app_GLOBAL" bean, whose parallel KEY0, COMP0, KEY1, COMP1 and SEQ_CONFIG
 * lists act as a routing table. A received bean is matched against the table's rows; the match
 * gives a sequence name and a bean id, the bean is stored in the model under that id, and a
 * SequenceHandler is run on this thread. Code 3 starts a lost-connection sequence and code 4 ends
 * the loop through stop().
 */
package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.sequence.SequenceHandler;
import com.ibm.ts.citi.xml.XmlCommand;

import java.io.File;
import java.util.Vector;

public class ReceiverThread implements Runnable
{
  private DataBean id2Seq;
  private LoggerCommand logger = LoggerCommand.getInstance();
  /**
   * Checked once per loop pass; only stop() sets it.
   */
  private boolean end = false;
  private DataBeanServer server = null;

  public ReceiverThread(DataBeanServer newServer)
  {
    server = newServer;    
    ModelCommand model = ModelCommand.getInstance();
    id2Seq = model.getDataBeanByCopy("app_GLOBAL");
  }

  public void run()
  {
	String fileName = null;  
    ModelCommand model = ModelCommand.getInstance();
    DataBean content = new DataBean();
    // Read once per run, from the copy taken at construction, so later changes to app_GLOBAL are
    // not seen.
    Vector allKeys0 = id2Seq.getAllValues("KEY0");
    Vector allCompares0 = id2Seq.getAllValues("COMP0");
    Vector allKeys1 = id2Seq.getAllValues("KEY1");
    Vector allCompares1 = id2Seq.getAllValues("COMP1");
    
    while (!end)
    {
      if (server != null)
      { 
    	// content is reused: the server fills it, and it is cleared after each switch. JniServer
    	// returns 1 after a receive and 4 once it is disconnected or shutting down.
    	int rc = server.receiveDataBean(content);
        switch (rc)
        {
          case 1:
          	logger.execute("INFO", "ReceiverThread", "run", "Received data: " + content);
          	if (content != null) {
              String seqConfigName = null;
              String dataBeanId = null;
              
              
              // The four lists must be the same length; otherwise nothing is dispatched and only
              // the error is logged.
              if (allKeys0.size() == allKeys1.size() && allCompares0.size() == allCompares1.size() && allKeys0.size() == allCompares0.size()) {
            	  for (int i = 0; i < allKeys0.size(); i++){
            		  String key = allKeys0.get(i).toString();
            		  String compare = allCompares0.get(i).toString();
              
            		  String value = null;
            		
            		  if (content.getValue(key, 0) != null){
            			  value = content.getValue(key, 0).toString();
            		  }
              
                if ( value != null && value.equalsIgnoreCase(compare)){                
                	String key1 = allKeys1.get(i).toString();
                	String compare1 = allCompares1.get(i).toString();
                    
                	  //means there is a second condition
                	  if (!key1.equals("") && !compare1.equals("")){
                		  if (content.getValue(key1, 0) != null){
                			  String value1 = content.getValue(key1, 0).toString();
                		  
                		  	  if (value1 != null && value1.equalsIgnoreCase(compare1)){
                			  //both conditions match --> get the seq_config_name from the GLOBAL appModel for this combination
                		  	  seqConfigName = id2Seq.getStringValue("SEQ_CONFIG", i);
                              // For example, a KEY0 field of "X" and a KEY1 field of "Y" give
                              // "content_remote-X_Y".
                              dataBeanId = "content_remote-" + value + "_" + value1;
                              break;
                		  	  }
                		  }
              
                	  } else {
                		  //means there is no additional condition, i.e. the first one is the matching one
                		  seqConfigName = id2Seq.getStringValue("SEQ_CONFIG", i);
                		  // No break here, so a later matching row overwrites this match; only a
                		  // two-condition match ends the search.
                		  dataBeanId = "content_remote-" + value;
                	  }
                	
                }
              }              
              } else {
            	  logger.execute("SEVERE", "ReceiverThread", "run", "Wrong syntax in file app_GLOBAL - check nbr of KEY0, KEY1, COMP0, COMP1");
              }
              
              if (seqConfigName != null && dataBeanId != null)
              {  
                // set the correct values in the DataBean
            	content.setValue("TYPE", 0, "CONTENT-REMOTE");
            	content.setValue("DATABEAN_ID", 0, dataBeanId);
            	
            	// add databean to model
            	model.addDataBean(content);
                
            	// run SequenceHandler with values
                SequenceHandler sh = new SequenceHandler(seqConfigName, dataBeanId, "");
                sh.run();            	
              }
              else
            	logger.execute("INFO", "ReceiverThread", "run", "UNKNOWN MESSAGE KEY ");
          	}   // end of if(content != null) 
            break;
          case 2:
          	// NOT HANDLED
          	break;
          case 3:
              // The lost-connection sequence runs only if its config file is readable.
              fileName = XmlCommand.getCitiConfigFilename("seq_ITDT-SocketLostConnection");        
              File f = new File(fileName);
              
              if (f.canRead()) {
            	  DataBean bean = new DataBean();
            	  bean.addValue("DATABEAN_ID", "SocketLostConnection");
            	  bean.addValue("TYPE", "CONFIG-MODEL");
            	  ModelCommand mc = ModelCommand.getInstance();
            	  mc.addDataBean(bean);
            	  model.addDataBean(content);            
            	  SequenceHandler sh = new SequenceHandler("seq_ITDT-SocketLostConnection", "SocketLostConnection", "");
            	  sh.run();
              }
            break;
          case 4:
              // stop() nulls server and sets end, so the loop exits on its next check.
              stop();
          	break;
        } // end switch
        content.clear();
      }
    }// end while
  }

  public void stop()
  {
    end = true;
    server = null;
  }

  public static void main(String[] args)
  {
  }
}
