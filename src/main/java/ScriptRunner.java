/**
 * Runs up to 8 script slots over a shared 768-byte buffer. A slot whose position is 768 is free or
 * stopped.
 */
public class ScriptRunner {
    public static int[] slotPositions;
    public static byte[] slotStates;
    public static int[] slotValues;
    public static byte[] slotIndexMap;
    public static byte[] slotLookup;
    public static byte[] scriptBytes;
    public static int scriptLength;

    static {
        // Slot count 8 and buffer size 768 are repeated as literals throughout this class. They
        // must be changed together, because 768 doubles as the "stopped" marker.
        ScriptRunner.slotPositions = new int[8];
        ScriptRunner.slotStates = new byte[8];
        ScriptRunner.slotValues = new int[8];
        ScriptRunner.slotIndexMap = new byte[128];
        ScriptRunner.slotLookup = new byte[128];
        ScriptRunner.scriptBytes = new byte[768];
    }

    /**
     * Frees all slots and empties the buffer. The script bytes are not cleared; they are only
     * overwritten by later copies.
     */
    public static final void reset() {
        ScriptRunner.scriptLength = 0;

        for (int slot = 0; slot < 8; ++slot) {
            ScriptRunner.slotPositions[slot] = 768;
        }
    }

    public static final void loadLevel(int level) {
        int sectionEnd = Main.readResourceSection("levels", level, false);
        copyScript(0, sectionEnd);
    }

    /**
     * Appends fileData[start, end) to the buffer and starts a new slot at the first appended byte.
     * Nothing checks the 768-byte capacity, so scriptLength + (end - start) must stay within it.
     */
    public static final void copyScript(int start, int end) {
        int startLength = ScriptRunner.scriptLength;

        for (int i = start; i < end; ++i) {
            ScriptRunner.scriptBytes[ScriptRunner.scriptLength++] = Main.fileData[i];
        }

        allocateSlot(-1, startLength);
    }

    /**
     * Takes the lowest free slot, starts it at position, and sets it to run the next op at once
     * (state -1). When all 8 slots are busy, the request is dropped silently and slotLookup is
     * left unchanged.
     */
    public static final void allocateSlot(int parent, int position) {
        int freeSlot = -1;

        for (int k = 0; k < 8; ++k) {
            if (ScriptRunner.slotPositions[k] == 768) {
                freeSlot = k;
                break;
            }
        }

        if (freeSlot == -1) {
            return;
        } else {
            if (parent != -1) {
                // Records which slot this script id got, so op 3 can stop that slot later. Parent
                // -1 means the caller needs no id.
                ScriptRunner.slotLookup[parent] = (byte) freeSlot;
            }

            ScriptRunner.slotPositions[freeSlot] = position;
            ScriptRunner.slotStates[freeSlot] = -1;
        }
    }

    /**
     * Returns true when a message or one of the two timers consumed this tick. In that case no
     * scripts or logic run.
     */
    public static final boolean resetGameState() {
        Main.tickClock();
        if (Main.updateMessage()) {
            return true;
        } else if (Main.checkCampaignEnd(Main.getElapsed())) {
            return true;
        } else if (Main.checkVersusEnd(Main.getElapsed())) {
            return true;
        } else {
            Main.loaded = true;

            try {
                Main.updateFrame();
                runSlots(false);
                // These flags are cleared after the slots run. Wait conditions 11, 12 and 13
                // therefore see only what was set since the previous tick.
                Main.orderGiven = false;
                Main.cursorMoved = false;
                Main.keyMask = 0;
                Main.updateLogic();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static final void resetGame() {
        resetGameState();
    }

    /**
     * The condition is true while the slot should keep waiting. The slot resumes once it turns
     * false: with type 0 that is when the elapsed time reaches value. Unknown types never wait.
     */
    public static final boolean checkCondition(int type, int value) {
        switch (type) {
            case 0:
                return value > Main.getElapsed();
            case 1:
                return Main.neutralCount > value;
            case 2:
                return Main.killCount < value;
            case 3:
                return Main.bannerCount > value;
            case 4:
                return Main.coinCount < value;
            case 5:
                return Main.barracksCount > value;
            case 6:
                return Main.barracksKills < value;
            case 7:
                return Main.getUnitCount(0) > value;
            case 8:
                return Main.getUnitCount(1) > value;
            case 9:
                return Main.getUnitCount(0) + Main.getUnitCount(1) > value;
            case 10:
                return Main.getUnitCount(0) > value && Main.getUnitCount(1) > value;
            case 11:
                return !Main.orderGiven;
            case 12:
                return !Main.cursorMoved;
            case 13:
                return (Main.keyMask & value) == 0;
            default:
                return false;
        }
    }

    public static final void runSlots(boolean force) {
        if (!Main.levelEnded || force) {
            // A pending click-event (op 70) stalls all scripts until one second after it was
            // posted. The event message is shown then, and the scripts resume on the next call.
            if (Main.eventUnit != -1 && !force) {
                if (Main.eventTime != -1) {
                    if (Main.eventTime < Main.getElapsed() - 1000) {
                        if (Main.eventMessage != null) {
                            Main.showMessage(Main.eventMessage, true);
                        }

                        Main.eventMessage = null;
                        Main.eventTime = -1;
                    }
                    return;
                }

                Main.eventUnit = -1;
            }

            // Each slot runs ops until it stops, starts waiting, or an op returns true. A true
            // result aborts the whole pass, so slots after it wait until the next call.
            for (int slot = 0; slot < 8; ++slot) {
                while (ScriptRunner.slotPositions[slot] < 768) {
                    if (ScriptRunner.slotStates[slot] == -1) {
                        if (executeNext(slot)) {
                            return;
                        }
                    } else {
                        // A slot whose condition still holds stays parked at its current position
                        // for this pass.
                        if (checkCondition(ScriptRunner.slotStates[slot], ScriptRunner.slotValues[slot])) {
                            break;
                        }

                        // The condition is false, so the wait ends here and the next op runs in
                        // this same pass.
                        ScriptRunner.slotStates[slot] = -1;
                        if (executeNext(slot)) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a signed byte, so operands range from -128 to 127. Relative jumps can therefore go
     * backward.
     */
    public static final int readByte(int slot) {
        return ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]++];
    }

    public static final int readUnsignedByte(int slot) {
        return ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]++] & 255;
    }

    /**
     * base is the position of the op byte itself, so a jump offset counts from the opcode. For
     * example, op at 40 with offset -6 jumps to 34.
     */
    public static final boolean executeFlow(int slot, int op, int base) {
        switch (op) {
            case 1: // relative jump
                ScriptRunner.slotPositions[slot] = base + readByte(slot);
                break;
            case 2: // start another slot at a relative position
                int jump = base + readByte(slot);
                allocateSlot(readByte(slot), jump);
                break;
            case 3: // stop another slot
                // Looks up the slot id through slotLookup. An id that was never allocated maps to
                // slot 0 by default.
                ScriptRunner.slotPositions[ScriptRunner.slotLookup[readByte(slot)]] = 768;
                break;
            // The two bytes after the offset are the remaining count and the reload value. While
            // the count is nonzero it is decremented and the jump is taken. At zero it is reloaded
            // from the next byte and both bytes are skipped, so the loop can run again later.
            case 4: // counted loop
                jump = base + readByte(slot);
                if (ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]] != 0) {
                    ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]]--;
                    ScriptRunner.slotPositions[slot] = jump;
                } else {
                    ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]] = ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]
                            + 1];
                    ScriptRunner.slotPositions[slot] += 2;
                }
                break;
            case 5: // stop this slot
                ScriptRunner.slotPositions[slot] = 768;
                break;
            case 80: // jump if the group's state differs
                jump = base + readByte(slot);
                byte index = ScriptRunner.slotIndexMap[readByte(slot)];
                int value = readByte(slot);
                if (index != -1 && Main.groupState[index] != value) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
            case 81: // random jump
                jump = base + readByte(slot);
                if (Main.randomMod(100) < readByte(slot)) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
            case 110: // jump if the unit count is below a value
                jump = base + readByte(slot);
                int value1 = readByte(slot);
                int value2 = readByte(slot);
                if (Main.getUnitCount(value1) < value2) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
        }

        return false;
    }

    // sets up a wait condition that is checked by checkCondition
    public static final boolean executeTimer(int slot, int op, int arg) {
        switch (op) {
            case 65:
                int value1 = readByte(slot);
                int value2 = readByte(slot);

                ScriptRunner.slotStates[slot] = 0;
                // Operands are minutes and seconds. For example, 1 and 30 give a wake time of
                // elapsed + 90000.
                ScriptRunner.slotValues[slot] = Main.getElapsed() + value1 * 60000 + value2 * 1000;
                break;
            case 66:
                ScriptRunner.slotStates[slot] = 1;
                ScriptRunner.slotValues[slot] = Main.scaleValue(readByte(slot));
                break;
            case 67:
                ScriptRunner.slotStates[slot] = 2;
                // Reads a 16-bit big-endian unsigned value. For example, 0x01 0x2C gives 300
                // before scaling.
                ScriptRunner.slotValues[slot] = readUnsignedByte(slot) << 8;
                ScriptRunner.slotValues[slot] |= readUnsignedByte(slot);
                ScriptRunner.slotValues[slot] = Main.scaleValue(ScriptRunner.slotValues[slot]);
                break;
            case 82:
                // Script types 0 to 3 map to conditions 7 to 10, which are unit counts per owner
                // or combined.
                ScriptRunner.slotStates[slot] = (byte) (7 + readByte(slot));
                ScriptRunner.slotValues[slot] = Main.scaleValue(readByte(slot));
                break;
            case 90:
                value1 = readByte(slot);
                value2 = readByte(slot);

                ScriptRunner.slotStates[slot] = 0;
                // Waits a random whole-or-partial time between value1 and value2 seconds. value2
                // must be at least value1 or randomMod gets a nonpositive bound.
                ScriptRunner.slotValues[slot] = Main.getElapsed() + value1 * 1000
                        + Main.randomMod((value2 - value1) * 1000 + 1);
                break;
            case 91:
                ScriptRunner.slotStates[slot] = 3;
                ScriptRunner.slotValues[slot] = readByte(slot);
                break;
            case 92:
                ScriptRunner.slotStates[slot] = 4;
                ScriptRunner.slotValues[slot] = readByte(slot);
                break;
            case 94:
                ScriptRunner.slotStates[slot] = 5;
                ScriptRunner.slotValues[slot] = readByte(slot);
                break;
            case 95:
                ScriptRunner.slotStates[slot] = 6;
                ScriptRunner.slotValues[slot] = readByte(slot);
                break;
            case 98:
                int span = readByte(slot) * 60000 + readByte(slot) * 1000;
                Main.deadline = Main.getElapsed() + span;
                // A zero span only sets the deadline; the slot does not wait.
                if (span != 0) {
                    ScriptRunner.slotStates[slot] = 0;
                    ScriptRunner.slotValues[slot] = Main.deadline;
                }
                break;
            case 102:
                ScriptRunner.slotStates[slot] = 11;
                break;
            case 103:
                ScriptRunner.slotStates[slot] = 12;
                break;
            case 106:
                ScriptRunner.slotStates[slot] = 13;
                ScriptRunner.slotValues[slot] = readByte(slot);
                break;
        }

        return false;
    }

    public static final boolean executeObject(int slot, int op, int arg) {
        switch (op) {
            case 64:
                int value1 = readByte(slot);
                int value2 = readByte(slot);
                int value3 = readByte(slot);
                int low = Main.scaleValue(readByte(slot));
                int high = Main.scaleValue(readByte(slot));
                // The operand is a percentage of the 14080-unit field. For example, 50 gives 7040.
                int x = Main.FIELD * readByte(slot) / 100;
                int y = Main.FIELD * readByte(slot) / 100;
                // Group size is picked uniformly in [low, high] after scaling.
                spawnUnit(value1, value2, value3, low + Main.randomMod(high - low + 1), x, y);
                break;
            case 73:
                byte index = ScriptRunner.slotIndexMap[readByte(slot)];
                int value = readByte(slot);
                // Ops that address a group resolve it through slotIndexMap. A -1 entry, meaning
                // the group could not be created, turns the op into a no-op after its operands are
                // consumed.
                if (index == -1) {
                    break;
                }

                Main.groupState[index] = (byte) value;
                if (Main.groupOwner[index] < 2) {
                    Main.setTeamMode(Main.groupOwner[index], Main.groupState[index]);
                    Main.applyTeamMode(Main.groupOwner[index], Main.groupState[index]);
                    Main.cursorMoved = false;
                    if (value == 3) {
                        Main.setupTeam(Main.groupOwner[index]);
                    }

                    Main.setTeamSelection(Main.groupOwner[index], -1);
                    Main.refreshScreen();
                }
                break;
            case 74:
                index = ScriptRunner.slotIndexMap[readByte(slot)];
                x = Main.FIELD * readByte(slot) / 100;
                y = Main.FIELD * readByte(slot) / 100;
                // Range operand is a percentage of 64. For example, 100 gives 64, the default set
                // in spawnUnit.
                int range = (readByte(slot) << 6) / 100;
                if (index == -1) {
                    break;
                }

                Main.moveTowards(index, x, y, 0);
                Main.rangeTable[index] = range;
                break;
            case 76:
                byte unitA = ScriptRunner.slotIndexMap[readByte(slot)];
                byte unitB = ScriptRunner.slotIndexMap[readByte(slot)];
                if (unitA != -1 && unitB != -1) {
                    Main.mergeGroups(unitA, unitB);
                }
                break;
            case 77:
                unitA = ScriptRunner.slotIndexMap[readByte(slot)];
                unitB = ScriptRunner.slotIndexMap[readByte(slot)];
                if (unitA != -1 && unitB != -1) {
                    Main.groupOrder[unitA] = 2;
                    Main.leaderGroup[unitA] = (byte) unitB;
                }
                break;
            case 78:
                index = ScriptRunner.slotIndexMap[readByte(slot)];
                if (index != -1) {
                    Main.layoutGroup(index);
                }
                break;
            case 79:
                index = ScriptRunner.slotIndexMap[readByte(slot)];
                int value4 = Main.scaleValue(readByte(slot));
                if (index != -1) {
                    Main.cullOverflow(index, value4);
                }
                break;
            case 93:
                index = ScriptRunner.slotIndexMap[readByte(slot)];
                value1 = readByte(slot);
                int value5 = Main.scaleValue(readByte(slot));
                int value6 = readByte(slot);
                if (index == -1) {
                    break;
                }

                groupUnits(index, value1, value5, value6);
        }

        return false;
    }

    public static final boolean executeConfig(int slot, int op, int arg) {
        switch (op) {
            case 86:
                Main.addScenery(1, 0, readByte(slot), readByte(slot), readByte(slot));
                break;
            case 87:
                // Type 2 ids are offset by 24.
                Main.addScenery(2, 24 + readByte(slot), readByte(slot), readByte(slot), readByte(slot));
                break;
            case 88:
                Main.addScenery(3, 0, readByte(slot), readByte(slot), readByte(slot));
                break;
            case 89:
                Main.buttonState = readByte(slot);
                break;
            case 99:
                int value = readByte(slot);

                // One multiplier byte followed by 8 per-item bytes. Each chance is out of 10000,
                // as tested in setupEntity.
                for (int index = 0; index < 8; ++index) {
                    Main.itemChances[index] = value * readByte(slot);
                }
                break;
            case 100:
                Main.boostLevel = readUnsignedByte(slot) << 8;
                Main.boostLevel |= readUnsignedByte(slot);
                break;
            case 109:
                Main.gridSize = readByte(slot);
                break;
            case 111:
                // Returns true because loading a level replaces the script. The current pass must
                // stop before reading stale positions.
                Main.loadLevel(readByte(slot));
                return true;
            case 112:
                Main.delayTime = readByte(slot) * 10;
                break;
            case 113:
                Main.currentSlot = readByte(slot);
                break;
            case 114:
                Main.currentSlot = readByte(slot);
                Main.bumpFlag = true;
                break;
        }

        return false;
    }

    public static final boolean executeEvent(int slot, int op, int arg) {
        switch (op) {
            case 68:
                Main.startMusic();
                break;
            case 69:
                Main.incomeStep = readByte(slot) * 1000;
                Main.incomeBase = readByte(slot) * 1000;
                Main.updateIncome();
                break;
            case 70:
                // Returns true even when no unit is found, so the pass ends either way.
                Main.eventUnit = Main.findUnitInGroup(ScriptRunner.slotIndexMap[readByte(slot)]);
                int value = readByte(slot);
                if (Main.eventUnit != -1) {
                    Main.eventTime = Main.getElapsed();
                    Main.eventMessage = Main.getName(192 + value);
                }
                return true;
            case 71:
                Main.viewHeld = true;
                Main.refreshScreen();
                break;
            case 72:
                for (int index = 0; index < Main.teamCount; ++index) {
                    int unit = Main.findGroupByOwner(index);
                    if (unit != -1) {
                        Main.setTeamX(index, Main.targetX[unit]);
                        Main.setTeamY(index, Main.targetY[unit]);
                    }
                }

                Main.viewHeld = false;
                Main.refreshScreen();
                break;
            case 75:
                Main.healTeams();
                break;
            case 83:
                // Sets levelEnded, which stops runSlots from running scripts unless forced, and aborts
                // the current pass.
                Main.levelEnded = true;
                Main.startCampaignEnd(Main.getElapsed());
                return true;
            case 84:
                Main.levelEnded = true;
                if (Main.gameMode == 1) {
                    Main.startVersusEnd(Main.getElapsed());
                } else {
                    Main.startCampaignEnd(Main.getElapsed());
                }
                return true;
            case 85:
                Main.showMessage(Main.getName(192 + readByte(slot)), false);
                return true;
            case 96:
                Main.hintShown = false;
                Main.changed = true;
                break;
            case 97:
                int unitSlot = Main.findUnitInGroup(ScriptRunner.slotIndexMap[readByte(slot)]);
                if (unitSlot == -1) {
                    break;
                }

                Main.arrowX = Main.posX[unitSlot];
                Main.arrowY = Main.posY[unitSlot];
                break;
            case 101:
                Main.setStatusText(Main.getName(192 + readByte(slot)));
                break;
            case 104:
                Main.setOption(readByte(slot), true);
                break;
            case 105:
                Main.hintShown = true;
                Main.changed = false;
                break;
            case 107:
                int value1 = readByte(slot);
                int value2 = readByte(slot);
                Main.allowMask |= Main.buildMask(value1, value2);
                break;
            case 115:
                Main.updateScores(Main.getElapsed());
                Main.setStatusText(Main.buildWinnerText());
                break;
            case 116:
                Main.hudShown = false;
                Main.refreshScreen();
                break;
            case 117:
                Main.hudShown = true;
                Main.refreshScreen();
                break;
        }

        return false;
    }

    /**
     * Tries each op family in turn; an opcode no family handles is consumed with no effect. The
     * read has already advanced past the op, so position is the op's own offset.
     */
    public static final boolean executeNext(int slot) {
        int position = ScriptRunner.slotPositions[slot];
        int op = readByte(slot);

        if (executeFlow(slot, op, position)) {
            return true;
        } else if (executeTimer(slot, op, position)) {
            return true;
        } else if (executeObject(slot, op, position)) {
            return true;
        } else if (executeConfig(slot, op, position)) {
            return true;
        } else if (executeEvent(slot, op, position)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing for unit -1. Otherwise it resets the per-unit tables, counts the unit in its
     * group, and updates the team or level counters for the group's owner type.
     */
    public static final void setupEntity(int unit, int type, int owner, int x, int y) {
        if (unit == -1) {
            return;
        } else {
            Main.unitGroup[unit] = (byte) owner;
            ++Main.groupSizes[owner];
            Main.unitState[unit] = 0;
            Main.directionTable[unit] = 4;
            Main.attackTarget[unit] = -1;
            Main.hitPoints[unit] = (short) Main.kindHitPoints[type];
            Main.lastBlowTime[unit] = -2000;
            Main.fadeTable[unit] = 0;
            Main.dataBytes[unit] = 0;
            Main.formationIndex[unit] = -1;
            Main.unitKind[unit] = (byte) type;
            Main.cellFlags[unit] = 0;
            Main.moveTarget[unit] = -1;
            Main.unitItem[unit] = -1;
            // Owners 0 and 1 are player teams. Other owners count as neutral types 6 and 5, or as
            // generic units that may carry an item. Item 3 is never assigned, and a later hit
            // overrides an earlier one.
            if (Main.groupOwner[owner] < 2) {
                Main.setUnitCount(Main.groupOwner[owner], Main.getUnitCount(Main.groupOwner[owner]) + 1);
            } else if (type == 6) {
                ++Main.bannerCount;
            } else if (type == 5) {
                ++Main.barracksCount;
            } else {
                for (int k = 0; k < 8; ++k) {
                    if (Main.itemChances[k] != 0 && k != 3 && Main.randomMod(10000) < Main.itemChances[k]) {
                        Main.unitItem[unit] = (byte) k;
                    }
                }

                ++Main.neutralCount;
            }

            Main.moveUnit(unit, x, y);
        }
    }

    // creates a group of count entities for the owner around x,y and stores it under slotIndex
    public static final void spawnUnit(int owner, int slotIndex, int kind, int count, int x, int y) {
        int unitIndex = -1;

        // Groups are limited to 20. When none is free, slotIndexMap records -1.
        for (int k = 0; k < Main.GROUPS; ++k) {
            if (Main.groupSizes[k] == 0) {
                unitIndex = k;
                break;
            }
        }

        ScriptRunner.slotIndexMap[slotIndex] = (byte) unitIndex;
        if (unitIndex == -1) {
            return;
        } else {
            Main.groupOwner[unitIndex] = (byte) owner;
            Main.targetX[unitIndex] = x;
            Main.targetY[unitIndex] = y;
            Main.rallyX[unitIndex] = x;
            Main.rallyY[unitIndex] = y;
            Main.groupPhase[unitIndex] = 0;
            Main.rangeTable[unitIndex] = 64;
            Main.groupOrder[unitIndex] = 0;
            if (owner >= 2) {
                Main.leaderGroup[unitIndex] = (byte) Main.max(0, Main.findGroupByOwner(Main.randomMod(Main.teamCount)));
            }

            // Members are laid out on a root x root grid with spacing 896, centred on x,y. For
            // example, with count 9 and root 3, offsets run from -896 to 896.
            int root = Main.isqrt(count);
            if (kind == 2) {
                Main.groupState[unitIndex] = 4;
            } else {
                Main.groupState[unitIndex] = 0;
            }

            Main.spawnCount[unitIndex] = (byte) count;
            Main.formationRoot[unitIndex] = (byte) root;
            // Faces the group toward the field centre, 0x1b80 or 7040. Too close to the centre, it
            // faces straight up.
            int dx = 0x1b80 - Main.targetX[unitIndex];
            int dy = 0x1b80 - Main.targetY[unitIndex];
            int dist = Main.fixedSqrt(Main.mulShift6(dx, dx) + Main.mulShift6(dy, dy));
            if (dist > 64) {
                Main.headingX[unitIndex] = Main.fixedDiv(dx, dist);
                Main.headingY[unitIndex] = Main.fixedDiv(dy, dist);
            } else {
                Main.headingX[unitIndex] = 0;
                Main.headingY[unitIndex] = -64;
            }

            int start = Main.randomMod(Main.maxUnits);

            if (count > 0) {
                int attempt = 0;
                while (attempt < Main.maxUnits) {
                    // Steps through units in a scrambled order, trying at most maxUnits of them.
                    // Only units whose unitState is -2000 are free. The group may end up smaller
                    // than count.
                    start = ((Main.maxUnits / 2 + 1) * start + Main.maxUnits - 1) % Main.maxUnits;
                    if (Main.unitState[start] == -2000) {
                        byte slotByte = Main.groupSizes[unitIndex];
                        int offsetX = 896 * ((slotByte / root) * 2 - root + 1) / 2;
                        int offsetY = 896 * ((slotByte % root) * 2 - root + 1) / 2;

                        setupEntity(start, kind, unitIndex,
                                x + Main.mulShift6(Main.headingY[unitIndex], offsetX)
                                        - Main.mulShift6(Main.headingX[unitIndex], offsetY),
                                y - Main.mulShift6(Main.headingX[unitIndex], offsetX)
                                        - Main.mulShift6(Main.headingY[unitIndex], offsetY));

                        Main.formationIndex[start] = (byte) slotByte;
                        if (Main.groupSizes[unitIndex] == count) {
                            break;
                        }
                    }
                    attempt++;
                }
            }
        }
    }

    // moves up to count entities of a group into a new group stored under slot, picked by sortMode
    public static final void groupUnits(int owner, int slot, int count, int sortMode) {
        spawnUnit(Main.groupOwner[owner], slot, 0, 0, Main.targetX[owner], Main.targetY[owner]);
        byte index = ScriptRunner.slotIndexMap[slot];
        if (index == -1) {
            return;
        }

        int found = 0;

        for (int unit = 0; unit < Main.maxUnits; ++unit) {
            if (Main.unitGroup[unit] == owner && Main.unitState[unit] == 0) {
                Main.sortBuffer[found++] = (byte) unit;
            }
        }

        // Bubble sort by posY for even modes and by posX for odd modes. Modes 0 and 3 take from
        // the low end; modes 1 and 2 take from the high end.
        int move = Main.min(count, found);
        boolean sorted;
        do {
            sorted = true;

            for (int k = 0; k < found - 1; ++k) {
                byte unitA = Main.sortBuffer[k];
                byte unitB = Main.sortBuffer[k + 1];
                boolean swap;
                if ((sortMode & 1) == 0) {
                    swap = Main.posY[unitA] > Main.posY[unitB];
                } else {
                    swap = Main.posX[unitA] > Main.posX[unitB];
                }

                if (swap) {
                    Main.sortBuffer[k] = unitB;
                    Main.sortBuffer[k + 1] = unitA;
                    sorted = false;
                }
            }
        } while (!sorted);

        if (sortMode == 0 || sortMode == 3) {
            for (int k = 0; k < move; ++k) {
                byte unitA = Main.sortBuffer[k];
                Main.unitGroup[unitA] = (byte) index;
                Main.formationIndex[unitA] = -1;
            }
        } else {
            for (int k = 0; k < move; ++k) {
                byte unitA = Main.sortBuffer[found - 1 - k];
                Main.unitGroup[unitA] = (byte) index;
                Main.formationIndex[unitA] = -1;
            }
        }

        Main.groupSizes[index] = (byte) move;
        Main.groupSizes[owner] = (byte) (Main.groupSizes[owner] - move);
    }
}
