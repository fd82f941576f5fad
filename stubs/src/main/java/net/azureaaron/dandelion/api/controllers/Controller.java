// Stand-in for Dandelion's Controller: turns an option's value into the text shown and typed text back into a value.
package net.azureaaron.dandelion.api.controllers;

public interface Controller<T> {
    String format(T value);

    /** Throws IllegalArgumentException when the text is no valid value. */
    T parse(String text);
}
