/*
 * Computes positions for a group of fighters from a list of timed keys: each target has a rest
 * position in baseX/baseY and a computed position in outX/outY. Callers fill keys with addKey and
 * set rest positions with setBaseValues, then call advance once per tick. advance moves to the
 * next key when elapsed reaches that key's time and runs update, which rewrites the output
 * positions for the current key type. Key type bit 0x100 also groups waiting objects in
 * LevelGame.objects with three other objects, and type 101 loops back to an earlier key. Loop
 * counters and grouping scratch values are static, so every instance shares them.
 */
package game;

class Timeline {
    /**
     * Number of targets; it sizes the four position arrays.
     */
    int count;
    /**
     * Positions computed by update, one per target; each key type offsets them from the rest
     * positions in baseX and baseY.
     */
    int[] outX = null;
    int[] outY = null;
    int[] baseX = null;
    int[] baseY = null;
    Fighter[] targets = null;
    /**
     * Parallel per-key arrays, each of length capacity and filled in order by addKey; key number k
     * reads slot k of each.
     */
    int[] keyTimes;
    int[] keyTypes;
    int[] valueA;
    int[] valueB;
    int[] spans;
    int[] scaleX;
    int[] scaleY;
    int[] maxAttackers;
    int[] attackChances;
    int[] shootChances;
    int keyIndex;
    int keyCount;
    int capacity;
    boolean keyChanged;
    /**
     * Tick counter compared with keyTimes; it grows by LevelGame.slotCount on each advance and is
     * rewound by a type 101 key.
     */
    int elapsed;
    int phase;
    /**
     * Turning point for the step counter in key types 1 and 3.
     */
    int halfSpan;
    /**
     * Signed counter that moves by direction (+1 or -1) on each update.
     */
    int step;
    int direction;
    int stepCount;
    int pendingPairs;
    int reserved;
    int spareInt;
    int lastKey;
    int spareCount;
    byte mode;
    boolean started;
    int attackersOut;
    /**
     * Static scratch shared by all instances: index is the loop counter in the constructor,
     * resetTracks and update, and the rest carry values within one grouping pass in update.
     */
    static int index;
    static int scanIndex;
    static boolean spareFlag;
    static int firstMatch;
    static int moveTarget;
    static int secondMatch;
    static int partnerType;
    static int moverType;
    static int tempB;
    static int tempA;
    static int capsuleType;

    Timeline(Fighter[] targets, int capacity) {
        this.count = targets.length;
        this.targets = targets;
        System.gc();
        this.outX = new int[this.count];
        this.outY = new int[this.count];
        this.baseX = new int[this.count];
        this.baseY = new int[this.count];
        for (index = 0; index < this.count; index++) {
            this.outX[index] = this.baseX[index] = 0;
            this.outY[index] = this.baseY[index] = 0;
        }
        this.keyTimes = new int[capacity];
        this.keyTypes = new int[capacity];
        this.valueA = new int[capacity];
        this.valueB = new int[capacity];
        this.spans = new int[capacity];
        this.scaleX = new int[capacity];
        this.scaleY = new int[capacity];
        this.maxAttackers = new int[capacity];
        this.attackChances = new int[capacity];
        this.shootChances = new int[capacity];
        System.gc();
        // Starts at -1 so the first advance whose elapsed reaches keyTimes[0] moves onto key 0 and
        // marks the change.
        this.keyIndex = -1;
        this.keyCount = 0;
        this.capacity = capacity;
        this.mode = 3;
        this.started = false;
        this.attackersOut = 0;
    }

    /**
     * Drops every array and the target list; afterwards advance, addKey and setBaseValues throw
     * NullPointerException, so the instance must not be used again.
     */
    void release() {
        this.outX = null;
        this.outY = null;
        this.baseX = null;
        this.baseY = null;
        this.targets = null;
        this.keyTimes = null;
        this.keyTypes = null;
        this.valueA = null;
        this.valueB = null;
        this.spans = null;
        this.scaleX = null;
        this.scaleY = null;
        this.maxAttackers = null;
        this.attackChances = null;
        this.shootChances = null;
        System.gc();
    }

    /**
     * Places one target at rest: output equals base, so nothing moves until a key changes it, then
     * passes this timeline to the target's setTrack. The parameter index hides the static field of
     * the same name.
     */
    void setBaseValues(int index, int xValue, int yValue) {
        this.outX[index] = this.baseX[index] = xValue;
        this.outY[index] = this.baseY[index] = yValue;
        this.targets[index].setTrack(this);
    }

    /**
     * Restarts the clock: elapsed and every non-null track's time go back to zero, while keyIndex
     * and keyChanged keep their values. A null array resets only elapsed.
     */
    void resetTracks(Track[] tracks) {
        this.elapsed = 0;
        if (tracks == null) {
            return;
        }
        for (index = 0; index < tracks.length; index++) {
            if (tracks[index] != null) {
                tracks[index].time = 0;
            }
        }
    }

    /**
     * At most one key is entered per call, even when elapsed has passed several key times;
     * keyChanged is true only on the tick a key is entered, which update uses to reinitialise that
     * key's motion.
     */
    void advance() {
        if (this.keyIndex < this.keyCount - 1 && this.elapsed >= this.keyTimes[this.keyIndex + 1]) {
            this.keyIndex++;
            this.keyChanged = true;
        } else {
            this.keyChanged = false;
        }
        // Nothing plays until the first key is reached.
        if (this.keyIndex >= 0) {
            update();
        }
        // Elapsed grows after update, so the key just entered sees the elapsed value that
        // triggered it.
        this.elapsed += LevelGame.slotCount;
    }

    /**
     * Appends a key at slot keyCount, and the call is ignored once capacity keys exist. advance
     * enters keys strictly in insertion order and checks only the next slot's time.
     */
    void addKey(int newKeyTime, int newKeyType, int newValueA, int newValueB, int newSpan, int newScaleX, int newScaleY, int newMaxAttackers, int newAttackChance, int newShootChance) {
        if (this.keyCount >= this.capacity) {
            return;
        }
        this.keyTimes[this.keyCount] = newKeyTime;
        this.keyTypes[this.keyCount] = newKeyType;
        this.valueA[this.keyCount] = newValueA;
        this.valueB[this.keyCount] = newValueB;
        this.spans[this.keyCount] = newSpan;
        this.scaleX[this.keyCount] = newScaleX;
        this.scaleY[this.keyCount] = newScaleY;
        this.maxAttackers[this.keyCount] = newMaxAttackers;
        this.attackChances[this.keyCount] = newAttackChance;
        this.shootChances[this.keyCount] = newShootChance;
        this.keyCount++;
    }

    /**
     * Runs once per tick for the current key: grouping first when bit 0x100 is set, then motion
     * chosen by the low byte (1, 3 or 101); any other low byte leaves the outputs unchanged.
     */
    void update() {
        // Bit 0x100 of the key type: pair waiting objects with two partners and a mover
        if (LevelGame.spawnCount > 0 && (256 & this.keyTypes[this.keyIndex]) == 256) {
            for (index = 0; index < LevelGame.objects.length; index++) {
                LevelGame.currentObject = LevelGame.objects[index];
                if (LevelGame.currentObject.waiting == 1) {
                    capsuleType = LevelGame.currentObject.weaponType;
                    // Weapon type 7 becomes 4, 5 or 6 at random: the remainder of nextInt() % 3
                    // lies in -2..2, so Math.abs gives 0, 1 or 2. The object also takes the
                    // matching frame and template.
                    if (capsuleType == 7) {
                        switch (Math.abs(GameMidlet.random.nextInt() % 3)) {
                            case 0:
                                capsuleType = 4;
                                LevelGame.currentObject.frame = 0;
                                LevelGame.currentObject.copyFrom(LevelGame.templates[8]);
                                break;
                            case 1:
                                capsuleType = 5;
                                LevelGame.currentObject.frame = 1;
                                LevelGame.currentObject.copyFrom(LevelGame.templates[10]);
                                break;
                            case 2:
                                capsuleType = 6;
                                LevelGame.currentObject.frame = 2;
                                LevelGame.currentObject.copyFrom(LevelGame.templates[9]);
                                break;
                        }
                    }
                    // Each capsule type sets which weapon type fills the two partner slots and
                    // which fills the mover slot, along with the object's movement values.
                    switch (capsuleType) {
                        case 4:
                            partnerType = 2;
                            moverType = 1;
                            LevelGame.currentObject.moveX = 6;
                            LevelGame.currentObject.moveY = 6;
                            LevelGame.currentObject.timer = 3;
                            break;
                        case 5:
                            partnerType = 0;
                            moverType = 1;
                            LevelGame.currentObject.moveX = 8;
                            LevelGame.currentObject.moveY = 3;
                            LevelGame.currentObject.timer = 2;
                            break;
                        case 6:
                            partnerType = 1;
                            moverType = 3;
                            LevelGame.currentObject.moveX = 12;
                            LevelGame.currentObject.moveY = 1;
                            LevelGame.currentObject.timer = 3;
                            break;
                    }
                    firstMatch = -1;
                    secondMatch = -1;
                    moveTarget = -1;
                    // Looks for two free objects of partnerType and one of moverType, skipping the
                    // current level and follow targets; the first full set found is used.
                    for (scanIndex = 0; scanIndex < LevelGame.objects.length; scanIndex++) {
                        // Only counted objects that are not halted qualify; a completed set halts
                        // its four objects, so later waiting objects in the same pass cannot reuse
                        // them.
                        if (LevelGame.objects[scanIndex].counted && !LevelGame.objects[scanIndex].halted) {
                            if (LevelGame.objects[scanIndex].weaponType == partnerType) {
                                if (firstMatch == -1) {
                                    firstMatch = scanIndex;
                                } else if (secondMatch == -1) {
                                    secondMatch = scanIndex;
                                }
                            } else if (LevelGame.objects[scanIndex].weaponType == moverType && (moveTarget == -1 && (scanIndex != GameLevel.targetIndex && scanIndex != Fighter.followTarget))) {
                                moveTarget = scanIndex;
                            }
                            if (moveTarget != -1 && firstMatch != -1 && secondMatch != -1) {
                                LevelGame.spawnCount--;
                                LevelGame.currentObject.waiting = 0;
                                // The mover gets behavior 7 with both partner indices and the
                                // waiting object's index, which is the static index of the outer
                                // loop; the partners get behavior 8.
                                LevelGame.objects[moveTarget].setBehavior(7, firstMatch, secondMatch, index, 0, 0);
                                LevelGame.objects[firstMatch].setBehavior(8, 0, 0, 0, 0, 0);
                                LevelGame.objects[secondMatch].setBehavior(8, 0, 0, 0, 0, 0);
                                LevelGame.currentObject.halted = true;
                                LevelGame.objects[moveTarget].halted = true;
                                LevelGame.objects[firstMatch].halted = true;
                                LevelGame.objects[secondMatch].halted = true;
                                // The break ends the scan for this waiting object only, and the
                                // outer loop goes on with the next object.
                                LevelGame.currentObject = null;
                                break;
                            }
                        }
                    }
                }
            }
            LevelGame.currentObject = null;
        }
        // The low byte selects the motion, so a key type of 0x101 first groups objects and then
        // runs type 1.
        switch (255 & this.keyTypes[this.keyIndex]) {
            case 1:
                if (this.keyChanged) {
                    for (index = 0; index < this.targets.length; index++) {
                        this.outX[index] = this.baseX[index];
                        this.outY[index] = this.baseY[index];
                    }
                    // Type 1 swings every target along x around its rest position, and y stays at
                    // rest. halfSpan is the number of steps to each extreme, with valueA as the
                    // amplitude and spans as the per-step scale in 1/256 units, so spans must be
                    // nonzero. Example: valueA 20 and spans 64 give halfSpan 5120/64 = 80, and at
                    // step -80 the offset is (-80*64)>>8 = -20, so x runs between base-20 and
                    // base+20.
                    this.halfSpan = (this.valueA[this.keyIndex] << 8) / this.spans[this.keyIndex];
                    this.step = 0;
                    this.direction = -1;
                    this.phase = 0;
                }
                // Phase 0 walks step down to -halfSpan and phase 1 walks it up to +halfSpan, so
                // the first swing from 0 goes toward smaller x. The equality checks hold because
                // step changes by exactly one per update.
                switch (this.phase) {
                    case 0:
                        for (index = 0; index < this.targets.length; index++) {
                            this.outX[index] = this.baseX[index] + (this.step * this.spans[this.keyIndex] >> 8);
                        }
                        if (this.step == -this.halfSpan) {
                            this.halfSpan = (this.valueA[this.keyIndex] << 8) / this.spans[this.keyIndex];
                            this.direction = 1;
                            this.phase = 1;
                        }
                        break;
                    case 1:
                        for (index = 0; index < this.targets.length; index++) {
                            this.outX[index] = this.baseX[index] + (this.step * this.spans[this.keyIndex] >> 8);
                        }
                        if (this.step == this.halfSpan) {
                            this.halfSpan = (this.valueA[this.keyIndex] << 8) / this.spans[this.keyIndex];
                            this.direction = -1;
                            this.phase = 0;
                        }
                        break;
                }
                this.step += this.direction;
                break;
            case 3:
                if (this.keyChanged) {
                    for (index = 0; index < this.targets.length; index++) {
                        this.outX[index] = this.baseX[index];
                        this.outY[index] = this.baseY[index];
                    }
                    // Under type 3, step moves back and forth between 0 and spans.
                    this.halfSpan = this.spans[this.keyIndex];
                    this.step = 0;
                    this.direction = 1;
                }
                for (index = 0; index < this.targets.length; index++) {
                    // Each target moves away from the point (valueA, valueB) as step grows, by
                    // 10/256 of its x distance and 5/256 of its y distance per step, and returns
                    // as step falls back to 0. Example: baseX 100, valueA 60, step 8 gives
                    // (40*8*10)>>8 = 12, so outX is 112.
                    this.outX[index] = this.baseX[index] + ((this.baseX[index] - this.valueA[this.keyIndex]) * this.step * 10 >> 8);
                    this.outY[index] = this.baseY[index] + ((this.baseY[index] - this.valueB[this.keyIndex]) * this.step * 5 >> 8);
                }
                if (this.step == this.halfSpan) {
                    this.direction = -1;
                } else if (this.step == 0) {
                    this.direction = 1;
                }
                this.step += this.direction;
                break;
            case 101:
                // Jump back to the key whose index is stored in valueA
                this.elapsed = this.keyTimes[this.valueA[this.keyIndex]] - 1;
                // Elapsed is set one below the target key's time and keyIndex to the key before
                // it, so once advance adds slotCount (when that is at least 1) the next call
                // re-enters the target key with keyChanged set. Example: valueA 0 sets keyIndex to
                // -1, and key 0 restarts.
                this.keyIndex = this.valueA[this.keyIndex] - 1;
                break;
        }
    }
}
