/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package kz.obmerex.market.gui;

public class MainFrame {
}
