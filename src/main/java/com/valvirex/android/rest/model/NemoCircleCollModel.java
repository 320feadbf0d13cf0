/*
 * One tile in a device's member grid. The constructor fixes the tile's kind: action tiles carry an
 * ActionType, and member tiles carry a profile or a device plus a privacy flag. Parcel reading
 * mirrors writeToParcel field by field, with enums written as ordinals.
 */
package com.valvirex.android.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tile of a device's member grid: a user, a device, or an action (add, delete).
 */
public class NemoCircleCollModel implements Parcelable {

    public enum Type { USER, NEMO, ACTION }

    public enum ActionType { ADD, DELETE }

    /**
     * Only type is final, and only actionRemoveMode has a setter, so every other field keeps the
     * value it was constructed with.
     */
    private final Type type;

    private ActionType actionType;

    private UserProfile userProfile;

    private UserDevice userDevice;

    /** For a member: whether it sees the circle's other members. */
    private boolean privacy;

    private boolean actionRemoveMode;

    public NemoCircleCollModel(Type type, ActionType actionType) {
        this.type = type;
        this.actionType = actionType;
    }

    public NemoCircleCollModel(Type type, UserDevice device, boolean privacy) {
        this.type = type;
        this.userDevice = device;
        this.privacy = privacy;
    }

    public NemoCircleCollModel(Type type, UserProfile user, boolean privacy) {
        this(type, user, privacy, false);
    }

    /**
     * Member tiles built through the three-argument constructor start with actionRemoveMode false.
     */
    public NemoCircleCollModel(Type type, UserProfile user, boolean privacy, boolean actionRemoveMode) {
        this.type = type;
        this.userProfile = user;
        this.privacy = privacy;
        this.actionRemoveMode = actionRemoveMode;
    }

    protected NemoCircleCollModel(Parcel in) {
        // Ordinals index values(), so reordering the constants of Type or ActionType maps a parcel
        // to a different constant.
        type = Type.values()[in.readInt()];
        int action = in.readInt();
        // -1 stands for a tile with no action type, such as a member tile.
        actionType = action < 0 ? null : ActionType.values()[action];
        userProfile = in.readParcelable(UserProfile.class.getClassLoader());
        userDevice = in.readParcelable(UserDevice.class.getClassLoader());
        privacy = in.readInt() != 0;
        actionRemoveMode = in.readInt() != 0;
    }

    public Type getType() {
        return type;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public UserDevice getUserDevice() {
        return userDevice;
    }

    /** The user's or device's id; 0 for an action tile. */
    public long getDataId() {
        // Example: a USER tile whose profile has id 42 gives 42, and an ACTION tile gives 0. A
        // USER tile needs a profile and a NEMO tile needs a device; otherwise this throws
        // NullPointerException.
        return type == Type.USER ? userProfile.getId() : type == Type.NEMO ? userDevice.getId() : 0;
    }

    /** "USER", "NEMO" or "ACTION", as the server names member types. */
    public String getTypeString() {
        return type.name();
    }

    public boolean isPrivacy() {
        return privacy;
    }

    /**
     * Reads the same privacy flag as isPrivacy.
     */
    public boolean isActionPrivacyMode() {
        return privacy;
    }

    public boolean isActionRemoveMode() {
        return actionRemoveMode;
    }

    /**
     * The one flag that can change after construction.
     */
    public void setActionRemoveMode(boolean actionRemoveMode) {
        this.actionRemoveMode = actionRemoveMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeInt(actionType == null ? -1 : actionType.ordinal());
        dest.writeParcelable(userProfile, flags);
        dest.writeParcelable(userDevice, flags);
        dest.writeInt(privacy ? 1 : 0);
        dest.writeInt(actionRemoveMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NemoCircleCollModel> CREATOR = new Creator<NemoCircleCollModel>() {
        @Override
        public NemoCircleCollModel createFromParcel(Parcel in) {
            return new NemoCircleCollModel(in);
        }

        @Override
        public NemoCircleCollModel[] newArray(int size) {
            return new NemoCircleCollModel[size];
        }
    };
}
