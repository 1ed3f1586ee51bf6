// Stand-in for the setup host: the runner that loads the context and runs the setup modules.
package com.pelviza.setup;

/**
 * Usage: Setup CONTEXTFILE [Key=Value ...]. Loads the context file, sets the given values, runs
 * the modules that take part (forward from the first, or backward from the last when removing,
 * Action 1), then saves the context.
 */
public class Setup {

	static String[] modules = {
		"com.pelviza.pam.setup.module.SelectHttpPortModule",
		"com.pelviza.pam.setup.module.CopyFilesModule",
		"com.pelviza.pam.setup.module.UnixTasksModule",
		"com.pelviza.pam.setup.module.ConfigureServerModule",
		"com.pelviza.pam.setup.module.RecapModule",
		"com.pelviza.pam.setup.module.InformationModule" };

	public static void main(String[] args) throws Exception {
		Context ctx = new Context(args[0]);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			ctx.putString(args[i].substring(0, eq), args[i].substring(eq + 1));
		}

		Module[] m = new Module[modules.length];
		for (int i = 0; i < m.length; i++)
			m[i] = (Module) Class.forName(modules[i]).getConstructor(Context.class).newInstance(ctx);

		MainFrame frame = null;
		if (ctx.getInt("DisplayMode") == 3)
			frame = new MainFrame("Setup");
		Input in = new Input();
		Output out = new Output();

		// 2 goes on to the next module, 1 back to the one before, anything else stops.
		int button = (ctx.getInt("Action") == 1) ? 1 : 2;
		int i = (button == 1) ? m.length - 1 : 0;
		try {
			while (i >= 0 && i < m.length && (button == 1 || button == 2)) {
				if (m[i].isParticipant())
					button = (frame != null) ? m[i].process(frame) : m[i].process(in, out);
				i += (button == 1) ? -1 : 1;
			}
		} finally {
			ctx.save();
			if (frame != null)
				frame.dispose();
		}
	}
}
