// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
