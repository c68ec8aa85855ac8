/*
 * Thread that waits on its own monitor while the public ready flag is false; an interrupted or
 * failed wait ends the thread.
 */
package aten.CC2000Agent.sync;

public class SignalWaiterThread extends Thread {
    public boolean ready = false;

    public void run() {
        for(;;) {
            synchronized (this) {
                while (!ready)
                    try { wait(); } catch (Exception ee) { return; }
            }  
        }
    }     
}
