// Stand-in for the setup host's module base class.
package com.pelviza.setup;

/**
 * A setup step. The host calls process(MainFrame) in window mode (DisplayMode 3) and
 * process(Input, Output) otherwise; both return the button that ends the step: 1 back, 2 next,
 * 3 cancel.
 */
public abstract class Module {

	protected Context ctx;
	protected MainFrame mFrame;
	protected Input input;
	protected Output output;

	public Module(Context ctx) {
		this.ctx = ctx;
	}

	public abstract boolean isParticipant() throws Exception;

	public int process(MainFrame frame) throws Exception {
		mFrame = frame;
		return 2;
	}

	public int process(Input in, Output out) throws Exception {
		input = in;
		output = out;
		return 2;
	}

	protected boolean canDoBack() {
		return true;
	}

	protected boolean canDoCancel() {
		return true;
	}
}
