// Stand-in for the outside library's exception that the tests declare.
package net.shibboleth.utilities.java.support.component;

/** Thrown when a component fails to initialize. */
public class ComponentInitializationException extends Exception {
}
