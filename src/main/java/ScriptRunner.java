/**
 * Interprets level scripts stored as bytes in scriptBytes and runs up to 8 cooperative slots, each
 * a read position into that one shared buffer. copyScript appends bytes and starts a slot at the
 * first of them. runTick, once per game tick, calls runSlots, which runs each slot's ops through
 * executeNext until the slot waits, stops, or an op ends the whole pass. executeNext hands each op
 * to five handlers by number; operands are read inline, and jumps are relative to the op's own
 * position. groupById and slotById map script ids to Main groups and slots, which spawnGroup and
 * splitGroup fill.
 */
public class ScriptRunner {
    /**
     * A value of 768, the buffer size, marks a slot as free or stopped. So a test of position <
     * 768 means the slot is both running and inside the buffer.
     */
    public static int[] slotPositions;
    /**
     * -1 means run the next op. Any other value selects a checkCondition test, and waitValues
     * holds that test's operand.
     */
    public static byte[] waitTypes;
    public static int[] waitValues;
    /**
     * Indexed by an id read with readByte, so only ids 0 to 127 fit the 128 entries.
     */
    public static byte[] groupById;
    public static byte[] slotById;
    public static byte[] scriptBytes;
    /**
     * The number of script bytes loaded so far. copyScript appends at this index, and reset sets
     * it back to 0.
     */
    public static int scriptLength;

    static {
        ScriptRunner.slotPositions = new int[8];
        ScriptRunner.waitTypes = new byte[8];
        ScriptRunner.waitValues = new int[8];
        ScriptRunner.groupById = new byte[128];
        ScriptRunner.slotById = new byte[128];
        ScriptRunner.scriptBytes = new byte[768];
    }

    /**
     * Without this call, each load would append after the previous script and old slots could keep
     * running. The old bytes stay in the buffer but no slot points at them.
     */
    public static final void reset() {
        ScriptRunner.scriptLength = 0;

        for (int slot = 0; slot < 8; ++slot) {
            ScriptRunner.slotPositions[slot] = 768;
        }
    }

    public static final void loadLevel(int level) {
        // The returned end is used as an index into Main.fileData, and bytes from 0 up to it are
        // copied in.
        int sectionEnd = Main.readResourceSection("levels", level, false);
        copyScript(0, sectionEnd);
    }

    public static final void copyScript(int start, int end) {
        int startLength = ScriptRunner.scriptLength;

        for (int i = start; i < end; ++i) {
            ScriptRunner.scriptBytes[ScriptRunner.scriptLength++] = Main.fileData[i];
        }

        // The new slot has no id, so op 3 cannot stop it. If all 8 slots are busy, the bytes are
        // still appended but never run.
        allocateSlot(-1, startLength);
    }

    /**
     * Takes the lowest free slot, starts it at position, and sets it to run the next op at once
     * (state -1). When all 8 slots are busy, the request is dropped silently and slotById is
     * left unchanged.
     */
    public static final void allocateSlot(int id, int position) {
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
            if (id != -1) {
                // Records which slot this script id got, so op 3 can stop that slot later. Id
                // -1 means the caller needs no id.
                ScriptRunner.slotById[id] = (byte) freeSlot;
            }

            ScriptRunner.slotPositions[freeSlot] = position;
            ScriptRunner.waitTypes[freeSlot] = -1;
        }
    }

    /**
     * Returns true when a message update or an end check takes the tick, and then no scripts or
     * logic run. The input flags are cleared only after runSlots, so waits of type 11, 12 and 13
     * see the input gathered since the previous tick. Exceptions are printed and the tick reports
     * false.
     */
    public static final boolean runTick() {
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
                Main.updateCursor();
                runSlots(false);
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

    /**
     * Runs one tick and discards whether runTick skipped the script stage.
     */
    public static final void tick() {
        runTick();
    }

    /**
     * Returns true while the slot must keep waiting; false releases it. Types 1, 3, 5 and 7 to 10
     * wait while a count is above value, and types 2, 4 and 6 wait while a count is below it. Type
     * 0 waits while value, an absolute time, is still ahead of the elapsed time. Unknown types
     * release at once.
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
                // Example: a value of 5 waits until bit 0 or bit 2 shows up in keyMask.
                return (Main.keyMask & value) == 0;
            default:
                return false;
        }
    }

    /**
     * force skips both the levelEnded check and the pause from a pending event. After op 70 finds
     * a unit, every slot stays paused. Once more than 1000 ms have passed, the stored message is
     * shown and eventTime is cleared, but that pass still returns. On the next pass eventUnit is
     * cleared and the scripts resume.
     */
    public static final void runSlots(boolean force) {
        if (!Main.levelEnded || force) {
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

            // Slots run in index order. A slot keeps running ops in the same pass until it waits
            // or stops, so a script loop needs a wait op to hand control back.
            for (int slot = 0; slot < 8; ++slot) {
                while (ScriptRunner.slotPositions[slot] < 768) {
                    if (ScriptRunner.waitTypes[slot] == -1) {
                        // true means an op ended the pass, so the slots after this one do not run
                        // until the next tick.
                        if (executeNext(slot)) {
                            return;
                        }
                    } else {
                        // While the condition holds, control moves to the next slot. Once it
                        // fails, the wait is cleared and this slot goes on in the same pass.
                        if (checkCondition(ScriptRunner.waitTypes[slot], ScriptRunner.waitValues[slot])) {
                            break;
                        }

                        ScriptRunner.waitTypes[slot] = -1;
                        if (executeNext(slot)) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a signed value from -128 to 127 and advances the slot's position. This limits each
     * relative jump to that range around the op byte.
     */
    public static final int readByte(int slot) {
        return ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]++];
    }

    /**
     * Used in pairs, high byte first, for 16-bit operands.
     */
    public static final int readUnsignedByte(int slot) {
        return ScriptRunner.scriptBytes[ScriptRunner.slotPositions[slot]++] & 255;
    }

    /**
     * base is the position of the op byte itself. This handler returns false for every op. For an
     * op it does not handle it reads nothing, so executeNext can pass the same op on to the next
     * handler.
     */
    public static final boolean executeFlow(int slot, int op, int base) {
        switch (op) {
            case 1: // relative jump
                // Example: an op at 40 with offset -10 continues at 30.
                ScriptRunner.slotPositions[slot] = base + readByte(slot);
                break;
            case 2: // start another slot at a relative position
                int jump = base + readByte(slot);
                // The offset byte comes first and the id byte second. A slot started here runs in
                // this same pass if its index is above the current slot, and otherwise on the next
                // tick.
                allocateSlot(readByte(slot), jump);
                break;
            case 3: // stop another slot
                // Looks up the slot id through slotById. An id that was never allocated maps to
                // slot 0 by default.
                ScriptRunner.slotPositions[ScriptRunner.slotById[readByte(slot)]] = 768;
                break;
            case 4: // counted loop
                jump = base + readByte(slot);
                // The position now points at the live counter byte, and the byte after it holds
                // the counter's start value. The jump is taken once for each count; then the
                // counter is restored from that next byte, so the same loop can run again later.
                // Example: with counter 2, the jump is taken twice, and the third visit resets the
                // counter to 2 and skips past both bytes.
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
                // The operands are offset, group id and state. An unresolved group never jumps.
                byte group = ScriptRunner.groupById[readByte(slot)];
                int state = readByte(slot);
                if (group != -1 && Main.groupState[group] != state) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
            case 81: // random jump
                jump = base + readByte(slot);
                // The byte after the offset is read as a percent. Example: 30 jumps when
                // Main.randomMod(100) returns less than 30.
                if (Main.randomMod(100) < readByte(slot)) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
            case 110: // jump if the unit count is below a value
                jump = base + readByte(slot);
                // The operands are offset, team and count.
                int team = readByte(slot);
                int count = readByte(slot);
                if (Main.getUnitCount(team) < count) {
                    ScriptRunner.slotPositions[slot] = jump;
                }
                break;
        }

        return false;
    }

    // sets up a wait condition that is checked by checkCondition
    public static final boolean executeWait(int slot, int op, int base) {
        switch (op) {
            case 65:
                int minutes = readByte(slot);
                int seconds = readByte(slot);

                ScriptRunner.waitTypes[slot] = 0;
                // Example: 1 minute and 30 seconds gives a wait value of elapsed + 90000.
                ScriptRunner.waitValues[slot] = Main.getElapsed() + minutes * 60000 + seconds * 1000;
                break;
            case 66:
                ScriptRunner.waitTypes[slot] = 1;
                ScriptRunner.waitValues[slot] = Main.scaleValue(readByte(slot));
                break;
            case 67:
                ScriptRunner.waitTypes[slot] = 2;
                // Example: bytes 0x01 and 0x2C give 300 before scaling.
                ScriptRunner.waitValues[slot] = readUnsignedByte(slot) << 8;
                ScriptRunner.waitValues[slot] |= readUnsignedByte(slot);
                ScriptRunner.waitValues[slot] = Main.scaleValue(ScriptRunner.waitValues[slot]);
                break;
            case 82:
                // The team byte picks the test: 0 gives type 7, 1 gives type 8, 2 gives type 9 and
                // 3 gives type 10.
                ScriptRunner.waitTypes[slot] = (byte) (7 + readByte(slot));
                ScriptRunner.waitValues[slot] = Main.scaleValue(readByte(slot));
                break;
            case 90:
                int from = readByte(slot);
                int to = readByte(slot);

                ScriptRunner.waitTypes[slot] = 0;
                // Waits a random whole-or-partial time of from to to seconds. to must be at least
                // from or randomMod gets a nonpositive bound.
                ScriptRunner.waitValues[slot] = Main.getElapsed() + from * 1000
                        + Main.randomMod((to - from) * 1000 + 1);
                break;
            case 91:
                ScriptRunner.waitTypes[slot] = 3;
                ScriptRunner.waitValues[slot] = readByte(slot);
                break;
            case 92:
                ScriptRunner.waitTypes[slot] = 4;
                ScriptRunner.waitValues[slot] = readByte(slot);
                break;
            case 94:
                ScriptRunner.waitTypes[slot] = 5;
                ScriptRunner.waitValues[slot] = readByte(slot);
                break;
            case 95:
                ScriptRunner.waitTypes[slot] = 6;
                ScriptRunner.waitValues[slot] = readByte(slot);
                break;
            case 98:
                int span = readByte(slot) * 60000 + readByte(slot) * 1000;
                // The deadline is always set, but the slot waits only when the span is nonzero. A
                // zero span sets the deadline to now and the slot does not block.
                Main.deadline = Main.getElapsed() + span;
                if (span != 0) {
                    ScriptRunner.waitTypes[slot] = 0;
                    ScriptRunner.waitValues[slot] = Main.deadline;
                }
                break;
            case 102:
                // Ops 102 and 103 take no operand. The slot is held until runTick sees an order or
                // a cursor move, which turns type 11 or type 12 false.
                ScriptRunner.waitTypes[slot] = 11;
                break;
            case 103:
                ScriptRunner.waitTypes[slot] = 12;
                break;
            case 106:
                ScriptRunner.waitTypes[slot] = 13;
                ScriptRunner.waitValues[slot] = readByte(slot);
                break;
        }

        return false;
    }

    public static final boolean executeGroup(int slot, int op, int base) {
        switch (op) {
            case 64:
                int owner = readByte(slot);
                int id = readByte(slot);
                int kind = readByte(slot);
                int low = Main.scaleValue(readByte(slot));
                int high = Main.scaleValue(readByte(slot));
                // Coordinates are percentages of Main.FIELD: 50 gives half of FIELD, rounded down
                // after the multiply.
                int x = Main.FIELD * readByte(slot) / 100;
                int y = Main.FIELD * readByte(slot) / 100;
                // The count is picked at random between the scaled low and high, both included.
                spawnGroup(owner, id, kind, low + Main.randomMod(high - low + 1), x, y);
                break;
            case 73:
                byte group = ScriptRunner.groupById[readByte(slot)];
                int state = readByte(slot);
                // Ops that address a group resolve it through groupById. A -1 entry, meaning
                // the group could not be created, turns the op into a no-op after its operands are
                // consumed.
                if (group == -1) {
                    break;
                }

                Main.groupState[group] = (byte) state;
                // Only owners 0 and 1 have their team mode applied and their selection reset.
                // State 3 also runs setupTeam.
                if (Main.groupOwner[group] < 2) {
                    Main.setTeamMode(Main.groupOwner[group], Main.groupState[group]);
                    Main.applyTeamMode(Main.groupOwner[group], Main.groupState[group]);
                    Main.cursorMoved = false;
                    if (state == 3) {
                        Main.setupTeam(Main.groupOwner[group]);
                    }

                    Main.setTeamSelection(Main.groupOwner[group], -1);
                    Main.refreshScreen();
                }
                break;
            case 74:
                group = ScriptRunner.groupById[readByte(slot)];
                x = Main.FIELD * readByte(slot) / 100;
                y = Main.FIELD * readByte(slot) / 100;
                // Range operand is a percentage of 64. For example, 100 gives 64, the default set
                // in spawnGroup.
                int range = (readByte(slot) << 6) / 100;
                // The four operands are read before this check, so the position stays right even
                // when the op is skipped.
                if (group == -1) {
                    break;
                }

                Main.moveTowards(group, x, y, 0);
                Main.rangeTable[group] = range;
                break;
            case 76:
                byte groupA = ScriptRunner.groupById[readByte(slot)];
                byte groupB = ScriptRunner.groupById[readByte(slot)];
                if (groupA != -1 && groupB != -1) {
                    Main.mergeGroups(groupA, groupB);
                }
                break;
            case 77:
                groupA = ScriptRunner.groupById[readByte(slot)];
                groupB = ScriptRunner.groupById[readByte(slot)];
                if (groupA != -1 && groupB != -1) {
                    Main.groupOrder[groupA] = 2;
                    Main.leaderGroup[groupA] = (byte) groupB;
                }
                break;
            case 78:
                group = ScriptRunner.groupById[readByte(slot)];
                if (group != -1) {
                    Main.layoutGroup(group);
                }
                break;
            case 79:
                group = ScriptRunner.groupById[readByte(slot)];
                // The count operand is read before the group check, for the same reason as in op
                // 74.
                int count = Main.scaleValue(readByte(slot));
                if (group != -1) {
                    Main.cullOverflow(group, count);
                }
                break;
            case 93:
                group = ScriptRunner.groupById[readByte(slot)];
                int newId = readByte(slot);
                int newCount = Main.scaleValue(readByte(slot));
                int sortMode = readByte(slot);
                // The operands are id, new id, count and sort mode, and all are read before the
                // check.
                if (group == -1) {
                    break;
                }

                splitGroup(group, newId, newCount, sortMode);
        }

        return false;
    }

    /**
     * Only op 111 ends the pass, because it loads a new level. Every other op here sets a value
     * and lets the slot go on.
     */
    public static final boolean executeConfig(int slot, int op, int base) {
        switch (op) {
            case 86:
                Main.addScenery(1, 0, readByte(slot), readByte(slot), readByte(slot));
                break;
            case 87:
                // Java evaluates arguments from left to right, so the first operand byte becomes
                // 24 + b and the next three follow in order.
                Main.addScenery(2, 24 + readByte(slot), readByte(slot), readByte(slot), readByte(slot));
                break;
            case 88:
                Main.addScenery(3, 0, readByte(slot), readByte(slot), readByte(slot));
                break;
            case 89:
                Main.buttonState = readByte(slot);
                break;
            case 99:
                int scale = readByte(slot);

                // One multiplier byte followed by 8 per-item bytes. Each chance is out of 10000,
                // as tested in setupUnit.
                for (int item = 0; item < 8; ++item) {
                    Main.itemChances[item] = scale * readByte(slot);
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
                Main.loadLevel(readByte(slot));
                return true;
            case 112:
                // The byte is multiplied by 10, so a byte of 50 gives 500.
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

    /**
     * Ops 70, 83, 84 and 85 return true to end the pass. Ops 83 and 84 also keep later passes from
     * running unless forced.
     */
    public static final boolean executeEvent(int slot, int op, int base) {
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
                // Both operands are read, and the pass ends even when no unit was found. Text ids
                // are offset by 192 in Main.getName.
                Main.eventUnit = Main.findUnitInGroup(ScriptRunner.groupById[readByte(slot)]);
                int textId = readByte(slot);
                if (Main.eventUnit != -1) {
                    Main.eventTime = Main.getElapsed();
                    Main.eventMessage = Main.getName(192 + textId);
                }
                return true;
            case 71:
                Main.viewHeld = true;
                Main.refreshScreen();
                break;
            case 72:
                // Each team's position is set to its group's target. A team with no group keeps
                // its current position.
                for (int team = 0; team < Main.teamCount; ++team) {
                    int group = Main.findGroupByOwner(team);
                    if (group != -1) {
                        Main.setTeamX(team, Main.targetX[group]);
                        Main.setTeamY(team, Main.targetY[group]);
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
                // gameMode 1 starts the versus ending; any other mode starts the campaign ending.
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
                int unitSlot = Main.findUnitInGroup(ScriptRunner.groupById[readByte(slot)]);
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
                int low = readByte(slot);
                int high = readByte(slot);
                // Bits are only ever added here, so an allow mask set by an earlier op stays.
                Main.allowMask |= Main.buildMask(low, high);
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
     * The position is taken before the op byte is read, so jumps are relative to that byte. The
     * five handlers use separate op numbers, so at most one of them reacts. An op that none of
     * them knows consumes only its own byte.
     */
    public static final boolean executeNext(int slot) {
        int position = ScriptRunner.slotPositions[slot];
        int op = readByte(slot);

        if (executeFlow(slot, op, position)) {
            return true;
        } else if (executeWait(slot, op, position)) {
            return true;
        } else if (executeGroup(slot, op, position)) {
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
     * Does nothing for unit -1. Units owned by 0 or 1 raise that team's unit count. Any other
     * owner counts banners (type 6), barracks (type 5), or neutrals, and only neutrals may roll an
     * item.
     */
    public static final void setupUnit(int unit, int type, int group, int x, int y) {
        if (unit == -1) {
            return;
        } else {
            Main.unitGroup[unit] = (byte) group;
            ++Main.groupSizes[group];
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
            if (Main.groupOwner[group] < 2) {
                Main.setUnitCount(Main.groupOwner[group], Main.getUnitCount(Main.groupOwner[group]) + 1);
            } else if (type == 6) {
                ++Main.bannerCount;
            } else if (type == 5) {
                ++Main.barracksCount;
            } else {
                for (int k = 0; k < 8; ++k) {
                    // Each item except 3 with a nonzero chance rolls in turn. A later success
                    // overwrites an earlier one, so the highest item index that succeeds wins.
                    if (Main.itemChances[k] != 0 && k != 3 && Main.randomMod(10000) < Main.itemChances[k]) {
                        Main.unitItem[unit] = (byte) k;
                    }
                }

                ++Main.neutralCount;
            }

            Main.moveUnit(unit, x, y);
        }
    }

    // creates a group of count entities for the owner around x,y and stores it under id
    public static final void spawnGroup(int owner, int id, int kind, int count, int x, int y) {
        int group = -1;

        // Groups are limited to 20. When none is free, groupById records -1.
        for (int k = 0; k < Main.GROUPS; ++k) {
            if (Main.groupSizes[k] == 0) {
                group = k;
                break;
            }
        }

        // The id is recorded even when it is -1, so later ops that use this id become no-ops.
        ScriptRunner.groupById[id] = (byte) group;
        if (group == -1) {
            return;
        } else {
            Main.groupOwner[group] = (byte) owner;
            Main.targetX[group] = x;
            Main.targetY[group] = y;
            Main.rallyX[group] = x;
            Main.rallyY[group] = y;
            Main.groupPhase[group] = 0;
            Main.rangeTable[group] = 64;
            Main.groupOrder[group] = 0;
            if (owner >= 2) {
                // Owners 2 and above follow the group of a random team. If that team has no group,
                // they follow group 0.
                Main.leaderGroup[group] = (byte) Main.max(0, Main.findGroupByOwner(Main.randomMod(Main.teamCount)));
            }

            // The formation grid has root columns. When count is 0, no unit is placed, so root is
            // never used as a divisor.
            int root = Main.isqrt(count);
            if (kind == 2) {
                Main.groupState[group] = 4;
            } else {
                Main.groupState[group] = 0;
            }

            Main.spawnCount[group] = (byte) count;
            Main.formationRoot[group] = (byte) root;
            // The heading points from the target toward (0x1b80, 0x1b80). When that point is 64 or
            // less away, it falls back to (0, -64).
            int dx = 0x1b80 - Main.targetX[group];
            int dy = 0x1b80 - Main.targetY[group];
            int dist = Main.fixedSqrt(Main.mulShift6(dx, dx) + Main.mulShift6(dy, dy));
            if (dist > 64) {
                Main.headingX[group] = Main.fixedDiv(dx, dist);
                Main.headingY[group] = Main.fixedDiv(dy, dist);
            } else {
                Main.headingX[group] = 0;
                Main.headingY[group] = -64;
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
                        // Read before setupUnit raises groupSizes, so the first unit gets
                        // formation slot 0.
                        byte formationSlot = Main.groupSizes[group];
                        // Column is slot / root and row is slot % root, centred on the target.
                        // Example with root 3: slot 0 gets -896 on both axes and slot 4 gets 0.
                        // These offsets are then turned to match the heading.
                        int offsetX = 896 * ((formationSlot / root) * 2 - root + 1) / 2;
                        int offsetY = 896 * ((formationSlot % root) * 2 - root + 1) / 2;

                        setupUnit(start, kind, group,
                                x + Main.mulShift6(Main.headingY[group], offsetX)
                                        - Main.mulShift6(Main.headingX[group], offsetY),
                                y - Main.mulShift6(Main.headingX[group], offsetX)
                                        - Main.mulShift6(Main.headingY[group], offsetY));

                        Main.formationIndex[start] = (byte) formationSlot;
                        if (Main.groupSizes[group] == count) {
                            break;
                        }
                    }
                    attempt++;
                }
            }
        }
    }

    // moves up to count entities of a group into a new group stored under id, picked by sortMode
    public static final void splitGroup(int from, int id, int count, int sortMode) {
        // The new group starts empty at the source group's target, with the same owner. If no
        // group is free, nothing moves.
        spawnGroup(Main.groupOwner[from], id, 0, 0, Main.targetX[from], Main.targetY[from]);
        byte group = ScriptRunner.groupById[id];
        if (group == -1) {
            return;
        }

        int found = 0;

        for (int unit = 0; unit < Main.maxUnits; ++unit) {
            // Only units of the source group whose unitState is 0 can be moved.
            if (Main.unitGroup[unit] == from && Main.unitState[unit] == 0) {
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

        // Example: mode 0 with count 2 moves the two units with the smallest posY.
        if (sortMode == 0 || sortMode == 3) {
            for (int k = 0; k < move; ++k) {
                byte unitA = Main.sortBuffer[k];
                Main.unitGroup[unitA] = (byte) group;
                Main.formationIndex[unitA] = -1;
            }
        } else {
            for (int k = 0; k < move; ++k) {
                byte unitA = Main.sortBuffer[found - 1 - k];
                Main.unitGroup[unitA] = (byte) group;
                Main.formationIndex[unitA] = -1;
            }
        }

        // Sizes are set here directly because units change groups without setupUnit. Units left
        // out stay in the source group.
        Main.groupSizes[group] = (byte) move;
        Main.groupSizes[from] = (byte) (Main.groupSizes[from] - move);
    }
}
