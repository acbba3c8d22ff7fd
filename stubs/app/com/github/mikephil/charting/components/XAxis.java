// Stand-in for MPAndroidChart's XAxis (the library is served by no registry): where the x labels go.
package com.github.mikephil.charting.components;

public class XAxis {

    /**
     * Only BOTTOM here; the library also offers TOP and others.
     */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
