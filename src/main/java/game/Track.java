package game;

/**
 * Per-formation script: keys fire at exact tick counts and push a behavior onto every member.
 */
class Track {
    int originX;
    int originY;
    int layoutMode;
    int[] keyTimes;
    int[] values;
    int[] typeFlags;
    int[] arg1;
    int[] arg2;
    int[] arg3;
    int[] arg4;
    int[] arg5;
    int cursor;
    int time;
    boolean active;
    int keyCount;
    int capacity;
    /**
     * Member count is held in a byte, so maxMembers must stay within byte range.
     */
    byte maxMembers;
    byte size;
    Fighter[] members;
    boolean paused;
    static int memberIndex;
    static int innerIndex;

    Track(int originX, int originY, int maxMembers, int capacity, int layoutMode) {
        this.maxMembers = (byte)maxMembers;
        this.size = 0;
        this.originX = originX;
        this.originY = originY;
        this.layoutMode = layoutMode;
        this.keyCount = 0;
        this.capacity = capacity;
        this.members = new Fighter[maxMembers];
        this.keyTimes = new int[capacity];
        this.values = new int[capacity];
        this.typeFlags = new int[capacity];
        this.arg1 = new int[capacity];
        this.arg2 = new int[capacity];
        this.arg3 = new int[capacity];
        this.arg4 = new int[capacity];
        this.arg5 = new int[capacity];
        this.cursor = 0;
        this.active = true;
        this.time = 0;
    }

    /**
     * Members past maxMembers are dropped without any sign.
     */
    void addMember(Fighter member) {
        if (this.size >= this.maxMembers) {
            return;
        }
        this.members[this.size] = member;
        member.groupSlot = this.size;
        // Positions are stored as 8.8 fixed-point values
        switch (this.layoutMode) {
            // Mode 0 stacks members 10 pixels apart downward, mode 1 spaces them 10 pixels apart
            // to the right, and mode 2 puts them all at the origin; other modes leave the position
            // as it was.
            case 0:
                member.fixedX = this.originX << 8;
                member.fixedY = (this.originY + this.size * 10) << 8;
                break;
            case 1:
                member.fixedX = (this.originX + this.size * 10) << 8;
                member.fixedY = this.originY << 8;
                break;
            case 2:
                member.fixedX = this.originX << 8;
                member.fixedY = this.originY << 8;
                break;
        }
        // Size goes up only after layout, so the first member sits at offset 0.
        this.size = (byte)(this.size + 1);
        member.formation = this;
        member.applyVelocity();
    }

    void addKey(int newKeyTime, int newValueA, int newTypeFlag, int newArg1, int newArg2, int newArg3, int newArg4, int newArg5) {
        if (this.keyCount >= this.capacity) {
            return;
        }
        this.keyTimes[this.keyCount] = newKeyTime;
        this.values[this.keyCount] = newValueA;
        this.typeFlags[this.keyCount] = newTypeFlag;
        this.arg1[this.keyCount] = newArg1;
        this.arg2[this.keyCount] = newArg2;
        this.arg3[this.keyCount] = newArg3;
        this.arg4[this.keyCount] = newArg4;
        this.arg5[this.keyCount] = newArg5;
        this.keyCount++;
    }

    static void stepAll(Track[] tracks) {
        if (tracks != null) {
            for (memberIndex = 0; memberIndex < tracks.length; memberIndex++) {
                if (tracks[memberIndex] != null) {
                    // Matches time with ==, so a key time already passed is never reached again;
                    // time must start at or below it.
                    if (tracks[memberIndex].cursor < tracks[memberIndex].keyCount - 1 && tracks[memberIndex].time == tracks[memberIndex].keyTimes[tracks[memberIndex].cursor + 1]) {
                        tracks[memberIndex].cursor++;
                        // Type 101 jumps: arg1 gives the target key, time is set to that key's
                        // time, and the target key's behavior is applied right away.
                        if ((255 & tracks[memberIndex].typeFlags[tracks[memberIndex].cursor]) == 101) {
                            tracks[memberIndex].time = tracks[memberIndex].keyTimes[tracks[memberIndex].arg1[tracks[memberIndex].cursor]];
                            tracks[memberIndex].cursor = tracks[memberIndex].arg1[tracks[memberIndex].cursor];
                            for (innerIndex = 0; innerIndex < tracks[memberIndex].size; innerIndex++) {
                                // Only a jump applies a behavior here; reaching a key in the
                                // normal way only moves the cursor.
                                tracks[memberIndex].members[innerIndex].setBehavior(tracks[memberIndex].typeFlags[tracks[memberIndex].cursor], tracks[memberIndex].arg1[tracks[memberIndex].cursor], tracks[memberIndex].arg2[tracks[memberIndex].cursor], tracks[memberIndex].arg3[tracks[memberIndex].cursor], tracks[memberIndex].arg4[tracks[memberIndex].cursor], tracks[memberIndex].arg5[tracks[memberIndex].cursor]);
                            }
                        }
                    }
                    tracks[memberIndex].time++;
                }
            }
        }
    }

    /**
     * Nulls each entry of the caller's array as well as its fields, so the tracks can't be stepped
     * afterward; a null array throws.
     */
    static void releaseAll(Track[] tracks) {
        for (memberIndex = 0; memberIndex < tracks.length; memberIndex++) {
            if (tracks[memberIndex] != null) {
                tracks[memberIndex].keyTimes = null;
                tracks[memberIndex].values = null;
                tracks[memberIndex].typeFlags = null;
                tracks[memberIndex].arg1 = null;
                tracks[memberIndex].arg2 = null;
                tracks[memberIndex].arg3 = null;
                tracks[memberIndex].arg4 = null;
                tracks[memberIndex].arg5 = null;
                tracks[memberIndex].members = null;
                tracks[memberIndex] = null;
            }
        }
    }
}
