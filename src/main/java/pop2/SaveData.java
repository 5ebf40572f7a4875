package pop2;

/**
 * Progress kept beside the completed levels: flags are bytes 0-9 of the saved record.
 */
public class SaveData
{
    // flags[0]: the prince has the dagger, so its icon shows in every level
    static byte flags[] = new byte[10];
    // A hint 13-15 has been read, so those show no more
    static boolean messageSeen;
}
