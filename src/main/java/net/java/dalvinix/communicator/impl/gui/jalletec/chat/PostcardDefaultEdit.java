/*
 * Search field for postcards, drawn by PostcardSearchFieldUI and left non-opaque so the parent
 * shows outside the rounded corners.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import net.java.dalvinix.communicator.impl.gui.jalletec.DefaultEdit;

public class PostcardDefaultEdit extends DefaultEdit {
	public PostcardDefaultEdit() {
		super();
		setUI(new PostcardSearchFieldUI());
		setOpaque(false);
	}
}
