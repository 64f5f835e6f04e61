package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Adds a message, the shared "please wait" line (Util.waitMessage) and a running gauge to a form and
 * shows it until finish() is called. finish() leaves the screen as it is: callers show the next screen
 * themselves.
 */
public final class ProgressThread extends Thread {
    /** first line shown on the form */
    public String message = "";
    private Form form;
    private volatile boolean running = true;

    public ProgressThread(Form f) {
        this.form = f;
    }

    public void run() {
        StringItem text = new StringItem(null, "");
        Gauge gauge = new Gauge(null, false, 10, 0);
        try {
            form.append(text);
            form.append(gauge);
            // finish() takes the same lock, so a screen its caller shows next is never covered
            synchronized (this) {
                if (!running) {
                    return;
                }
                Visto.myDisplay.setCurrent(form);
            }
            int step = 0;
            while (running) {
                String line = (message == null ? "" : message);
                if (Util.waitMessage != null && Util.waitMessage.length() > 0) {
                    line = line.length() > 0 ? line + "\n" + Util.waitMessage : Util.waitMessage;
                }
                if (!line.equals(text.getText())) {
                    text.setText(line);
                }
                gauge.setValue(step);
                step = (step + 1) % 11;
                Thread.sleep(300);
            }
        } catch (InterruptedException e) {
        } catch (RuntimeException e) {
        }
    }

    /** ends the animation; safe to call more than once */
    public void finish() {
        synchronized (this) {
            running = false;
        }
        interrupt();
    }
}
