/**
 * Reveals label strings a few characters per step, either in a panel placed over a Message or,
 * when no message is given, in a full-width dialogue strip with title, arrow and cursor sprites
 * shared by every page. open sets up a page, update advances the reveal by timer or key and walks
 * labelIdx up to endIdx, and draw renders the current state, resetting an anchored panel once it
 * is inactive. Labels beginning with '#' carry a prefix that decides when a single nested child
 * page takes over and when control returns to GameCanvas.rootPage, through visible, scheduleGoto
 * and cancelGoto.
 */
final class MenuPage {
    private Message message = null;
    private Font font = null;
    private MenuPage child = null;
    /**
     * Ticks between reveal steps. After open it is 0 only for a no-message page opened with speed
     * of 0 or less, and such a page then advances on a key instead of a timer.
     */
    private int msgHold = 0;
    private int msgTick = 0;
    /**
     * Characters revealed so far in the current label; update grows it until it reaches element 0
     * of wrappedWidth.
     */
    private int msgChar = 0;
    private boolean active = false;
    private int offset = 0;
    private int endIdx;
    /**
     * These indexes point into GameCanvas.labels, or into getText when directText is set. rootIdx
     * runs one ahead of labelIdx so the next label can be inspected before it is shown.
     */
    private int rootIdx;
    private int labelIdx;
    private boolean directText = false;
    private short[] wrappedWidth = null;
    /**
     * Set only at the end of open and cleared by reset; draw and update return at once while it is
     * false.
     */
    private boolean instant = false;
    private boolean visible = true;
    public boolean dirty = true;
    /**
     * A restart at pendingSceneId that update takes up once the page is inactive.
     */
    private boolean pendingScene = false;
    private int pendingSceneId;
    public static boolean fastForward = false;
    private static Sprite titleSprite = null;
    private static Sprite arrowSprite = null;
    private static Sprite cursorSprite = null;
    /**
     * Shared by every page: open recomputes it and both draw and update read it, so opening one
     * page changes it for all.
     */
    private static int btnWidth = 0xA0;
    private static int btnHeight = 0x25;

    final void open(Message msg, Font f, boolean directText, int topIdx, int bottomIdx, int speed) {
        reset();
        this.child = null;
        this.message = msg;
        this.font = f;
        this.directText = directText;
        this.rootIdx = topIdx;
        this.labelIdx = topIdx;
        this.endIdx = bottomIdx;
        // Speeds of zero or less mean no timer. A message page still gets a hold of 30 below, so
        // only pages without a message can wait for a key.
        if (speed <= 0) {
            this.msgHold = 0;
        } else {
            this.msgHold = speed;
        }
        this.msgTick = 0;
        this.msgChar = 0;
        this.active = true;
        this.offset = -0x61;
        this.visible = true;
        this.dirty = true;
        if (this.message != null) {
            String text = currentText();
            this.font.setText(text);
            // The width is the font height plus 16, capped at 160. A height of 12 gives 28, which
            // leaves 12 pixels for the text after two 8-pixel margins.
            btnWidth = Font.getHeight() + 0x10;
            if (btnWidth > 0xa0) {
                btnWidth = 0xa0;
            }
            this.wrappedWidth = this.font.wrap(text, btnWidth - 8 - 8, 0);
            if (this.msgHold == 0) {
                this.msgHold = 0x1e;
            }
            this.offset = 0;
        } else {
            // The shared sprites are rebuilt before the wrap below, because currentText sets the
            // arrow sequence only when arrowSprite is not null.
            this.pendingScene = false;
            titleSprite = null;
            titleSprite = new Sprite(GameCanvas.sprites[9], 0, 0);
            titleSprite.setSequence(8, -1);
            cursorSprite = null;
            cursorSprite = new Sprite(GameCanvas.sprites[7], 0, 0);
            cursorSprite.setSequence(4, -1);
            arrowSprite = null;
            arrowSprite = new Sprite(GameCanvas.sprites[7], 0, 0);
            arrowSprite.setSequence(0, -1);
            this.wrappedWidth = this.font.wrap(currentText(), 0x12c, 0);
            this.visible = true;
            // Plays only in key-wait mode; update stops the player under the same msgHold test
            // when this page closes.
            if (this.msgHold == 0 && GameCanvas.soundPlayer != null) {
                GameCanvas.soundPlayer.play();
            }
            GameCanvas.fireEvent(33);
        }
        this.instant = true;
    }

    final void reset() {
        // Clearing instant makes draw and update idle. reset marks both global flags true, while
        // resetStatics sets them false.
        this.message = null;
        this.font = null;
        this.wrappedWidth = null;
        this.instant = false;
        MenuScreen.boardActive = true;
        GameCanvas.busy = true;
    }

    static void resetStatics() {
        titleSprite = null;
        cursorSprite = null;
        arrowSprite = null;
        MenuScreen.boardActive = false;
        GameCanvas.busy = false;
    }

    private String currentText() {
        if (this.directText) {
            return GameCanvas.getText(this.labelIdx);
        }
        // The prefix has three characters. update tests index 1 to choose a child page, and index
        // 2 picks the arrow sequence here: '0' to '3' select the same number and anything else
        // selects 1. Because substring(3) strips the prefix, such labels need at least three
        // characters.
        if (GameCanvas.labels[this.labelIdx].startsWith("#")) {
            if (arrowSprite != null) {
                switch (GameCanvas.labels[this.labelIdx].charAt(2)) {
                    case '0':
                        arrowSprite.setSequence(0, -1);
                        break;
                    case '1':
                        arrowSprite.setSequence(1, -1);
                        break;
                    case '2':
                        arrowSprite.setSequence(2, -1);
                        break;
                    case '3':
                        arrowSprite.setSequence(3, -1);
                        break;
                    default:
                        arrowSprite.setSequence(1, -1);
                        break;
                }
            }
            return GameCanvas.labels[this.labelIdx].substring(3);
        }
        return GameCanvas.labels[this.labelIdx];
    }

    final boolean isReady() {
        return this.instant;
    }

    final boolean isInstant() {
        return this.msgHold <= 0;
    }

    private boolean isRootPage() {
        // True for the page held as rootPage's child, not for rootPage itself.
        return this == GameCanvas.rootPage.child;
    }

    private void scheduleGoto(int idx) {
        this.active = false;
        this.pendingScene = true;
        this.pendingSceneId = idx;
    }

    private void cancelGoto() {
        this.active = false;
        this.pendingScene = false;
    }

    final void draw() {
        GameCanvas.setStyle(0);
        // Repaints the 38-pixel bands at the top and bottom of the 320 by 240 screen (the lower
        // one starts at y 202), then clips drawing to the strip between them.
        GameCanvas.setClip(0, 0, 0x140, 0x26);
        GameCanvas.drawBackground(GameCanvas.graphics, 0, 0, 0x140, 0x26);
        GameCanvas.resetClip();
        GameCanvas.setClip(0, 0xca, 0x140, 0x26);
        GameCanvas.drawBackground(GameCanvas.graphics, 0, 0xca, 0x140, 0x26);
        GameCanvas.setClip(0, 0x26, 0x140, 0xa4);
        // btnHeight is reused here as a vertical shift. It takes contentTop, adds 25 unless
        // screenId is 0x26 with lastKey other than 4, and is then capped at 20, so a contentTop of
        // 0 gives 0 or 20.
        btnHeight = GameCanvas.contentTop;
        if (this.instant) {
            if (this.child != null) {
                this.child.draw();
            }
            if (this.message == null) {
                this.offset = 0x10;
                if (((Message) GameCanvas.currentScreen).screenId != 0x26 || ((Message) GameCanvas.currentScreen).screenId == 0x26 && GameCanvas.lastKey == 4) {
                    btnHeight += 25;
                }
                this.wrappedWidth = this.font.wrap("\\0" + currentText(), 0xeb, 0);
                btnHeight = ((btnHeight > 0x14) ? 0x14 : btnHeight);
                titleSprite.setPosition(0xa0, this.offset + 40 + btnHeight);
                arrowSprite.setPosition(-10, this.offset + 43 + btnHeight);
                if (fastForward) {
                    arrowSprite.setSequence(1, -1);
                }
                if (this.visible) {
                    titleSprite.show();
                }
                if (!this.visible) {
                    arrowSprite.setAnimation(0);
                }
                if (this.visible) {
                    arrowSprite.show();
                }
                this.font.setTextStyle(0);
                GameCanvas.graphics.setColor(0xffffff);
                // The digit at index 2 picks the text drawn beside the arrow: '2' gives 2 and so
                // getText(252), while fastForward forces 1.
                int selected = GameCanvas.labels[this.labelIdx].charAt(2);
                selected -= 0x30;
                if (fastForward) {
                    selected = 1;
                    arrowSprite.setSequence(1, -1);
                }
                String disabledText = GameCanvas.getText(selected + 250);
                this.font.setText(disabledText);
                this.font.setTextStyle(0);
                if (this.visible) {
                    GameCanvas.drawBackground(GameCanvas.graphics, 4, (this.offset + btnHeight + 16) - Font.getAscent() - 3 + 17, Font.getHeight() + 4, Font.getAscent() - -3 - 2);
                    this.font.draw(GameCanvas.graphics, disabledText, 5, (this.offset + 16) + btnHeight + 12, 36);
                    if (this.offset >= 16) {
                        this.font.setTextStyle(0);
                        this.font.draw(GameCanvas.graphics, "\\0" + currentText(), this.wrappedWidth, 60, (0x38 + btnHeight) + 15, this.msgChar, 3, 6);
                    }
                }
                // The cursor appears only in key-wait mode, when msgHold is 0 or less.
                if (this.msgHold <= 0 && this.visible) {
                    cursorSprite.setPosition(0x12d, 9 + btnHeight + 20);
                    cursorSprite.show();
                }
                return;
            }
            // Centres the panel on message.centerX and clamps it to the screen: a centerX of 10
            // with btnWidth 100 gives -40, which is clamped to 0.
            int panelX = -btnWidth / 2 + this.message.centerX;
            if (panelX < 0) {
                panelX = 0;
            } else if (panelX + btnWidth > 320) {
                panelX = 320 - btnWidth;
            }
            // The arithmetic shift divides by 512 and rounds down, so bounds of 2048 and 1024 give
            // 2. That is added to rowY of bounds[1] plus a 5-pixel gap.
            int panelY = this.message.bounds[1] - this.message.bounds[3] >> 9;
            panelY = GameCanvas.rowY(this.message.bounds[1]) + panelY + 5;
            // An offset of 160 opens update's gate for message pages, since btnWidth never exceeds
            // 160. update therefore reveals nothing until draw has run once.
            this.offset = 0xA0;
            if (this.active) {
                GameCanvas.setStyle(-1);
                GameCanvas.drawPanel(panelX, panelY, btnWidth, 0x57, 0x1a, 0x11);
                GameCanvas.setStyle(0);
                GameCanvas.drawOutline(panelX, panelY, btnWidth, 0x57, 0x1a, 0x11);
                this.wrappedWidth = this.font.wrap("\\1" + currentText(), btnWidth - 8 - 8, 0);
                this.font.setTextStyle(0);
                this.font.draw(GameCanvas.graphics, "\\1" + currentText(), this.wrappedWidth, (btnWidth / 2) + panelX, (0x2b + panelY), this.msgChar, 2, 3);
                return;
            }
            // Once update has cleared active, this draw resets the page, so later calls return
            // immediately.
            reset();
            return;
        }
        return;
    }

    final void update() {
        if (!this.instant) {
            return;
        }
        // The child advances first, so the visibility checks below see its changes in the same
        // call.
        if (this.child != null) {
            this.child.update();
        }
        // A hidden page with no pending restart shows itself again once its child is hidden;
        // otherwise it stays frozen while active.
        if (!this.visible && !this.pendingScene) {
            if (this.child != null && !this.child.visible) {
                this.visible = true;
            } else if (this.active) {
                return;
            }
        }
        if (this.message != null) {
            if (this.active && this.offset < btnWidth) {
                return;
            }
            if (!this.active && this.offset > 0) {
                return;
            }

            // msgTick is clamped to msgHold, so a step fires on every msgHold-th call. With a hold
            // of 30, two more characters appear every 30 updates.
            if (++this.msgTick > this.msgHold) {
                this.msgTick = this.msgHold;
            }
            if (this.msgTick == this.msgHold) {
                if (this.msgChar + 2 < this.wrappedWidth[0]) {
                    this.msgChar += 2;
                    this.msgTick = 0;
                } else {
                    // A finished label moves on to the next one, rewrapped and revealed from zero.
                    // Past endIdx the page deactivates, and draw then resets it.
                    if (this.labelIdx < this.endIdx) {
                        this.labelIdx++;
                        this.msgChar = 0;
                        this.msgTick = 0;
                        this.wrappedWidth = this.font.wrap(currentText(), btnWidth - 8 - 8, 0);
                        return;
                    }
                    this.active = false;
                }
            }
        } else {
            cursorSprite.update(GameCanvas.frameTime);
            if (this.active) {
                if (++this.msgTick > this.msgHold) {
                    this.msgTick = this.msgHold;
                }
                // advance on timeout, or on key press when there is no timeout
                if ((this.msgHold <= 0 || this.msgTick != this.msgHold) && (this.msgHold > 0 || !GameCanvas.isKeyHeld(0x4020))) {
                    return;
                }
                // Each step fires event 0x10 and flags both this page and the canvas for redraw.
                GameCanvas.fireEvent(0x10);
                this.dirty = true;
                GameCanvas.needsRedraw = true;
                if (this.msgChar + 3 < this.wrappedWidth[0]) {
                    this.msgChar += 3;
                    this.msgTick = 0;
                } else if (this.labelIdx < this.endIdx && this.rootIdx < this.endIdx) {
                    if (this.rootIdx < this.labelIdx) {
                        this.rootIdx = this.labelIdx;
                    }
                    this.rootIdx++;
                    // In rootPage's child, a '#' label whose index 1 is not '0' continues here.
                    // Any other label hides this page and shows rootPage, which restarts when the
                    // index-2 digit differs from its own label's and otherwise simply moves to
                    // that label.
                    if (isRootPage()) {
                        if (GameCanvas.labels[this.rootIdx].startsWith("#") && GameCanvas.labels[this.rootIdx].charAt(1) != '0') {
                            this.labelIdx++;
                            this.msgChar = 0;
                            this.msgTick = 0;
                            this.wrappedWidth = this.font.wrap(currentText(), 0x12c, 0);
                            return;
                        }
                        this.visible = false;
                        GameCanvas.rootPage.visible = true;
                        if (GameCanvas.labels[this.rootIdx].charAt(2) != GameCanvas.labels[GameCanvas.rootPage.labelIdx].charAt(2)) {
                            GameCanvas.rootPage.scheduleGoto(this.rootIdx);
                            return;
                        }
                        GameCanvas.rootPage.labelIdx = this.rootIdx;
                    } else {
                        // Elsewhere, a '#' label whose index 1 is not '0' hands over to the single
                        // child. The child is created on first use with this page's font and hold,
                        // or re-shown and restarted when the index-2 digit changes, and this page
                        // then hides.
                        if (GameCanvas.labels[this.rootIdx].startsWith("#")) {
                            if (GameCanvas.labels[this.rootIdx].charAt(1) != '0') {
                                if (this.child == null) {
                                    this.child = new MenuPage();
                                    this.child.open(null, this.font, this.directText, this.rootIdx, this.endIdx, this.msgHold);
                                } else {
                                    this.child.visible = true;
                                    if (GameCanvas.labels[this.rootIdx].charAt(2) != GameCanvas.labels[this.rootIdx - 1].charAt(2)) {
                                        this.child.scheduleGoto(this.rootIdx);
                                        return;
                                    }
                                    this.child.labelIdx = this.rootIdx;
                                }
                                this.visible = false;
                                return;
                            }
                            // A '#' label whose index 1 is '0' brings this page back over its
                            // child and restarts here when the index-2 digit changes; otherwise
                            // the next label is shown in place.
                            if (this.child != null) {
                                this.visible = true;
                                this.child.visible = false;
                            }
                            if (GameCanvas.labels[this.rootIdx].charAt(2) != GameCanvas.labels[this.rootIdx - 1].charAt(2)) {
                                this.visible = true;
                                scheduleGoto(this.rootIdx);
                                return;
                            }
                        }
                        this.labelIdx++;
                        this.msgChar = 0;
                        this.msgTick = 0;
                        this.wrappedWidth = this.font.wrap(currentText(), 0x12c, 0);
                        return;
                    }
                } else if (isRootPage()) {
                    cancelGoto();
                    GameCanvas.rootPage.cancelGoto();
                } else {
                    cancelGoto();
                    if (this.child != null) {
                        this.child.cancelGoto();
                    }
                }
            } else {
                // A scheduled restart reopens the page at pendingSceneId from its first character.
                if (this.pendingScene) {
                    this.offset = 0;
                    this.active = true;
                    this.labelIdx = this.pendingSceneId;
                    this.msgChar = 0;
                    this.msgTick = 0;
                    this.dirty = true;
                    return;
                }
                // Closing releases this page and its child and drops the child. The sound started
                // in open for key-wait pages is stopped here, while rootPage's child is left in
                // place.
                if (!isRootPage()) {
                    reset();
                    if (this.child != null) {
                        this.child.reset();
                    }
                    this.child = null;
                    if (this.msgHold == 0 && GameCanvas.soundPlayer != null) {
                        GameCanvas.soundPlayer.stop();
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
