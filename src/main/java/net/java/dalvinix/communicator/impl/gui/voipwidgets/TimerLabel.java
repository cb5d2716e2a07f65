/*
 * Shows a count of seconds as HH:MM:SS in a large label, starting at 00:00:00; update rewrites the
 * text from a new count.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimerLabel extends JPanel {
	private final JLabel label;
	
	public TimerLabel() {
		super(new BorderLayout());
		
		setOpaque(true);
		setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
		
		label = new JLabel();
		label.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 32));
		label.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		label.setText(timer2String(0));
		
		add(label);
	}
	
	public void update(long timer) {
		label.setText(timer2String(timer));
	}
	
	/**
	 * For example, 3725 gives h = 1, m = (3725 - 3600) / 60 = 2 and s = 3725 - 3600 - 120 = 5, so
	 * the result is 01:02:05. Each part is zero-padded to two digits, but hours are not capped, so
	 * 360000 gives 100:00:00.
	 */
	private static String timer2String(long timer) {
		long h = timer / 3600;
		long m = (timer-h*3600)/60;
		long s = timer-h*3600-m*60;
		
		String hours = String.valueOf(h);
		if (h<10) {
			hours = "0" + hours;
		}
		
		String minutes = String.valueOf(m);
		if (m<10) {
			minutes = "0" + minutes;
		}
		
		String seconds = String.valueOf(s);
		if (s<10) {
			seconds = "0" + seconds;
		}
		
		return hours + ":" + minutes + ":" + seconds; 
	}
}
