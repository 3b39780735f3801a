/*
 * Starts the game: the constructor gets the Display, builds MainCanvas and starts a thread that
 * repaints it every 100 ms. The loop ends when destroyApp(true) clears the thread field, or on any
 * exception.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 主类
 */
public class Warm extends MIDlet implements Runnable {
    
    MainCanvas gameCanvas = null;
    Thread thread = null;
    Display display = null;
    
    public Warm() {
    	display = Display.getDisplay(this);
		
		// 游戏开始
    	gameCanvas = new MainCanvas(this, display);
        
        thread = new Thread(this);
        thread.start();
    }

    public void startApp() {
    }


    public void pauseApp() {
    }


    public void destroyApp(boolean unconditional) {
        if(unconditional) {
            // 清空和释放资源
            thread = null;
            gameCanvas = null;
            System.gc();
        }
        
        // notifyDestroyed runs whatever the value of unconditional; only true releases the thread
        // and the canvas.
        notifyDestroyed();
    }

    public void run() {
        try {
            while(thread != null) { // 当线程存活执行以下操作
                Thread.sleep(100);
                gameCanvas.repaint();
            }
        } catch (Exception e) {
        }
    }
}
