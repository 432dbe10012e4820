/*
 * Records whether a message box was shown between an activate call and the matching deActivate,
 * through one shared instance.
 */
package inet;

public class ClosingMsgObserver {
	
	private static ClosingMsgObserver instance = new ClosingMsgObserver();
	
	private boolean active = false;
	private boolean msgBoxShown;
	
	private ClosingMsgObserver() {
	}
	
	public static ClosingMsgObserver getInstance() {
		return instance;
	}
	
	protected void activate() {
		this.active = true;
		this.msgBoxShown = false;
	}

	protected void deActivate() {
		this.active = false;
	}

	public void noticeMsgBoxShown() {
		if(active)
			this.msgBoxShown = true;
	}

	public boolean shouldAskForClosing() {
		// True only after activate and before deActivate, when no box has been noticed since
		// activation.
		return (this.active && !this.msgBoxShown);
	}
}
