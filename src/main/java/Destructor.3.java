/*
 * Rewrites a flat int array of level records in place so that every field lies in a fixed range or
 * under a limit taken from another field of the same record. clampRecords walks levelParams in
 * strides of 41, using the shared static levelGroup as its record cursor. Base fields are clamped
 * before the fields capped by them, and each such dependent field gets its zero floor only after
 * its cap. levelParams must be assigned before the call, since a null array throws
 * NullPointerException at the length read.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public final class Destructor extends MIDlet implements CommandListener
{
    // Clamps every 41-value record in levelParams to its allowed ranges.
    private static final void clampRecords()
    {
        // Integer division ignores a trailing partial record: a length of 90 gives two records,
        // and the last 8 ints are never touched. levelGroup is a public static field rather than a
        // local, so after the loop it equals the record count, and other code that reads it sees
        // that value.
        for (levelGroup = 0; levelGroup < levelParams.length / 41; ++levelGroup)
        {
            levelParams[41 * levelGroup + 0] = levelParams[41 * levelGroup + 0] * 100 / 100;
            // Field 1 ends in 1..48 and later serves as the upper limit for field 19.
            if (levelParams[41 * levelGroup + 1] < 1)
                levelParams[41 * levelGroup + 1] = 1;
            if (levelParams[41 * levelGroup + 1] > 48)
                levelParams[41 * levelGroup + 1] = 48;
            // Fields 2, 3 and 4 get their lower bounds here and their upper bounds below, giving
            // 3..15, 2..15 and 2..4. They must be settled before fields 5 to 7 are capped against
            // them.
            if (levelParams[41 * levelGroup + 2] < 3)
                levelParams[41 * levelGroup + 2] = 3;
            if (levelParams[41 * levelGroup + 3] < 2)
                levelParams[41 * levelGroup + 3] = 2;
            if (levelParams[41 * levelGroup + 4] < 2)
                levelParams[41 * levelGroup + 4] = 2;
            if (levelParams[41 * levelGroup + 2] > 15)
                levelParams[41 * levelGroup + 2] = 15;
            if (levelParams[41 * levelGroup + 3] > 15)
                levelParams[41 * levelGroup + 3] = 15;
            if (levelParams[41 * levelGroup + 4] > 4)
                levelParams[41 * levelGroup + 4] = 4;
            // Fields 5, 6 and 7 are capped relative to fields 2, 3 and 4, so their ranges are
            // 0..12, 0..13 and 0..2. For example, field 2 = 20 becomes 15, and then field 5 = 14
            // becomes 12.
            if (levelParams[41 * levelGroup + 5] > levelParams[41 * levelGroup + 2] - 3)
                levelParams[41 * levelGroup + 5] = levelParams[41 * levelGroup + 2] - 3;
            if (levelParams[41 * levelGroup + 6] > levelParams[41 * levelGroup + 3] - 2)
                levelParams[41 * levelGroup + 6] = levelParams[41 * levelGroup + 3] - 2;
            if (levelParams[41 * levelGroup + 7] > levelParams[41 * levelGroup + 4] - 2)
                levelParams[41 * levelGroup + 7] = levelParams[41 * levelGroup + 4] - 2;
            // The zero floors come after the relative caps, so a negative input such as field 5 =
            // -4 ends at 0 and not below. Moving these lines above the caps would not change the
            // result, because each cap is at least 0 once its base field is clamped.
            if (levelParams[41 * levelGroup + 5] < 0)
                levelParams[41 * levelGroup + 5] = 0;
            if (levelParams[41 * levelGroup + 6] < 0)
                levelParams[41 * levelGroup + 6] = 0;
            if (levelParams[41 * levelGroup + 7] < 0)
                levelParams[41 * levelGroup + 7] = 0;
            if (levelParams[41 * levelGroup + 8] < 1)
                levelParams[41 * levelGroup + 8] = 1;
            if (levelParams[41 * levelGroup + 8] > 100)
                levelParams[41 * levelGroup + 8] = 100;
            // Field 9 must stay strictly below field 8, which is already in 1..100, so field 9
            // ends in 0..99. If field 8 = 1, field 9 is forced to 0.
            if (levelParams[41 * levelGroup + 9] > levelParams[41 * levelGroup + 8] - 1)
                levelParams[41 * levelGroup + 9] = levelParams[41 * levelGroup + 8] - 1;
            if (levelParams[41 * levelGroup + 9] < 0)
                levelParams[41 * levelGroup + 9] = 0;
            if (levelParams[41 * levelGroup + 10] < 0)
                levelParams[41 * levelGroup + 10] = 0;
            if (levelParams[41 * levelGroup + 10] > 100)
                levelParams[41 * levelGroup + 10] = 100;
            if (levelParams[41 * levelGroup + 11] > 15)
                levelParams[41 * levelGroup + 11] = 15;
            if (levelParams[41 * levelGroup + 11] < 0)
                levelParams[41 * levelGroup + 11] = 0;
            // The "- 0" makes field 12 at most equal to field 11 rather than strictly below it, so
            // field 12 ends in 0..15. Fields 18 and 19 use the same inclusive limit against fields
            // 17 and 1.
            if (levelParams[41 * levelGroup + 12] > levelParams[41 * levelGroup + 11] - 0)
                levelParams[41 * levelGroup + 12] = levelParams[41 * levelGroup + 11] - 0;
            if (levelParams[41 * levelGroup + 12] < 0)
                levelParams[41 * levelGroup + 12] = 0;
            if (levelParams[41 * levelGroup + 13] < 1)
                levelParams[41 * levelGroup + 13] = 1;
            if (levelParams[41 * levelGroup + 13] > 5)
                levelParams[41 * levelGroup + 13] = 5;
            if (levelParams[41 * levelGroup + 14] < 1)
                levelParams[41 * levelGroup + 14] = 1;
            if (levelParams[41 * levelGroup + 14] > 5)
                levelParams[41 * levelGroup + 14] = 5;
            if (levelParams[41 * levelGroup + 15] < 1)
                levelParams[41 * levelGroup + 15] = 1;
            if (levelParams[41 * levelGroup + 15] > 20)
                levelParams[41 * levelGroup + 15] = 20;
            // Field 16 stays strictly below field 15 (1..20), so its range is 0..19. Fields 21 and
            // 28 follow the same pattern against fields 20 and 27.
            if (levelParams[41 * levelGroup + 16] > levelParams[41 * levelGroup + 15] - 1)
                levelParams[41 * levelGroup + 16] = levelParams[41 * levelGroup + 15] - 1;
            if (levelParams[41 * levelGroup + 16] < 0)
                levelParams[41 * levelGroup + 16] = 0;
            if (levelParams[41 * levelGroup + 17] < 0)
                levelParams[41 * levelGroup + 17] = 0;
            if (levelParams[41 * levelGroup + 17] > 100)
                levelParams[41 * levelGroup + 17] = 100;
            if (levelParams[41 * levelGroup + 18] > levelParams[41 * levelGroup + 17] - 0)
                levelParams[41 * levelGroup + 18] = levelParams[41 * levelGroup + 17] - 0;
            if (levelParams[41 * levelGroup + 18] < 0)
                levelParams[41 * levelGroup + 18] = 0;
            // Field 19 is limited by field 1, which was clamped at the start of the record, so
            // field 19 ends in 0..48.
            if (levelParams[41 * levelGroup + 19] > levelParams[41 * levelGroup + 1])
                levelParams[41 * levelGroup + 19] = levelParams[41 * levelGroup + 1];
            if (levelParams[41 * levelGroup + 19] < 0)
                levelParams[41 * levelGroup + 19] = 0;
            if (levelParams[41 * levelGroup + 20] < 1)
                levelParams[41 * levelGroup + 20] = 1;
            if (levelParams[41 * levelGroup + 20] > 20)
                levelParams[41 * levelGroup + 20] = 20;
            if (levelParams[41 * levelGroup + 21] > levelParams[41 * levelGroup + 20] - 1)
                levelParams[41 * levelGroup + 21] = levelParams[41 * levelGroup + 20] - 1;
            if (levelParams[41 * levelGroup + 21] < 0)
                levelParams[41 * levelGroup + 21] = 0;
            if (levelParams[41 * levelGroup + 22] < 0)
                levelParams[41 * levelGroup + 22] = 0;
            if (levelParams[41 * levelGroup + 22] > 100)
                levelParams[41 * levelGroup + 22] = 100;
            // Fields 23, 24, 25, 29, 31 and 34 to 38 only get a zero floor and keep any positive
            // value.
            if (levelParams[41 * levelGroup + 23] < 0)
                levelParams[41 * levelGroup + 23] = 0;
            if (levelParams[41 * levelGroup + 24] < 0)
                levelParams[41 * levelGroup + 24] = 0;
            if (levelParams[41 * levelGroup + 25] < 0)
                levelParams[41 * levelGroup + 25] = 0;
            if (levelParams[41 * levelGroup + 26] < 0)
                levelParams[41 * levelGroup + 26] = 0;
            if (levelParams[41 * levelGroup + 26] > 100)
                levelParams[41 * levelGroup + 26] = 100;
            if (levelParams[41 * levelGroup + 27] < 1)
                levelParams[41 * levelGroup + 27] = 1;
            if (levelParams[41 * levelGroup + 27] > 100)
                levelParams[41 * levelGroup + 27] = 100;
            if (levelParams[41 * levelGroup + 28] > levelParams[41 * levelGroup + 27] - 1)
                levelParams[41 * levelGroup + 28] = levelParams[41 * levelGroup + 27] - 1;
            if (levelParams[41 * levelGroup + 28] < 0)
                levelParams[41 * levelGroup + 28] = 0;
            if (levelParams[41 * levelGroup + 29] < 0)
                levelParams[41 * levelGroup + 29] = 0;
            // Fields 30 and 32 are tested upper bound first, but their bounds 1..100 do not
            // overlap, so the order does not change the result.
            if (levelParams[41 * levelGroup + 30] > 100)
                levelParams[41 * levelGroup + 30] = 100;
            if (levelParams[41 * levelGroup + 30] < 1)
                levelParams[41 * levelGroup + 30] = 1;
            if (levelParams[41 * levelGroup + 31] < 0)
                levelParams[41 * levelGroup + 31] = 0;
            if (levelParams[41 * levelGroup + 32] > 100)
                levelParams[41 * levelGroup + 32] = 100;
            if (levelParams[41 * levelGroup + 32] < 1)
                levelParams[41 * levelGroup + 32] = 1;
            if (levelParams[41 * levelGroup + 33] < 1)
                levelParams[41 * levelGroup + 33] = 1;
            if (levelParams[41 * levelGroup + 33] > 100)
                levelParams[41 * levelGroup + 33] = 100;
            if (levelParams[41 * levelGroup + 34] < 0)
                levelParams[41 * levelGroup + 34] = 0;
            if (levelParams[41 * levelGroup + 35] < 0)
                levelParams[41 * levelGroup + 35] = 0;
            if (levelParams[41 * levelGroup + 36] < 0)
                levelParams[41 * levelGroup + 36] = 0;
            if (levelParams[41 * levelGroup + 37] < 0)
                levelParams[41 * levelGroup + 37] = 0;
            // Field 38 is the last field checked. Fields 39 and 40 of each record, and field 0 for
            // any value whose product with 100 stays within int range, keep their input values.
            if (levelParams[41 * levelGroup + 38] < 0)
                levelParams[41 * levelGroup + 38] = 0;
        }
    }

    public static int levelGroup; // Index of the current 41-int record in levelParams
    public static int[] levelParams; // Flat array of 41-int parameter records

} // end class Destructor extends MIDlet
