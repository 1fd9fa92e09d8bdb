/*
 * Sorts a persona list in place by creation time, oldest first, and returns the same list
 * instance. Dates that DateTimeUtil cannot parse count as zero, so those personas sort first.
 */
package flyp.android.util.persona;

import flyp.android.pojo.persona.Persona;
import flyp.android.util.text.DateTimeUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PersonaUtil {

    /**
     * Sorts the provided list of personas according to creation date
     */
    public static List<Persona> sortPersonas(List<Persona> personas) {
        // Empty and single-element lists are returned untouched.
        if (personas.size() > 1) {

            final DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance();

            Collections.sort(personas, new Comparator<Persona>() {

                @Override
                public int compare(Persona lhs, Persona rhs) {
                    Date lhsDate = dateTimeUtil.parse(lhs.getCreatedAt());
                    Date rhsDate = dateTimeUtil.parse(rhs.getCreatedAt());

                    Long lhsLong = (lhsDate != null) ? lhsDate.getTime() : 0L;
                    Long rhsLong = (rhsDate != null) ? rhsDate.getTime() : 0L;

                    // A three-way comparison avoids casting a long difference to int, which could
                    // overflow and flip the sign.
                    return (lhsLong > rhsLong) ? 1 : ((lhsLong < rhsLong) ? -1 : 0);
                }
            });
            
        }
        return personas;
    }
}
