package kd.taxc.bdtaxr.common.taxdeclare.address;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tax base module's register address helper: the admin division ids (division
 * codes) of the cities planned separately, whose tax calendar goes by city.
 */
public class RegisterAddressUtil {

    public static final List<Long> PLAN_SINGLE_CITY_LIST = Collections.unmodifiableList(
            Arrays.asList(210200L, 330200L, 350200L, 370200L, 440300L));
}
