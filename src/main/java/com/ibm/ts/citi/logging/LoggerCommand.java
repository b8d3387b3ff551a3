package com.ibm.ts.citi.logging;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.CitiProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * The program's log: citi.log in the citi log directory. Messages below the level set by the
 * settings' LOGLEVEL (java.util.logging names: OFF, SEVERE, WARNING, INFO, CONFIG, FINE, ...,
 * ALL) are dropped; logPassthrough lines are always written.
 */
public class LoggerCommand implements CitiCommand {

    public static final String KEY_LOGLEVEL = "LOGLEVEL";
    public static final String LOG_FILE = "citi.log";

    private static LoggerCommand instance;

    private Level level = Level.SEVERE;
    private PrintWriter out;

    public static synchronized LoggerCommand getInstance() {
        if (instance == null) {
            instance = new LoggerCommand();
        }
        return instance;
    }

    /**
     * A config bean with LOGLEVEL sets the level; a content bean is logged at the config's LEVEL
     * (INFO when absent).
     */
    @Override
    public void execute(DataBean configBean, DataBean contentBean) {
        String newLevel = configBean == null ? null : configBean.getStringValue(KEY_LOGLEVEL, 0);
        if (newLevel != null) {
            try {
                level = Level.parse(newLevel.trim().toUpperCase());
            }
            catch (IllegalArgumentException e) {
                execute("WARNING", "LoggerCommand", "execute", "Unknown LOGLEVEL " + newLevel);
            }
        }
        if (contentBean != null) {
            String beanLevel = configBean == null ? null : configBean.getStringValue("LEVEL", 0);
            execute(beanLevel == null ? "INFO" : beanLevel, "LoggerCommand", "execute", "DataBean: " + contentBean);
        }
    }

    /** Logs a content bean at INFO. */
    public void execute(DataBean contentBean) {
        execute(null, contentBean);
    }

    /** Logs a message of the given level (a java.util.logging name) when the level is enabled. */
    public void execute(String msgLevel, String className, String method, String message) {
        Level l;
        try {
            l = Level.parse(msgLevel);
        }
        catch (IllegalArgumentException e) {
            l = Level.INFO;
        }
        if (level != Level.OFF && l.intValue() >= level.intValue()) {
            write(l.getName() + " " + className + "." + method + ": " + message);
        }
    }

    /** Writes the line whatever the level. */
    public void logPassthrough(String tag, String message) {
        write(tag + ": " + message);
    }

    private synchronized void write(String line) {
        if (out == null) {
            String dir = CitiProperties.getCitiLogDir();
            if (dir == null) {
                return;
            }
            new File(dir).mkdirs();
            try {
                out = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true), true);
            }
            catch (IOException e) {
                System.err.println("Cannot open the log in " + dir + ": " + e.getMessage());
                return;
            }
        }
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    /** Closes the log file; a later message opens it again. */
    public synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
