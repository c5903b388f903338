/*
 * Final class with five constructors that all ignore their argument and hold no state.
 */
package com.velbevik.tools;

public final class EmptyHolder {
	public EmptyHolder(byte unused) {
	}
	
	public EmptyHolder(char unused) {
	}
	
	public EmptyHolder(short unused) {
	}

	public EmptyHolder(int unused) {
	}
	
	public EmptyHolder() {
	}
}
