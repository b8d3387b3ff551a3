package com.ibm.ts.citi.common;

import com.ibm.ts.citi.model.DataBean;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Named queues of beans between threads. pop waits for a bean; cancel wakes a waiting pop, which
 * then returns null.
 */
public class CitiInputQueue {

    private static final HashMap<String, CitiInputQueue> instances = new HashMap<String, CitiInputQueue>();

    private final LinkedList<DataBean> beans = new LinkedList<DataBean>();
    private boolean cancelled = false;

    public static synchronized CitiInputQueue getInstance(String name) {
        CitiInputQueue queue = instances.get(name);
        if (queue == null) {
            queue = new CitiInputQueue();
            instances.put(name, queue);
        }
        return queue;
    }

    public synchronized void push(DataBean bean) {
        beans.addLast(bean);
        notifyAll();
    }

    /** The oldest bean; waits while the queue is empty. Null once cancel was called. */
    public synchronized DataBean pop() {
        while (beans.isEmpty() && !cancelled) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                return null;
            }
        }
        if (cancelled) {
            cancelled = false;
            return null;
        }
        return beans.removeFirst();
    }

    /** Releases a waiting pop. */
    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }
}
