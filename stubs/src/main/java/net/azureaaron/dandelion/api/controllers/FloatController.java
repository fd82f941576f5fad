// Stand-in for Dandelion's FloatController: a number kept within its range and, as a slider, on its step.
package net.azureaaron.dandelion.api.controllers;

public final class FloatController implements Controller<Float> {
    private final float min;
    private final float max;
    private final float step;

    private FloatController(float min, float max, float step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public String format(Float value) {
        return value == Math.rint(value) ? Integer.toString(Math.round(value)) : Float.toString(value);
    }

    @Override
    public Float parse(String text) {
        float value = Float.parseFloat(text.strip());
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
        if (step > 0F) {
            value = min + Math.round((value - min) / step) * step;
        }
        return Math.clamp(value, min, max);
    }

    public static final class Builder {
        private float min = -Float.MAX_VALUE;
        private float max = Float.MAX_VALUE;
        private float step;

        public Builder range(float min, float max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public Builder slider(float step) {
            this.step = step;
            return this;
        }

        public FloatController build() {
            return new FloatController(min, max, step);
        }
    }
}
