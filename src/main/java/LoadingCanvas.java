/*
 * Shows a full-screen black canvas with one line of small white system text centred just above the
 * middle: either the last message set, or a default upload notice. A Timer started in the
 * constructor repaints it every 100 ms, and key code -7 reports the upload as failed to the
 * controller.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {

	// 上传模块
	
	private int width;
	private int height;
	
	private String message;
	
	private int period;
	private MainCanvas controller;
	
	public LoadingCanvas(MainCanvas controller) {
		setFullScreenMode(true);
		
		this.period = 100;
		this.controller = controller;
		
		// The size is read once, after switching to full screen, and paint uses these cached
		// values.
		width = getWidth();
		height = getHeight();
		
		Timer timer = new Timer();
    	
    	timer.schedule( new TimerTask() {
			
			public void run() {
				repaint();						
			}
		}, 0, period);
	}
	
	public void setMessage(String message) {
		
		this.message = message;
		
		repaint();
	}
	
	public void paint(Graphics g) {
		
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
		if(message != null) {
			
			g.drawString(message, width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
			
		} else {
			
			g.drawString("上传数据...", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	
	public final void keyPressed(int keyCode) {
		
		switch(keyCode) {
			
		case -7:
			
			controller.onUploadFailed();
			
			break;
		}
	}
}
