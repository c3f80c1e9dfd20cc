/*
 * Orders strings with a Collator for Locale.GERMAN instead of by raw char values, so German text
 * sorts by that locale's rules.
 */
package at.zallelia.plustime.model.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class GermanComparator
    implements Comparator<String>
{
    Collator germanCollator = Collator.getInstance( Locale.GERMAN );

    @Override
    public int compare( final String left, final String right )
    {
        return this.germanCollator.compare( left, right );
    }

}
