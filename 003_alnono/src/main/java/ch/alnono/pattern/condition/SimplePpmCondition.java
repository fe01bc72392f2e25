/*
 * Parses a text of eight comma-separated codes for slots 8 to 15, wrapped in one character at each
 * end. A protection pattern matches only when every non-wildcard slot equals its code.
 */
package ch.alnono.pattern.condition;

import ch.alnono.commons.geometry.Geometry;
import ch.alnono.protection.plan.ProtectionPattern;

public class SimplePpmCondition extends PpmCondition
{
    public SimplePpmCondition(String aDescription)
    {
        description = aDescription;
        manTypes = new int[16];

        // The first and last characters are dropped unchecked; for example, "(-,?,-,-,-,-,-,-)"
        // gives slot 8 the value -1 and slot 9 the wildcard. With assertions off, fewer than eight
        // chunks throw ArrayIndexOutOfBoundsException, and extra chunks are ignored.
        String[] chunks = description.substring(1, description.length() - 1).split(",");
        assert (chunks.length == 8);

        int index = 0;
        for (int i = 8; i <= 15; i++)
        {
            String text;
            if ((text = chunks[index++]).equals("-"))
                manTypes[i] = -1;
            else if (text.equals("?"))
                manTypes[i] = -1000; // Any code matches
            else
            {
                boolean found = false;

                // Any other text must equal one of the first six Geometry.abbreviations and
                // becomes its index, 0 to 5.
                for (int s = 0; s <= 5; s++)
                    if (Geometry.abbreviations[s].equals(text))
                    {
                        manTypes[i] = s;
                        found = true;
                        break;
                    }

                if (!found)
                    throw new IllegalStateException("Could not match abbreviation: " + text);
            }
        }
    }

    @Override
    public final boolean matches(ProtectionPattern ppm)
    {
        // Slots 0 to 7 are never compared.
        for (int i = 8; i <= 15; i++)
            if (manTypes[i] != -1000)
                if (ppm.codes[i] != manTypes[i])
                    return false;

        return true;
    }

    @Override
    public String toString()
    {
        return "SimplePpmCondition: " + description;
    }

    private final String description;
    private final int[] manTypes; // Expected code per square, -1000 for any
}
