/*
 * Builds request messages for the engine as DataBean pairs, a content bean with fields and a
 * config bean with ACTION=SEND, and hands both to the SocketCommand singleton. actionCommand fills
 * a caller-supplied bean with a serial number and action. abortTest sends a stop request carrying
 * the stored threadId. startPhysicalTest turns a source and target from the copy panel into device
 * and file entries plus the mode chosen in the panel, then also logs the request. The static
 * threadId is shared state that abortTest reads.
 */
package com.ibm.ts.citi.copy;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.socket.SocketCommand;

public class SendRequestToEngine 
{
	public static final String CMD_TUR = "TUR";
	public static final String CMD_INV = "INVENTORY";
	public static final String CMD_MOVE = "MOVE";
	public static final String CMD_FINISHED = "FINISHED";
	public static final String CMD_LOAD = "LOAD";
	public static final String CMD_UNLOAD = "UNLOAD";
    /**
     * Sequence thread id sent with abort requests; abortTest compares it to 0, so it must be
     * assigned before that call.
     */
    public static Long threadId;
    
	public static void actionCommand(DataBean content, String serialNumber, String action)
	{
		DataBean config = new DataBean();

		// The caller's bean is changed in place, and the serial number goes in slot 0 of
		// SERIAL_NO.
		content.setValue("SERIAL_NO",0,serialNumber);
		content.addValue("_VALID",true);
		content.addValue("_ID",new Integer(419));
		content.addValue("_RESPONSE_ID",new Integer(420));
		content.addValue("_TARGET",new Integer(3));
		content.addValue("_SOURCE",new Integer(0));
		content.addValue("SID", "com.ibm.ts.citi.plugin.citiview.views.CitiView.COPY_VIEW");
		content.addValue("_ACTION",action);

		config.addValue("ACTION", "SEND");

		SocketCommand.getInstance().execute(config, content);
	}
	
	/**
	 * Sends a command to the engine to abort the running test.
	 */
	public static void abortTest()
	{
		DataBean config = new DataBean();
		DataBean content = new DataBean();
		// A value of 0 leaves the thread id out of the abort request.
		if( threadId != 0 )
		    content.addValue("_SEQ_THREAD_ID", new Long(threadId));
		content.addValue("_VALID",true);
		content.addValue("_ID",new Integer(206));
		content.addValue("_TARGET",new Integer(1));
		content.addValue("_SOURCE",new Integer(0));
		content.addValue("SID", "com.ibm.ts.citi.plugin.citiview.views.CitiView.COPY_VIEW");
		config.addValue("ACTION", "SEND");
		SocketCommand.getInstance().execute(config, content);
	}
	
	/**
	 * Sends a physical copy request (configName="SEQ_PHYSICAL_COPY") for the given
	 * source and target to the engine and logs it.
	 * 
	 * @param source cartridge or file; if null, source not used
	 * @param target dir(append fileName), cartridge, file
	 */
	public static void startPhysicalTest(InventoryModel source, InventoryModel target)
	{
		DataBean config = new DataBean();
 		DataBean content = new DataBean();
 		// Counts FILE slots: the source takes the next slot, then the target. For a cartridge
 		// source and a directory target, FILE[0] is the drive's H-B-T-L name and FILE[1] is the
 		// directory path plus the volume tag and .bin; with a null source, the target lands in
 		// FILE[0].
 		int deviceNameIndex = 0;
 		if (source instanceof InventoryModelCartridge)
 		{
 			InventoryModelCartridge imc = (InventoryModelCartridge) source;
 			InventoryModelDrive imd = (InventoryModelDrive)imc.getParent();
 			String devName =imd.getAttribute("H-B-T-L");
 			content.setValue("DEVICE_NAME",deviceNameIndex,devName);
 			content.setValue("HOST",deviceNameIndex,imd.getAttribute("HOST"));
 			content.setValue("BUS",deviceNameIndex,imd.getAttribute("BUS"));
 			content.setValue("SCSI",deviceNameIndex,imd.getAttribute("SCSI"));
 			content.setValue("LUN",deviceNameIndex,imd.getAttribute("LUN"));
 			content.setValue("FILE",deviceNameIndex++,devName);
 		}
 		if (source instanceof InventoryModelFile)
 		{
 			InventoryModelFile imFile = (InventoryModelFile) source;
 			String fileName = imFile.f.getAbsolutePath();
 			content.setValue("FILE",0,fileName);
 			content.setValue("FILE",deviceNameIndex++,fileName);
 		}
 		if (target instanceof InventoryModelCartridge)
 		{
 			InventoryModelCartridge imc = (InventoryModelCartridge) target;
 			InventoryModelDrive imd = (InventoryModelDrive)imc.getParent();
 			String devName =imd.getAttribute("H-B-T-L");
 			// if source is a cartridge, last device is for target
 			if (!(source instanceof InventoryModelCartridge))
 			{
	 			// Device fields at slot 0 come from the target drive only when the source has not
	 			// already filled them from its own drive.
	 			content.setValue("DEVICE_NAME",0,devName);
	 			content.setValue("HOST",0,imd.getAttribute("HOST"));
	 			content.setValue("BUS",0,imd.getAttribute("BUS"));
	 			content.setValue("SCSI",0,imd.getAttribute("SCSI"));
	 			content.setValue("LUN",0,imd.getAttribute("LUN"));
 			}
 			content.setValue("FILE",deviceNameIndex++,devName);
 		}
 		if (target instanceof InventoryModelDirectory)
 		{
 			String fileName = "file.bin";
 			// With a cartridge source, the file name comes from its trimmed Volume Tag; without a
 			// tag, or for other sources, file.bin is used.
 			if (source instanceof InventoryModelCartridge) {
				InventoryModelCartridge imc = (InventoryModelCartridge)source;
				String volTag = imc.getAttribute("Volume Tag");
				if (volTag != null) {
					fileName = volTag.trim() + ".bin";
				}
			}
 			
 			InventoryModelDirectory imDir = (InventoryModelDirectory)target;
 			String targetFile = imDir.f.getAbsolutePath()+System.getProperty("file.separator")+fileName;
 			content.setValue("FILE",deviceNameIndex++,targetFile);
 		} 			
 		if (target instanceof InventoryModelFile)
 		{
 			InventoryModelFile imFile = (InventoryModelFile) target;
 			String fileName = imFile.f.getAbsolutePath();
 			content.setValue("FILE",deviceNameIndex++,fileName);
 		}
 		String mode="";
        // The checks run in order, so if more than one mode is selected the last one wins; with
        // none selected, MODE is an empty string.
        if (CopyAndMigrationPanel.mode1.getSelection())
        {
        	mode="tapephcp";
        }
        if (CopyAndMigrationPanel.mode2.getSelection())
        {
        	mode="ltfsphcp";
        }
        if (CopyAndMigrationPanel.mode3.getSelection())
        {
        	mode="verify";
        }
        
 		content.addValue("MODE", mode);
 		
 		content.addValue("_VALID",true);
		content.addValue("_ID",new Integer(200));
		content.addValue("_TARGET",new Integer(1));
		content.addValue("_SOURCE",new Integer(0));
		content.addValue("SID", "com.ibm.ts.citi.plugin.citiview.views.CitiView.COPY_VIEW");
		content.addValue("_CONFIG_NAME", "SEQ_PHYSICAL_COPY");

		config.addValue("ACTION", "SEND");

		SocketCommand.getInstance().execute(config, content);
		
		// The same content bean that was sent is passed to the logger.
		LoggerCommand.getInstance().execute(content);
	}
}
