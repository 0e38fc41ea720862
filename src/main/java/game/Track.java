/*
 * Groups up to maxMembers fighters, lays them out from an origin, and steps a per-track key list
 * one tick at a time. addMember places each fighter in 8.8 fixed point and links it back to the
 * track, addKey appends keys, and stepAll advances the time and cursor of every track. A key whose
 * low byte is 101 jumps the track back to the key named in arg1 and passes that key's type and
 * arguments to every member through setBehavior. trackIndex and memberIndex are static counters
 * shared by stepAll and releaseAll.
 */
package game;

class Track {
    int originX;
    int originY;
    int layoutMode;
    int[] keyTimes;
    int[] staggers;
    int[] typeFlags;
    int[] arg1;
    int[] arg2;
    int[] arg3;
    int[] arg4;
    int[] arg5;
    /**
     * Index of the current key; it starts at 0, so key 0 is current from the outset and is never
     * entered through the time check in stepAll.
     */
    int cursor;
    /**
     * Tick counter, raised by one on each stepAll call and compared for equality with the next
     * key's time.
     */
    int time;
    boolean active;
    int keyCount;
    int capacity;
    byte maxMembers;
    byte size;
    Fighter[] members;
    boolean paused;
    static int trackIndex;
    static int memberIndex;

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
        this.staggers = new int[capacity];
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
     * Ignored when full. groupSlot records the member's slot, and layout 0 builds a column, 1 a
     * row (10 units apart) and 2 a single point; other modes leave the position as it is. Example:
     * origin (40, 20), layout 0, third member: fixedY = (20 + 2*10) << 8 = 10240.
     */
    void addMember(Fighter member) {
        if (this.size >= this.maxMembers) {
            return;
        }
        this.members[this.size] = member;
        member.groupSlot = this.size;
        // Positions are stored as 8.8 fixed-point values
        switch (this.layoutMode) {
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
        this.size = (byte)(this.size + 1);
        member.formation = this;
        member.applyVelocity();
    }

    /**
     * Appends at slot keyCount and is ignored once capacity keys exist.
     */
    void addKey(int newKeyTime, int newStagger, int newTypeFlag, int newArg1, int newArg2, int newArg3, int newArg4, int newArg5) {
        if (this.keyCount >= this.capacity) {
            return;
        }
        this.keyTimes[this.keyCount] = newKeyTime;
        this.staggers[this.keyCount] = newStagger;
        this.typeFlags[this.keyCount] = newTypeFlag;
        this.arg1[this.keyCount] = newArg1;
        this.arg2[this.keyCount] = newArg2;
        this.arg3[this.keyCount] = newArg3;
        this.arg4[this.keyCount] = newArg4;
        this.arg5[this.keyCount] = newArg5;
        this.keyCount++;
    }

    /**
     * Skips a null array and null slots. A key is entered only when time equals its time exactly,
     * one key per call.
     */
    static void stepAll(Track[] tracks) {
        if (tracks != null) {
            for (trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
                if (tracks[trackIndex] != null) {
                    if (tracks[trackIndex].cursor < tracks[trackIndex].keyCount - 1 && tracks[trackIndex].time == tracks[trackIndex].keyTimes[tracks[trackIndex].cursor + 1]) {
                        tracks[trackIndex].cursor++;
                        // Only a jump key leads to setBehavior here; entering any other key just
                        // moves the cursor.
                        if ((255 & tracks[trackIndex].typeFlags[tracks[trackIndex].cursor]) == 101) {
                            // Time and cursor are set to the target key, and the full typeFlags
                            // value goes to setBehavior. Then time++ below runs, so the next tick
                            // is one past the target's time. Example: keys at 0, 30 and 60, with
                            // key 2 jumping to 1: at time 60 the track returns to time 30, every
                            // member gets key 1's behavior, and time becomes 31.
                            tracks[trackIndex].time = tracks[trackIndex].keyTimes[tracks[trackIndex].arg1[tracks[trackIndex].cursor]];
                            tracks[trackIndex].cursor = tracks[trackIndex].arg1[tracks[trackIndex].cursor];
                            for (memberIndex = 0; memberIndex < tracks[trackIndex].size; memberIndex++) {
                                tracks[trackIndex].members[memberIndex].setBehavior(tracks[trackIndex].typeFlags[tracks[trackIndex].cursor], tracks[trackIndex].arg1[tracks[trackIndex].cursor], tracks[trackIndex].arg2[tracks[trackIndex].cursor], tracks[trackIndex].arg3[tracks[trackIndex].cursor], tracks[trackIndex].arg4[tracks[trackIndex].cursor], tracks[trackIndex].arg5[tracks[trackIndex].cursor]);
                            }
                        }
                    }
                    tracks[trackIndex].time++;
                }
            }
        }
    }

    /**
     * Unlike stepAll, it needs a non-null array. Each track's arrays are dropped and its slot set
     * to null, so later stepAll calls skip it.
     */
    static void releaseAll(Track[] tracks) {
        for (trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
            if (tracks[trackIndex] != null) {
                tracks[trackIndex].keyTimes = null;
                tracks[trackIndex].staggers = null;
                tracks[trackIndex].typeFlags = null;
                tracks[trackIndex].arg1 = null;
                tracks[trackIndex].arg2 = null;
                tracks[trackIndex].arg3 = null;
                tracks[trackIndex].arg4 = null;
                tracks[trackIndex].arg5 = null;
                tracks[trackIndex].members = null;
                tracks[trackIndex] = null;
            }
        }
    }
}
