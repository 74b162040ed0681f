interface GameConstants {
    public static final Piece[] levelSlots = new Piece[21];
    /**
     * Key slots of the cheat code that checkCheatCode tracks: digits 1, 3, 7, 9, then star.
     */
    public static final int CHEAT_CODE[] = { 0x07, 0x09, 0xd, 0xf, 16 };
    /**
     * 37 entries, each 0, 1 or 2: one per achievement/card (frame offset of its picture).
     */
    public static final int slotOffsets[] = { 1, 0, 0, 1, 2, 1, 1, 0, 1, 2, 0, 0, 0, 2, 0, 0, 1, 1, 2, 0, 1, 2, 1, 2, 2, 1, 2, 1, 1, 0, 1, 0, 1, 1, 1, 2, 2 };


}
