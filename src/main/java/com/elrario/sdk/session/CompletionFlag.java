package com.elrario.sdk.session;

public final class CompletionFlag {
	private boolean done = false;

	public final boolean isDone() {
		return this.done;
	}

	public final void setDone(boolean value) {
		this.done = value;
	}
}
