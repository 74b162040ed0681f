/**
 * Eight rank rows, each a rising score threshold paired with a tier from 0 to 2; init just returns
 * true.
 */
interface RankTable {

    public static final int[][] levels = {

        {0x0,0,},{0x41,0,},{0x82,1,},{0xd2,1,},{0x12c,1,},{0x258,2,},{0x465,2,},{0x8ca,2,},
        
    };

    public static boolean active = init();

    static boolean init()
    {
        String[] titles = { "Beginner", "Rookie", "Amateur", "Pro", "Star", "Inventor", "Master", "Legend" };
        return true;
    }
}
