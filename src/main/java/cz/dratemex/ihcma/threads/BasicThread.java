/*
 * Base for the polling threads here: startThread sets runner to this thread and starts it once,
 * stopThread clears runner and interrupts it, and the run loops go on only while the current
 * thread is runner. Stopping therefore ends the loop after the current pass, and the interrupt
 * just cuts a pending sleep short.
 */
package cz.dratemex.ihcma.threads;

public class BasicThread extends Thread {

    protected boolean fault;
    protected volatile Thread runner;

    public synchronized void valueChanged(Object object) {}

    public synchronized void startThread() {
        if (this.runner == null) {
            this.runner = this;
            this.start();
        }
    }

    public synchronized void stopThread() {
        if (this.runner != null) {
            Thread moribund = this.runner;
            this.runner = null;
            moribund.interrupt();
        }
    }

    protected void sleepByFault(boolean fault, long sleepTime) {
        try {
            if (fault) {
                // A fault stretches the pause fiftyfold, so 100 ms becomes 5 s.
                sleep(sleepTime * 50);
            } else {
                sleep(sleepTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
