/*
 * Abstract base whose subclasses report a name and whether adding is enabled.
 */
package kz.obmerex.market.gui;

public abstract class Element {

    abstract boolean isEnableAdd();

    abstract String getName();
}
