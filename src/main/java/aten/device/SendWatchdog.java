/*
 * Guards a blocking write: run sleeps ten seconds and then calls the toolbar's timeout handler,
 * unless it is interrupted first. ViewerConnection.sendWithWatchdog starts it on a daemon thread
 * just before writing a packet and interrupts it once the write and flush return. As a result,
 * only a write that stalls for more than ten seconds reaches the handler.
 */
package aten.device;

import aten.component.OsdToolBar;

import java.io.FileOutputStream;
import java.util.Date;

class SendWatchdog implements Runnable {
    final ViewerConnection owner;

    SendWatchdog(ViewerConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(10000L);
            OsdToolBar.getInstance().handleTimeout();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            // Any other failure from handleTimeout appends a line to debug_snd.dat in the temp
            // directory and exits the JVM with status 0.
            try {
                FileOutputStream fos = new FileOutputStream(
                        System.getProperty("java.io.tmpdir") +
                                System.getProperty("file.separator") + "debug_snd.dat", true);
                String msg = "Exit in sending..." + new Date().toString() + "\n";
                fos.write(msg.getBytes());
                fos.flush();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            System.exit(0);
        }
    }
}
