// Stand-in for MPAndroidChart (3.0.x API shape), which no registry here serves.
// Written from the app's own calls; holds only the members the app uses.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    protected String mText = "";

    public void setText(String text) {
        mText = text;
    }
}
