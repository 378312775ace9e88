package com.valvirio.change;

/**
 * Holds one compile-time constant, PRODUCTION, set to false.
 */
final public class Option {

	public final static boolean PRODUCTION = false;
}
