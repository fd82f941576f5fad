// Stand-in for SkyHanni's LorenzVec: a world position.
package at.hannibal2.skyhanni.utils;

public record LorenzVec(double x, double y, double z) {
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
