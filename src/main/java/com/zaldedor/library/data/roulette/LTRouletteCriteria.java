/*
 * Criteria type whose toParams method takes a caller-owned map of string request parameters.
 */
package com.zaldedor.library.data.roulette;

import java.util.HashMap;

public class LTRouletteCriteria {

    public void toParams(HashMap<String, String> params) {
    }
}
