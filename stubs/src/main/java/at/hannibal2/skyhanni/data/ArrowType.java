// Stand-in for SkyHanni's ArrowType: one kind of arrow.
package at.hannibal2.skyhanni.data;

public record ArrowType(String arrow, String internalName) {
    public String getArrow() {
        return arrow;
    }
}
