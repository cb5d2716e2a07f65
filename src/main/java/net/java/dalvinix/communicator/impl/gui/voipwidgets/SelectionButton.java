/*
 * Builds a titled On/Off switch from two radio buttons in one ButtonGroup, so no more than one of
 * them is selected at a time. The title label sits to the west and the pair of buttons fills the
 * centre. A user click fires an action on the chosen button's model, which calls onOn or onOff on
 * the listener. setState goes through ButtonGroup.setSelected, which changes selection without
 * firing action events, so the listener hears only clicks. The switch starts in the Off position.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jitsi.util.swing.TransparentPanel;

public class SelectionButton extends TransparentPanel {
	private final String title;
	/**
	 * Owns the two button models; the selection kept here is the only record of the switch's
	 * state.
	 */
	private final RadioButtons radioButtons;
	
	private class RadioButton extends JRadioButton {
		public RadioButton(String title) {
			super(title);
			
			setFocusPainted(false);
			setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
			setFont(new Font("Segoe UI Semibold", Font.PLAIN, 16));
			setForeground(UIUtils.TITLE_GRAPHICS_COLOR);
		}
	}
	
	private class RadioButtons extends TransparentPanel {
		private final ButtonGroup buttonGroup = new ButtonGroup();
		/**
		 * Models are kept rather than the buttons because ButtonGroup selects by model.
		 */
		private ButtonModel offModel;
		private ButtonModel onModel;
		
		public RadioButtons(final IListener listener) {
			super(new BorderLayout());
			
			// Set up a padding
			setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
			setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
			
			RadioButton offButton = new RadioButton("Off");
			RadioButton onButton = new RadioButton("On");
			
			buttonGroup.add(offButton);
			buttonGroup.add(onButton);
			
			JPanel jPanel = new JPanel();
			jPanel.setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
			BorderLayout borderLayout = new BorderLayout();
			jPanel.setLayout(borderLayout);
			
			jPanel.add(offButton, BorderLayout.WEST);
			jPanel.add(onButton, BorderLayout.CENTER);
			
			add(jPanel, BorderLayout.WEST);
			
			offModel = offButton.getModel();
			onModel = onButton.getModel();
			
			// The listener is called on every click of On, even when On is already selected.
			onModel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					listener.onOn();
				}
			});
			
			offModel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					listener.onOff();
				}
			});
			
			// Sets the starting state to Off; no listener call results, because selection is not
			// an action event.
			switchOff();
		}
		
		public void switchOn() {
			buttonGroup.setSelected(onModel, true);
		}
		
		public void switchOff() {
			buttonGroup.setSelected(offModel, true);
		}
		
		/**
		 * Reads only the On model, so any state other than On selected counts as off.
		 */
		boolean isOn() {
			return onModel.isSelected();
		}
	}
	
	public enum State {
		ON,
		OFF
	}
	
	public SelectionButton(String title, final IListener listener) {
		super(new BorderLayout());
		
		setBackground(UIUtils.VIP_VOIP_BACKGROUND_COLOR);
		
		this.title = title;
		radioButtons = new RadioButtons(listener);
		JLabel titleLabel = UIUtils.createSubTitle(title);
		
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		this.add(titleLabel, BorderLayout.WEST);
		this.add(radioButtons, BorderLayout.CENTER);
	}
	
	public void setState(State state) {
		// Any value other than ON, including OFF, selects the Off button.
		if (state.equals(State.ON)) {
			radioButtons.switchOn();
		} else {
			radioButtons.switchOff();
		}
	}
	
	public State getState() {
		// Defaults to OFF and changes only when the On model is selected, matching isOn.
		State state = State.OFF;
		if (radioButtons.isOn()) {
			state = State.ON;
		}
		
		return state;
	}
	
	public String getTitle() {
		return title;
	}
	
	public interface IListener {
		public void onOn();
		public void onOff();
	}
}
