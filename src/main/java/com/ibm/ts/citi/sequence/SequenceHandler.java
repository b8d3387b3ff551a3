package com.ibm.ts.citi.sequence;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.model.ModelCommand;
import com.ibm.ts.citi.socket.SocketCommand;
import com.ibm.ts.citi.visual.UiHandler;
import com.ibm.ts.citi.xml.XmlCommand;

/**
 * Runs a sequence: the steps of a sequence config file, in order, on one model bean.
 * <p>
 * The sequence config holds one row per step: COMMAND and CONFIG, the step's config bean as
 * KEY;VALUE pairs. The commands: MODEL (ModelCommand; with SOURCE, GETBEAN copies that model bean
 * into the sequence's bean), XML (XmlCommand), SOCKET (SocketCommand), LOG (LoggerCommand), UI
 * (shows the bean in the view its SID names), SET (puts the pairs into the bean) and SELECT
 * (keeps of the KEYS, a comma list, the row where KEY has VALUE).
 */
public class SequenceHandler implements Runnable {

    private final String sequenceName;
    private final String beanId;
    private final String parameters;

    /**
     * @param sequenceName the sequence config file
     * @param beanId the model bean the steps work on; created when the model has none
     * @param parameters KEY;VALUE pairs put into that bean before the first step
     */
    public SequenceHandler(String sequenceName, String beanId, String parameters) {
        this.sequenceName = sequenceName;
        this.beanId = beanId;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        LoggerCommand logger = LoggerCommand.getInstance();
        ModelCommand model = ModelCommand.getInstance();
        DataBean bean = model.getDataBean(beanId);
        if (bean == null) {
            bean = new DataBean();
            bean.addValue("DATABEAN_ID", beanId);
            model.addDataBean(bean);
        }
        DataBean params = toBean(parameters);
        params.clear("DATABEAN_ID");
        bean.merge(params);

        DataBean sequence = model.getDataBeanByCopy(sequenceName);
        int steps = sequence.getAllValues("COMMAND").size();
        if (steps == 0) {
            logger.execute("SEVERE", "SequenceHandler", "run", "No steps in " + sequenceName);
        }
        for (int i = 0; i < steps; i++) {
            String command = sequence.getStringValue("COMMAND", i).trim().toUpperCase();
            DataBean config = toBean(sequence.getStringValue("CONFIG", i));
            logger.execute("FINE", "SequenceHandler", "run", sequenceName + " step " + i + ": " + command + " " + config);
            try {
                runStep(command, config, bean);
            }
            catch (RuntimeException e) {
                logger.execute("SEVERE", "SequenceHandler", "run", sequenceName + " step " + i + " failed: " + e);
                return;
            }
        }
    }

    private void runStep(String command, DataBean config, DataBean bean) {
        switch (command) {
            case "MODEL":
                String source = config.getStringValue("SOURCE", 0);
                if (source == null) {
                    ModelCommand.getInstance().execute(config, bean);
                }
                else {
                    DataBean copy = new DataBean();
                    copy.addValue("DATABEAN_ID", source);
                    ModelCommand.getInstance().execute(config, copy);
                    copy.clear("DATABEAN_ID");
                    bean.merge(copy);
                }
                break;
            case "XML":
                new XmlCommand().execute(config, bean);
                break;
            case "SOCKET":
                SocketCommand.getInstance().execute(config, bean);
                break;
            case "LOG":
                LoggerCommand.getInstance().execute(config, bean);
                break;
            case "UI":
                UiHandler.updateView(config, bean);
                break;
            case "SET":
                bean.merge(config);
                break;
            case "SELECT":
                select(config, bean);
                break;
            default:
                throw new IllegalArgumentException("Unknown COMMAND " + command);
        }
    }

    /** Keeps, of each of the KEYS, only the value of the first row where KEY has VALUE. */
    private static void select(DataBean config, DataBean bean) {
        String key = config.getStringValue("KEY", 0);
        String value = config.getStringValue("VALUE", 0);
        for (int row = 0; row < bean.getAllValues(key).size(); row++) {
            if (value.equalsIgnoreCase(bean.getStringValue(key, row))) {
                for (String k : config.getStringValue("KEYS", 0).split(",")) {
                    bean.setValues(k.trim(), bean.getValue(k.trim(), row));
                }
                return;
            }
        }
    }

    /** A bean of KEY;VALUE;KEY;VALUE... pairs; each pair sets the one value of its key. */
    static DataBean toBean(String pairs) {
        DataBean bean = new DataBean();
        if (pairs != null && pairs.length() > 0) {
            String[] parts = pairs.split(";", -1);
            for (int i = 0; i + 1 < parts.length; i += 2) {
                bean.setValues(parts[i].trim(), parts[i + 1].trim());
            }
        }
        return bean;
    }
}
