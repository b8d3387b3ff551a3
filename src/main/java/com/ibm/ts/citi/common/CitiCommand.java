package com.ibm.ts.citi.common;

import com.ibm.ts.citi.model.DataBean;

/**
 * A command of the framework: the config bean says what to do, the content bean holds the data it
 * works on and receives its results.
 */
public interface CitiCommand {

    void execute(DataBean configBean, DataBean contentBean);
}
