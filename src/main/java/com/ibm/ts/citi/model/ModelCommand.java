package com.ibm.ts.citi.model;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.xml.XmlCommand;

import java.util.HashMap;

/**
 * The model: the program's beans by their DATABEAN_ID. A bean that is not in the model yet is read
 * from its file (see XmlCommand) on first use.
 */
public class ModelCommand implements CitiCommand {

    private static ModelCommand instance;

    private final HashMap<String, DataBean> beans = new HashMap<String, DataBean>();

    public static synchronized ModelCommand getInstance() {
        if (instance == null) {
            instance = new ModelCommand();
        }
        return instance;
    }

    /** Puts the bean into the model under its DATABEAN_ID, replacing one of the same id. */
    public synchronized void addDataBean(DataBean bean) {
        String id = bean.getStringValue("DATABEAN_ID", 0);
        if (id != null) {
            beans.put(id, bean);
        }
    }

    /** The bean itself, read from its file when it is not in the model yet; null when neither. */
    public synchronized DataBean getDataBean(String id) {
        DataBean bean = beans.get(id);
        if (bean == null && XmlCommand.getFile(idBean(id)).canRead()) {
            bean = idBean(id);
            DataBean config = new DataBean();
            config.addValue("ACTION", "READ");
            new XmlCommand().execute(config, bean);
            beans.put(id, bean);
        }
        return bean;
    }

    /** A copy of the bean; an empty bean with that id when there is none. */
    public DataBean getDataBeanByCopy(String id) {
        DataBean bean = getDataBean(id);
        return bean == null ? idBean(id) : (DataBean) bean.clone();
    }

    /**
     * TYPE CONFIG-MODEL, ACTION GETBEAN: fills the content bean with the values of the model bean
     * named by its DATABEAN_ID.
     */
    @Override
    public void execute(DataBean configBean, DataBean contentBean) {
        String action = configBean.getStringValue("ACTION", 0);
        if ("GETBEAN".equalsIgnoreCase(action)) {
            String id = contentBean.getStringValue("DATABEAN_ID", 0);
            DataBean bean = id == null ? null : getDataBean(id);
            if (bean != null) {
                contentBean.merge(bean);
            }
        }
    }

    private static DataBean idBean(String id) {
        DataBean bean = new DataBean();
        bean.addValue("DATABEAN_ID", id);
        return bean;
    }
}
