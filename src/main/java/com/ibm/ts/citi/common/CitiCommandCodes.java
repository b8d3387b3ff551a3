package com.ibm.ts.citi.common;

import com.ibm.ts.citi.model.DataBean;

/**
 * Writes the result of a command into its content bean: a return code (NO_ERROR, ERROR, ...) and
 * an extended code that tells the reason.
 */
public class CitiCommandCodes {

    public static final String KEY_RETURN_CODE = "RETURN_CODE";
    public static final String KEY_EXTENDED_CODE = "EXTENDED_CODE";

    private static final CitiCommandCodes instance = new CitiCommandCodes();

    public static CitiCommandCodes getInstance() {
        return instance;
    }

    public void setReturnCode(DataBean bean, String code) {
        if (bean != null) {
            bean.setValues(KEY_RETURN_CODE, code);
        }
    }

    public void setExtendedCode(DataBean bean, String code) {
        if (bean != null) {
            bean.setValues(KEY_EXTENDED_CODE, code);
        }
    }
}
