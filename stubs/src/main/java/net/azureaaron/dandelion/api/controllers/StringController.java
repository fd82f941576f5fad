// Stand-in for Dandelion's StringController: free text.
package net.azureaaron.dandelion.api.controllers;

public final class StringController implements Controller<String> {
    private StringController() {
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public String format(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String parse(String text) {
        return text;
    }

    public static final class Builder {
        public StringController build() {
            return new StringController();
        }
    }
}
