/*
 * Plain constants; rows store the name, so renaming one would make valueOf throw on rows already
 * saved.
 */
package com.velbevik.types;

/**
 * Manoeuvre of a route instruction (RouteInstruction.turnType). Stored by name in TripDatabase
 * (T_INSTRUCTION) and read back with valueOf.
 */
public enum InstructionType {
	HEAD,
	CONTINUE,
	RIGHT,
	LEFT,
	SLIGHT_RIGHT,
	SLIGHT_LEFT,
	ENTER,
	EXIT,
	STOP,
	TAKEMETRO,
	TRANSIT
}
