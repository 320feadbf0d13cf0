package com.valvirex.android.model;

import com.valvirex.android.rest.model.NemoCircle;

/**
 * A row of the circle list on the contact screens: one of the user's circles, and whether the
 * contact was in it when the screen opened and is in it now (ticked).
 */
public class ContactDetailNemoCircleModel {

    private final NemoCircle circle;

    private final boolean contained;

    private boolean checked;

    public ContactDetailNemoCircleModel(NemoCircle circle, boolean contained) {
        this.circle = circle;
        this.contained = contained;
        this.checked = contained;
    }

    public NemoCircle getCircle() {
        return circle;
    }

    public boolean isContained() {
        return contained;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
