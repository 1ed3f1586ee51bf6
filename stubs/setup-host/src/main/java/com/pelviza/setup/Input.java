// Stand-in for the setup host's console input.
package com.pelviza.setup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the user's answers from standard input.
 */
public class Input {

	private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The kind of input the host takes: always 0, lines typed at the console.
	 */
	public static int getInput() {
		return 0;
	}

	/**
	 * Reads one line; the end of input is an error, as no answer can follow.
	 */
	public String message() throws IOException {
		String line = reader.readLine();
		if (line == null)
			throw new IOException("End of input");
		return line.trim();
	}
}
