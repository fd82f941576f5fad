// Stand-in for Dandelion's BooleanController: a yes/no toggle.
package net.azureaaron.dandelion.api.controllers;

public final class BooleanController implements Controller<Boolean> {
    private final BooleanStyle style;

    private BooleanController(BooleanStyle style) {
        this.style = style;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public String format(Boolean value) {
        return Boolean.TRUE.equals(value) ? style.yes : style.no;
    }

    @Override
    public Boolean parse(String text) {
        if (style.yes.equalsIgnoreCase(text.strip())) {
            return true;
        }
        if (style.no.equalsIgnoreCase(text.strip())) {
            return false;
        }
        throw new IllegalArgumentException("Not " + style.yes + " or " + style.no + ": " + text);
    }

    public enum BooleanStyle {
        YES_NO("Yes", "No");

        private final String yes;
        private final String no;

        BooleanStyle(String yes, String no) {
            this.yes = yes;
            this.no = no;
        }
    }

    public static final class Builder {
        private BooleanStyle style = BooleanStyle.YES_NO;

        public Builder booleanStyle(BooleanStyle style) {
            this.style = style;
            return this;
        }

        public BooleanController build() {
            return new BooleanController(style);
        }
    }
}
