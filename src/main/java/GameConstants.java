interface GameConstants {
    public static final Piece[] levelSlots = new Piece[21];
    /**
     * Five tile indices used as a fixed table; the entries are not in a uniform step.
     */
    public static final int tileIndices[] = { 0x07, 0x09, 0xd, 0xf, 16 };


}
