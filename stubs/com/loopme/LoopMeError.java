/*
 * Stand-in for the LoopMe ad SDK's error (no registry serves that SDK): why a load failed.
 */
package com.loopme;

public class LoopMeError {
	final String message;

	LoopMeError(String message) {
		this.message = message;
	}
}
